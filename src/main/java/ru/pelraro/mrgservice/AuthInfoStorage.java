/*
 * Persists one MRGSAuthInfo per network in the auth folder: save marshals it to parcel bytes,
 * encrypts them with MRGS.encode under the key string and writes the file, and load reverses each
 * step. Every failure on load gives an empty Optional, never an exception. The two factories
 * differ only in the file name, so the MyGames and Amazon records never overwrite each other.
 */
package ru.pelraro.mrgservice;

import java.io.File;

import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.utils.MRGSParcelableUtil;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Keeps one network's auth info in an encoded file under the auth folder, like UserStorage.
 */
public class AuthInfoStorage {

    private static final String MYGAMES = "mygames.auth.dat";
    private static final String AMAZON = "amazon.auth.dat";

    /**
     * Key material for MRGS.encode and decode; load only succeeds with the same string that save
     * used.
     */
    private final String encryptString;
    private final String fileName;

    public static AuthInfoStorage createMyGamesStorage(String encryptString) {
        return new AuthInfoStorage(encryptString, MYGAMES);
    }

    public static AuthInfoStorage createAmazonStorage(String encryptString) {
        return new AuthInfoStorage(encryptString, AMAZON);
    }

    private AuthInfoStorage(String encryptString, String fileName) {
        this.encryptString = encryptString;
        this.fileName = fileName;
    }

    public void save(MRGSAuthInfo authInfo) {
        // When encode fails it returns null, and writeFile ignores null data, so the previous file
        // is left as it was.
        byte[] bytes = MRGS.encode(MRGSParcelableUtil.marshall(authInfo), encryptString.getBytes());
        MRGSFileManager.writeFile(bytes, getFile());
    }

    public Optional<MRGSAuthInfo> load() {
        byte[] bytes = MRGSFileManager.readFile(getFile());
        if (bytes == null) {
            return Optional.empty();
        }

        // Logging is off in decode; the failure is logged once just below instead.
        byte[] dBytes = MRGS.decode(bytes, encryptString.getBytes(), false);
        if (dBytes == null) {
            MRGSLog.error("AuthInfoStorage can not decode auth info");
            return Optional.empty();
        }
        try {
            // Unmarshalling can throw on bytes that decrypt but are not a parcelled MRGSAuthInfo;
            // that case also ends as empty.
            return Optional.ofNullable(MRGSParcelableUtil.unmarshall(dBytes, MRGSAuthInfo.CREATOR));
        } catch (Exception e) {
            MRGSLog.error(e);
            return Optional.empty();
        }
    }

    public void clear() {
        // The boolean result is ignored, so clearing a storage that has no file is harmless.
        getFile().delete();
    }

    private File getFile() {
        File folder = new File(MRGSFileManager.getAuthPath());
        return new File(folder, fileName);
    }
}
