/*
 * Reads and writes java.util.Properties files, closing each stream through IoUtils whatever
 * happens and printing I/O failures instead of throwing them.
 */
package cn.m4399.operate.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PropertiesUtils {
    /**
     * An unreadable file gives empty properties.
     */
    public static Properties load(File file) {
        Properties props = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            props.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // in is still null when opening the file fails, and IoUtils.close accepts that.
            IoUtils.close(in);
        }
        return props;
    }

    public static boolean store(File file, Properties props) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // With a null comment, store writes only the date line it always adds before the
            // entries.
            props.store(out, null);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtils.close(out);
        }
    }
}
