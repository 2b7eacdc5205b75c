/*
 * Persists one user to a fixed file under the auth path. The marshalled user bytes are encoded
 * with the key string on save and decoded with it on load. load returns empty when the file is
 * missing, when decoding yields null or when unmarshalling throws. Otherwise the loaded user is
 * rebuilt with the MyGames network.
 */
package ru.pelraro.mrgservice;

import java.io.File;

import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.utils.MRGSParcelableUtil;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class UserStorage {

    private static final String MYGAMES = "mygames.user.dat";

    private final String encryptString;
    private final String fileName;

    public static UserStorage createMyGamesStorage(String encryptString) {
        return new UserStorage(encryptString, MYGAMES);
    }

    private UserStorage(String encryptString, String fileName) {
        this.encryptString = encryptString;
        this.fileName = fileName;
    }

    public void save(MRGSUser user) {
        // The same key bytes must be passed to decode in load, or decoding fails and load returns
        // empty.
        byte[] bytes = MRGS.encode(MRGSParcelableUtil.marshall(user), encryptString.getBytes());
        MRGSFileManager.writeFile(bytes, getUserFile());
    }

    public Optional<MRGSUser> load() {
        byte[] bytes = MRGSFileManager.readFile(getUserFile());
        if (bytes == null) {
            return Optional.empty();
        }

        byte[] decodedBytes = MRGS.decode(bytes, encryptString.getBytes(), false);
        if (decodedBytes == null) {
            MRGSLog.error("UserStorage can not decode user");
            return Optional.empty();
        }
        MRGSUser result;
        try {
            result =  MRGSParcelableUtil.unmarshall(decodedBytes, MRGSUser.CREATOR);
            // A null unmarshall result passes through fixMissedSocialType as null and becomes an
            // empty Optional.
            return Optional.ofNullable(fixMissedSocialType(result));
        } catch (Exception e) {
            MRGSLog.error(e);
            return Optional.empty();
        }
    }

    // Rebuilds the stored user with the MyGames authentication network set
    private MRGSUser fixMissedSocialType(MRGSUser user) {
        if (user == null) {
            return null;
        }

        // Only the id, names, birth date and gender are copied, so other stored fields are not
        // carried over.
        MRGSUser result = new MRGSUser(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames);
        result.setId(user.userId());
        result.setName(user.nick(), user.fullName(), user.firstName(), user.lastName(), user.middleName());
        result.setBirthDate(user.birthDate());
        result.setGender(user.gender());
        return result;
    }

    public void clear() {
        // The delete result is ignored, and a missing file is not treated as an error.
        getUserFile().delete();
    }

    /**
     * The path is resolved on each call from the current auth path.
     */
    private File getUserFile() {
        File folder = new File(MRGSFileManager.getAuthPath());
        return new File(folder, fileName);
    }
}
