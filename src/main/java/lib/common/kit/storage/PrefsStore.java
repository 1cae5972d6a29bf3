/*
 * Opens a private preferences file through AdSdkConfig's context and stores objects as Base64 text
 * of their Java serialization. getObject returns the default when the key is absent or when
 * decoding or deserializing fails. Writes go through Editor and take effect only when apply is
 * called.
 */
package lib.common.kit.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.elvatix.adunion.config.AdSdkConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A named preferences file in the SDK's context; objects are kept serialized (Base64).
 */
public final class PrefsStore {
    private final SharedPreferences prefs;

    private PrefsStore(String name) {
        prefs = AdSdkConfig.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static PrefsStore of(String name) {
        return new PrefsStore(name);
    }

    public Editor edit() {
        return new Editor(prefs.edit());
    }

    public Object getObject(String key, Object defValue) {
        String value = prefs.getString(key, null);
        if (value == null) {
            return defValue;
        }
        // NO_WRAP matches how putObject encoded the text, keeping it on one line.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (Exception e) {
            return defValue;
        }
    }

    public static final class Editor {
        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor putObject(String key, Object value) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                // A value that is not Serializable fails this cast, and the key is left unchanged.
                out.writeObject((Serializable) value);
            } catch (Exception e) {
                return this;
            }
            editor.putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
            return this;
        }

        public Editor clear() {
            // Removes every key in the file, not only those written through this editor. Android
            // runs the clear before this editor's puts when it is applied, whatever order the
            // calls were made in.
            editor.clear();
            return this;
        }

        public void apply() {
            editor.apply();
        }
    }
}
