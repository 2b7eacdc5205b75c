package ru.pelraro.mrgservice;

/**
 * Requests of the older transfer API.
 */
public class MRGSRequest {

    /**
     * A purchase receipt for the server check. Its SENDING_PARAMS are what is sent, and they come
     * back to the transfer delegates with the answer.
     */
    public static class BankCheckReceipt {

        private final MRGSMap sendingParams = new MRGSMap();

        public BankCheckReceipt(boolean paymentStatOnly) {
            sendingParams.put("PAYMENT_STAT_ONLY", paymentStatOnly);
        }

        MRGSMap getSendingParams() {
            return sendingParams;
        }
    }
}
