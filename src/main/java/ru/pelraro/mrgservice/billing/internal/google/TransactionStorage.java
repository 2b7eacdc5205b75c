/*
 * Keeps purchase transactions in memory and persists them to a file under MRGSFileManager's
 * pastboard path, so that a repeated transaction id and user id pair can be recognised. Saving
 * turns the list into a JSON array, encodes it as UTF-8 and passes it through MRGS.encode with the
 * key from getEncryptionKey; read reverses each step with MRGS.decode. write appends to the
 * in-memory list and rewrites the whole file. isExist fills the list from the file only while the
 * list is empty, then matches on both ids within a ten-day window.
 */
package ru.pelraro.mrgservice.billing.internal.google;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSFileManager;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.billing.internal.Storage;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Хранит транзакции в зашифрованном файле.
 */
public class TransactionStorage implements Storage<List<GoogleTransaction>> {
    private static final String TAG = TransactionStorage.class.getSimpleName();
    /**
     * Ten days in seconds, 864000, which isNotExpired compares against.
     */
    private static final long CACHE_TIME_MAX = TimeUnit.DAYS.toSeconds(10);
    // Заполнитель: здесь должен быть настоящий ключ шифрования
    private static final int[] ENCRYPT_KEY = new int[]{
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0
    };

    /**
     * In-memory copy shared by write and isExist, both synchronized; loadData replaces it with
     * whatever read returns.
     */
    private List<GoogleTransaction> transactions = new ArrayList<>();

    private String getStorageFile() {
        return MRGSFileManager.getPastboardPath() + "transactions.dat";
    }

    public void loadData() {
        transactions = read();
    }

    @Override
    public List<GoogleTransaction> read() {
        MRGSLog.function();
        // A null result, such as when no file has been written yet, yields an empty list.
        byte[] encodedTransactions = MRGSFileManager.readFile(getStorageFile());
        if (encodedTransactions == null) {
            return new ArrayList<>();
        }

        final String encryptionKey = getEncryptionKey();
        byte[] rawData = MRGS.decode(encodedTransactions, encryptionKey.getBytes());
        if (rawData == null) {
            MRGSLog.error(TAG + " cannot decode transactions");
            return new ArrayList<>();
        }

        final List<GoogleTransaction> result = new ArrayList<>();
        String rawJson = new String(rawData, Charset.forName("utf-8"));
        try {
            JSONArray transactions = new JSONArray(rawJson);
            for (int idx = 0; idx < transactions.length(); idx++) {
                JSONObject transaction = transactions.getJSONObject(idx);
                result.add(GoogleTransaction.fromJson(transaction));
            }
        } catch (JSONException e) {
            MRGSLog.error(TAG + " cannot create JSONArray, cause: " + e);
            // Entries parsed before the JSON error are dropped, so the caller gets an empty list
            // rather than a partial one.
            return new ArrayList<>();
        }
        return result;
    }

    public synchronized void write(GoogleTransaction transaction) {
        MRGSLog.function();
        // A transaction with an empty id is not added, and the file is not rewritten for it.
        if (MRGSStringUtils.isNotEmpty(transaction.getTransactionId())) {
            transactions.add(transaction);
            save(transactions);
        }
    }

    @Override
    public void save(List<GoogleTransaction> data) {
        MRGSLog.function();
        // An empty list writes nothing, so the file keeps its previous contents.
        if (!data.isEmpty()) {
            final JSONArray jsTransactions = new JSONArray();
            for (GoogleTransaction transaction : data) {
                jsTransactions.put(transaction.toJson());
            }
            final String rawJson = jsTransactions.toString();
            byte[] encodedRawData = rawJson.getBytes(Charset.forName("utf-8"));
            byte[] crypted = MRGS.encode(encodedRawData, getEncryptionKey().getBytes());
            MRGSFileManager.writeFile(crypted, getStorageFile());
        }
    }

    public synchronized boolean isExist(String transactionId, String userId) {
        if (MRGSStringUtils.isEmpty(transactionId) || MRGSStringUtils.isEmpty(userId)) {
            return false;
        }

        // The file is read only while the list is empty; once the list holds entries, later checks
        // use memory alone.
        if (transactions.isEmpty()) {
            loadData();
        }

        GoogleTransaction mrgsTransaction = null;

        for (GoogleTransaction transaction : transactions) {
            if (transaction.getTransactionId().equals(transactionId)
                    && transaction.getUserId().equals(userId)) {
                mrgsTransaction = transaction;
                break;
            }
        }

        // A matching entry that has aged past CACHE_TIME_MAX reports false, the same as no match.
        if (mrgsTransaction != null && isNotExpired(mrgsTransaction)) {
            return true;
        }

        return false;
    }

    private boolean isNotExpired(GoogleTransaction transaction) {
        // Example: a difference of 863999 is below 864000 and counts as live, while 864000 counts
        // as expired; a transaction time later than now gives a negative difference, which also
        // counts as live.
        final long diff = MRGS.timeUnix() - transaction.getTransactionTime();
        return diff < CACHE_TIME_MAX;
    }

    private String getEncryptionKey() {
        StringBuilder keyBuilder = new StringBuilder();
        for (int idx = 0; idx < ENCRYPT_KEY.length; idx++) {
            // Each entry is XORed with 39 plus its index, so index 0 uses 39 and index 9 uses 48;
            // the same key is rebuilt for both encode and decode.
            int ch = 39 + idx;
            keyBuilder.append((char) (ENCRYPT_KEY[idx] ^ ch));
        }
        return keyBuilder.toString();
    }
}
