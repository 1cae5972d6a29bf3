/*
 * Reads a descriptor for an implementation APK bundled in the app's assets and copies that APK
 * into the loader workspace. readAssetDescriptor parses dll_version.json, requires non-empty
 * implApk, implPkg and implClass, and confirms the named APK asset opens with bytes available; any
 * failure returns null. extractAsset writes an asset into the subdirectory named by env, replacing
 * an existing file, and reports success only for a finished, non-empty copy. InternalDescriptor
 * tags its results with the "internal" workspace.
 */
package cn.m4399.operate.dll;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.util.io.FileUtils;
import cn.m4399.operate.util.io.IoUtils;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.recovery.JsonValidator;

class InternalDllAssets {
    public static DllDescriptor readAssetDescriptor(Context context) {
        InputStream in = null;
        ByteArrayOutputStream stream = null;
        try {
            AssetManager am = context.getAssets();
            in = am.open("dll_version.json");
            stream = new ByteArrayOutputStream();
            byte[] buf = new byte[32 * 1024];
            int len;
            // InputStream.read returns -1 at end of stream and 0 only for an empty buffer, so
            // stopping at len <= 0 ends at the stream's end.
            while ((len = in.read(buf)) > 0) {
                stream.write(buf, 0, len);
            }
            stream.flush();
            // Trimming strips surrounding whitespace or newlines that would otherwise upset the
            // JSON parser.
            JSONObject json = new JSONObject(stream.toString().trim());

            InternalDescriptor desc = new InternalDescriptor();
            // 200 is passed only to satisfy the interface; InternalDescriptor ignores the HTTP
            // code and checks just the three impl fields.
            if (!desc.isSuccess(200, json)) {
                return null;
            }
            desc.parse(json);
            // The first stream is closed before the variable is reused, because the finally block
            // only closes the last stream assigned to it.
            IoUtils.close(in);
            in = am.open(desc.implApk);
            // A missing asset makes open throw, which ends in null; an asset that opens but
            // reports nothing available is also rejected.
            boolean illegal = in.available() <= 0;
            return illegal ? null : desc;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(in);
            IoUtils.close(stream);
        }
        return null;
    }

    public static boolean extractAsset(Context context, String apk, String env) {
        String wsPath = DllLoader.getWorkspacePath();

        File dllDir = new File(new File(wsPath), env);
        FileUtils.ensureDir(dllDir);
        File implApk = new File(dllDir, apk);

        // Any earlier copy is removed first so a stale APK cannot remain if the new copy fails.
        if (implApk.exists()) {
            boolean deleted = implApk.delete();
            DllLoader.log.info("[DLL] remove existing impl apk success: {0}", deleted);
        }
        InputStream in = null;
        BufferedOutputStream os = null;
        boolean copied = false;
        try {
            in = context.getAssets().open(apk);
            os = new BufferedOutputStream(new FileOutputStream(implApk));
            byte[] buf = new byte[32 * 1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
            os.flush();
            copied = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(in);
            IoUtils.close(os);
        }

        // A caught exception leaves copied false, and a file that ended up empty is also rejected.
        return copied && implApk.exists() && implApk.length() > 0;
    }

    private static class InternalDescriptor extends DllDescriptor implements ResponseParser {
        @Override
        public boolean isSuccess(int httpCode, JSONObject jsonObject) {
            return new JsonValidator()
                .addNotEmpty("implApk").addNotEmpty("implPkg").addNotEmpty("implClass")
                .check(jsonObject);
        }

        @Override
        public void parse(JSONObject ret) {
            // The bundled file names the SDK under "name", unlike the remote reply, which uses
            // "sdk".
            this.sdk = ret.optString("name");
            this.versionName = ret.optString("versionName");
            this.versionCode = ret.optInt("versionCode");
            this.createdAt = ret.optString("createdAt");
            this.implPkg = ret.optString("implPkg");
            this.implClass = ret.optString("implClass");
            this.implApk = ret.optString("implApk");
            this.artMd5 = ret.optString("artMd5");
            this.artSize = ret.optLong("artSize");
            this.workspace = "internal";
        }

        @Override
        public String toString() {
            return "DescriptorIn{" +
                "sdk='" + sdk + '\'' +
                ", versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", createdAt='" + createdAt + '\'' +
                ", artMd5='" + artMd5 + '\'' +
                ", artSize=" + artSize +
                ", implApk='" + implApk + '\'' +
                ", implPkg='" + implPkg + '\'' +
                ", implClass='" + implClass + '\'' +
                ", workspace='" + workspace + '\'' +
                '}';
        }
    }
}
