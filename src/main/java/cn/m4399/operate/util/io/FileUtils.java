/*
 * Wraps java.io.File for existence checks, folder creation, recursive deletion, and UTF-8 text
 * reading and writing. delete and clearDir call each other to walk a folder tree depth first.
 */
package cn.m4399.operate.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers taking paths or files. Failures are printed and reported as false or null.
 */
public class FileUtils {

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean canAccess(String path) {
        return exists(path) && new File(path).canRead();
    }

    /**
     * The separator goes only between parts: join("a", "b") gives "a/b" on Unix, no parts give "",
     * and a null part shows as "null".
     */
    public static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(File.separator);
            }
            sb.append(part);
        }
        return sb.toString();
    }

    public static boolean ensureDir(File dir) {
        // True when the folder exists or was made; false when a plain file holds that name.
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }

    public static boolean ensureDir(String path) {
        return path != null && ensureDir(new File(path));
    }

    public static boolean ensureDir(File parent, String name) {
        return parent != null && ensureDir(new File(parent, name == null ? "" : name));
    }

    public static boolean ensureParentDir(String path) {
        // A path with no parent folder gives false.
        return ensureDir(new File(path).getParentFile());
    }

    /**
     * Makes the parent folders and an empty file if none is there.
     */
    public static boolean prepare(File file) {
        try {
            // Also true when a folder already occupies the path, since exists does not tell files
            // from folders.
            return ensureDir(file.getParentFile()) && (file.exists() || file.createNewFile());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean prepare(String path) {
        return prepare(new File(path));
    }

    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // File.delete refuses a folder that still has contents, so the contents go first.
        clearDir(file);
        // For a plain file, clearDir has already deleted it and delete returns false here, so
        // !exists turns that into success.
        return file.delete() || !file.exists();
    }

    public static boolean delete(String path) {
        return path != null && delete(new File(path));
    }

    /**
     * Deletes what a folder holds (the folder stays); a plain file is deleted.
     */
    public static void clearDir(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null for a plain file or an unreadable folder; only the plain file is
        // deleted.
        if (files == null) {
            if (dir.isFile()) {
                dir.delete();
            }
            return;
        }
        for (File f : files) {
            delete(f);
        }
    }

    public static void clearDir(String path) {
        if (path != null) {
            clearDir(new File(path));
        }
    }

    /**
     * The text of the file as UTF-8, or null when it can't be read.
     */
    public static String readText(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is sized from the file's length when opened; an empty file reads as "".
            byte[] data = new byte[(int) file.length()];
            int n, off = 0;
            // Stops when the buffer is full or read reports no more bytes; off counts what was
            // actually read, so a file that shrank meanwhile yields shorter text.
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            return new String(data, 0, off, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            IoUtils.close(in);
        }
    }

    public static String readText(String path) {
        return readText(new File(path));
    }

    public static boolean writeText(String path, String text) {
        OutputStream out = null;
        try {
            // If the folders can't be made, the open below throws and false is returned.
            prepare(path);
            // Truncates any existing file; a null text is written as "null".
            out = new FileOutputStream(path);
            out.write(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtils.close(out);
        }
    }
}
