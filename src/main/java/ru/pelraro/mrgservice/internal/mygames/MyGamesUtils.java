/*
 * Reads the stored MyGames user record from the auth directory and returns only its user id.
 * retrieveUserId calls load, which reads the file, decodes the bytes with a key taken from a
 * defined constant, and unmarshalls the result as an MRGSUser parcel. A missing file, a failed
 * decode or a failed unmarshall gives null.
 */
package ru.pelraro.mrgservice.internal.mygames;

import java.io.File;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDefine;
import ru.pelraro.mrgservice.MRGSFileManager;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.utils.MRGSParcelableUtil;

public class MyGamesUtils {

    private static final String MYGAMES = "mygames.user.dat";

    private static final String encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);

    /**
     * Catches every Throwable, so callers such as metric enrichment get null rather than an
     * exception.
     */
    public static String retrieveUserId() {
        String userId = null;
        try {
            MRGSUser user = load();
            if (user != null) {
                userId = user.userId();
            }
        } catch (Throwable ignore) {}
        return userId;
    }

    private static MRGSUser load() {
        File directory = new File(MRGSFileManager.getAuthPath());
        byte[] data = MRGSFileManager.readFile(new File(directory, MYGAMES));

        if (data == null) {
            return null;
        }

        // The key bytes come from the platform default charset, and a null result means the stored
        // bytes could not be decoded.
        data = MRGS.decode(data, encryptString.getBytes(), false);
        if (data == null) {
            return null;
        }

        try {
            return MRGSParcelableUtil.unmarshall(data, MRGSUser.CREATOR);
        } catch (Exception ignore) {
            return null;
        }
    }
}
