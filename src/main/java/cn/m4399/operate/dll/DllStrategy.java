/*
 * Two ways to get the plugin implementation, both ending in loadImpl and reporting through a
 * Listener. External asks the version checker for a descriptor under a fresh random track id; on
 * success it loads that descriptor, otherwise it passes the failed result on. Builtin reads the
 * descriptor from assets and extracts the apk into its workspace, failing with code 3 if either
 * step fails. loadImpl reports each loading stage to DllTrack under the track id.
 */
package cn.m4399.operate.dll;

import android.content.Context;

import cn.m4399.operate.util.Listener;
import cn.m4399.operate.util.Result;

import java.util.UUID;

/**
 * Where the plugin comes from: checked and downloaded from the server, or built into the assets.
 */
public enum DllStrategy {
    External {
        @Override
        void load(final Context ctx, final Listener<DllImpl> listener) {
            final String trackId = UUID.randomUUID().toString();
            DllVersionChecker.checkVersion(trackId, new Listener<DllDescriptor>() {
                @Override
                public void onFinished(Result<DllDescriptor> result) {
                    // A failed check is wrapped as a DllImpl result, so the listener gets a
                    // failure without any load being attempted.
                    listener.onFinished(result.isSuccess() ? loadImpl(ctx, result.getData(), trackId)
                            : new Result<DllImpl>(result));
                }
            });
        }
    },
    Builtin {
        @Override
        void load(Context ctx, Listener<DllImpl> listener) {
            DllDescriptor desc = InternalDllAssets.readAssetDescriptor(ctx);
            DllLoader.log.info("read builtin dll: {0}", desc);
            if (desc == null || !InternalDllAssets.extractAsset(ctx, desc.implApk, desc.workspace)) {
                listener.onFinished(new Result<DllImpl>(3, false, "builtin dll not available"));
                return;
            }
            listener.onFinished(loadImpl(ctx, desc, UUID.randomUUID().toString()));
        }
    };

    abstract void load(Context ctx, Listener<DllImpl> listener);

    /**
     * Loads the plugin apk, then creates its implementation class; each step is tracked.
     */
    static Result<DllImpl> loadImpl(Context ctx, DllDescriptor desc, String trackId) {
        Result<DllImpl> result;
        // Tells the catch block which stage failed. A throw while loading the apk is reported
        // under loadApk; a throw during instantiate or setInfo after that is reported under
        // createObject.
        boolean apkLoaded = false;
        try {
            DllImpl impl = DllLoader.loadImpl(ctx, desc);
            DllTrack.loadApk(trackId).report(Result.SUCCESS);
            apkLoaded = true;
            Object object = DllLoader.instantiate(impl.getClassLoader(), desc.getImplClassName());
            impl.setInfo(desc.workspace, desc.versionName, desc.versionCode, desc.sdk, object);
            result = new Result<>(0, true, "load dll success", impl);
            DllTrack.createObject(trackId).report(result);
        } catch (Throwable e) {
            DllLoader.log.error("load dll failed: {0}", e.toString());
            result = new Result<>(3, false, e.toString());
            if (apkLoaded) {
                DllTrack.createObject(trackId).report(result);
            } else {
                DllTrack.loadApk(trackId).report(result);
            }
        }
        return result;
    }
}
