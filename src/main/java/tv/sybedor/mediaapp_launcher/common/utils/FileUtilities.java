package tv.sybedor.mediaapp_launcher.common.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File and stream helpers. Methods taking a Context and a file name work on the app's private
 * files (Context.getFileStreamPath), or on the given folder when one is passed.
 */
public class FileUtilities {
    private static final int BUFFER_SIZE = 8192;

    /** Told how many bytes a copy has written so far. */
    public interface BytesLoadedListener {
        void OnBytesLoaded(int bytes);
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    public static void deleteFile(String path) {
        if (path != null) {
            deleteFile(new File(path));
        }
    }

    public static void deleteFile(Context context, String name) {
        context.deleteFile(name);
    }

    /** Deletes the files directly in folder whose names end with extension (e.g. ".zip"). */
    public static void deleteFilesFromFolderByExtension(String folder, String extension) {
        File[] files = new File(folder).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(extension)) {
                file.delete();
            }
        }
    }

    /** @return the size of the private file name, or -1 when it does not exist */
    public static int fileSize(Context context, String name) {
        File file = context.getFileStreamPath(name);
        return file.exists() ? (int) file.length() : -1;
    }

    /** @return "absent" or "exists, N bytes", for logs */
    public static String getFileState(File file) {
        if (file == null || !file.exists()) {
            return "absent";
        }
        return "exists, " + file.length() + " bytes";
    }

    /** Reads the stream to its end; the caller closes it. */
    public static byte[] inputStreamToBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out, null);
        return out.toByteArray();
    }

    /**
     * Copies the stream to its end into out; the caller closes both. The listener, when given,
     * hears the bytes copied so far after each chunk.
     */
    public static void copy(InputStream in, OutputStream out, BytesLoadedListener listener) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
            if (listener != null) {
                listener.OnBytesLoaded(total);
            }
        }
    }

    /** Reads the stream to its end as UTF-8 text; the caller closes it. */
    public static String inputStreamToString(InputStream in) throws IOException {
        return new String(inputStreamToBytes(in), StandardCharsets.UTF_8);
    }

    /**
     * Copies the stream into the file name (in dir, or the private files when dir is null).
     * deleteFile true starts the file anew; false appends to it, which resumes a download.
     * The listener, when given, hears the bytes written by this call after each chunk.
     *
     * @return false when reading or writing failed
     */
    public static boolean inputStreamToFile(Context context, InputStream in, String name, boolean deleteFile,
                                            File dir, BytesLoadedListener listener) {
        try (OutputStream out = dir == null
                ? context.openFileOutput(name, deleteFile ? Context.MODE_PRIVATE : Context.MODE_APPEND)
                : new FileOutputStream(new File(dir, name), !deleteFile)) {
            copy(in, out, listener);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * @return the MD5 of the file name (in dir, or the private files when dir is null) as
     * lower-case hex, or "" when it cannot be read
     */
    public static String calculateMd5Hex(Context context, String name, File dir) {
        File file = dir == null ? context.getFileStreamPath(name) : new File(dir, name);
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Moves from onto to, replacing it, by copying (the callers use it where File.renameTo
     * failed); plain streams, as java.nio.file is missing below Android 8.
     */
    public static void move(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copy(in, out, null);
        }
        from.delete();
    }

    /** @return the file's bytes, or null when it cannot be read */
    public static byte[] readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return inputStreamToBytes(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static void saveFile(File file, String text) {
        saveFile(file, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void saveFile(File file, byte[] data) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
