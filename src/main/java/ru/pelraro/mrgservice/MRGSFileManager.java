/*
 * Makes the SDK's folders under the app's files dir and reads or writes whole files as byte
 * arrays. Each folder getter creates its folder on demand, so a path it returns can be written to
 * at once. Read and write failures are logged and reported as null or as a write that had no
 * effect, never thrown.
 */
package ru.pelraro.mrgservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SDK folders under the app's files dir, and whole-file reads and writes.
 */
public final class MRGSFileManager {

    private MRGSFileManager() {
    }

    public static String getAuthPath() {
        // No trailing separator here, unlike getPastboardPath, so callers build a File from this
        // folder.
        return directory("mrgs_auth").getPath();
    }

    /**
     * Ends with a separator, so a file name can be appended.
     */
    public static String getPastboardPath() {
        return directory("mrgs_pastboard").getPath() + File.separator;
    }

    private static File directory(String name) {
        File dir = new File(MRGService.getAppContext().getFilesDir(), name);
        // The result of mkdirs is ignored; it is false when the folder already exists, which is
        // fine.
        dir.mkdirs();
        return dir;
    }

    public static byte[] readFile(String path) {
        return readFile(new File(path));
    }

    /**
     * The file's bytes, or null when it is missing or unreadable.
     */
    public static byte[] readFile(File file) {
        // A missing path or a directory gives null.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file's length up front, so one file can be at most
            // Integer.MAX_VALUE bytes.
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            int read;
            // read may return fewer bytes than asked for, so the loop goes on until the buffer is
            // full or the stream ends.
            while (offset < data.length && (read = in.read(data, offset, data.length - offset)) > 0) {
                offset += read;
            }
            return data;
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager cannot read " + file, e);
            return null;
        }
    }

    public static void writeFile(byte[] data, String path) {
        writeFile(data, new File(path));
    }

    public static void writeFile(byte[] data, File file) {
        // Null data, such as a failed MRGS.encode, writes nothing and leaves any existing file as
        // it is.
        if (data == null) {
            return;
        }
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // FileOutputStream truncates an existing file, so the new bytes replace the whole content.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager cannot write " + file, e);
        }
    }
}
