package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.MediaType;

/**
 * The older transfer API: the delegate type, the transfer exception and the receipt check, which
 * goes through TransferManager's queue.
 */
public final class MRGSTransferManager {

    private MRGSTransferManager() {
    }

    public interface MRGSTransferManagerDelegate {
        /**
         * @param serverAnswer  the answer body
         * @param requestParams the request as {GET, POST} maps, plus SENDING_PARAMS when the
         *                      request carried them
         */
        void uploadFinished(String serverAnswer, MRGSMap requestParams);

        void uploadFailed(MRGSMap request, String error, MRGSMap requestParams);
    }

    public static class MRGSTransferException extends Exception {
        public MRGSTransferException(String message) {
            super(message);
        }
    }

    /**
     * Queues the receipt check. The receipt's params are the body, and they come back to the
     * delegates as SENDING_PARAMS. It is kept until the server has answered it.
     */
    public static void addToSendingBuffer(MRGSRequest.BankCheckReceipt receipt) {
        // The body is serialized once here. Changes to the receipt after this call do not alter
        // the body.
        MRGSMap sendingParams = receipt.getSendingParams();
        TransferManager.addRequestToBuffer(new HttpRequest.Builder()
                .url(MRGService.getMRGSHost().bankCheckReceipt(MRGSApplication.instance().getAppId()))
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, sendingParams.asJsonString()))
                .persistent(true)
                .sendingParams(sendingParams)
                .build());
    }
}
