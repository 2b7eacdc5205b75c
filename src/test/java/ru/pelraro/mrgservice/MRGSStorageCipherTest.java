/*
 * Checks the round trip of MRGS.encode and MRGS.decode through a file in the auth directory
 * written and read by MRGSFileManager. Decode must return the original bytes with the right key
 * under both overloads, and null for a wrong key, a single flipped bit or bytes that were never
 * encoded. Reading a missing file must also give null.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MRGSStorageCipherTest {

    @Test
    public void savedFileDecodesOnlyWithItsKey() {
        // Set before any MRGSFileManager path is asked for.
        MRGService.setAppContext(RuntimeEnvironment.getApplication());
        byte[] key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes();
        byte[] data = "{\"userId\":\"42\"}".getBytes(StandardCharsets.UTF_8);
        File file = new File(MRGSFileManager.getAuthPath(), "user.dat");

        MRGSFileManager.writeFile(MRGS.encode(data, key), file);
        byte[] stored = MRGSFileManager.readFile(file);

        assertArrayEquals(data, MRGS.decode(stored, key, false));
        assertArrayEquals(data, MRGS.decode(stored, key));
        assertNull(MRGS.decode(stored, "other".getBytes(), false));
        // Flipping the lowest bit of the last byte must make decoding fail rather than return
        // altered data.
        stored[stored.length - 1] ^= 1;
        assertNull(MRGS.decode(stored, key, false));
        // Plain bytes that were never encoded must also decode to null.
        assertNull(MRGS.decode("not encoded".getBytes(), key));
        assertNull(MRGSFileManager.readFile(MRGSFileManager.getPastboardPath() + "missing.dat"));
    }
}
