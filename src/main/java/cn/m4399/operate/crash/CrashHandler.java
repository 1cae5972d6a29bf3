/*
 * Installs a process-wide handler for uncaught exceptions. It creates a crash folder under the
 * main directory, chains to the handler that was installed before, and, outside debug builds,
 * starts uploading crash files left by earlier runs. When a crash occurs, a report of device, app
 * and SDK fields plus the stack trace is written to a timestamp-named file. This happens only if
 * the trace mentions the package prefix checked in isOwnCrash, and the previous handler is then
 * always called.
 */
package cn.m4399.operate.crash;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.DeviceUtils;
import cn.m4399.operate.util.ParamMap;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.util.io.FileUtils;
import cn.m4399.operate.util.io.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;

/**
 * The crash handler, used to write caught exceptions to a file.
 * <p>
 * The CrashHandler is a {@link Thread.UncaughtExceptionHandler} implementation that creates a crash
 * report on the Android device.
 *
 * @see Thread.UncaughtExceptionHandler
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final String crashDir;
    private final Thread.UncaughtExceptionHandler previousHandler;

    /**
     * Static so the joined ABI string is built once per process and shared by every handler
     * instance.
     */
    private static String cachedAbis;

    private CrashHandler(String dir, Thread.UncaughtExceptionHandler prev) {
        crashDir = dir;
        previousHandler = prev;
    }

    private String getAbis() {
        if (!TextUtils.isEmpty(cachedAbis)) {
            return cachedAbis;
        }

        String[] abiList;
        if (Build.VERSION.SDK_INT >= 21) {
            abiList = Build.SUPPORTED_ABIS;
        } else {
            // On API levels below 21 the list is three entries, so the result reads like "abi1 +
            // abi2", with the plus sign as its own word.
            abiList = new String[] {Build.CPU_ABI, "+", Build.CPU_ABI2};
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < abiList.length; i++) {
            // Entries are joined with single spaces; for example, two supported ABIs give "first
            // second".
            sb.append(i > 0 ? " " + abiList[i] : abiList[i]);
        }
        return cachedAbis = sb.toString();
    }

    private String getCrashFilePath(long ts) {
        // For example, a timestamp of 1700 in directory d gives d/1700.crash; the .crash suffix is
        // what CrashUploader lists.
        return crashDir + File.separator + ts + ".crash";
    }

    private String stackTraceToString(Throwable e) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            e.printStackTrace(new PrintStream(bytes));
        } finally {
            IoUtils.close(bytes);
        }
        // Closing a ByteArrayOutputStream has no effect, so the bytes are still readable here.
        return bytes.toString();
    }

    private boolean isOwnCrash(String trace) {
        // Also recreates the crash directory if it was removed since install. A trace without the
        // prefix produces no file, and the exception only goes to the previous handler.
        return trace.contains("cn.m4399") && FileUtils.ensureDir(crashDir);
    }

    /**
     * Does nothing if the directory cannot be created, so no handler is installed in that case.
     */
    public static void install() {
        String dir = Support.getOptions().getMainDir() + File.separator + "crash";
        if (FileUtils.ensureDir(dir)) {
            // The current default is captured before it is replaced, so crashes still reach it
            // afterwards.
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(dir, handler));

            // Upload old crash records
            if (!Support.isDebug()) {
                // Argument order matters: CrashUploader reads the directory as params[0] and the
                // upload URL as params[1].
                new CrashUploader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dir,
                        "https://crash-report.example/openapiv2/report-index.html");
            }
        }
    }

    /**
     * Runs on the crashing thread, so the report is written synchronously before control passes
     * on.
     */
    @Override public void uncaughtException(Thread t, Throwable e) {
        final String st = stackTraceToString(e);
        if (isOwnCrash(st)) {
            try {
                // The same timestamp names the file and fills error_time, so both always agree.
                final long ts = System.currentTimeMillis();
                Support.SdkInfo sdkInfo = Support.getSdkInfo();
                Support.Options opt = Support.getOptions();
                ParamMap<String, String> params = new ParamMap<String, String>().with(
                        "device_id", Support.getStringProvider().get())
                        .with("device_model", Build.MODEL)
                        .with("device_model_version", Build.VERSION.RELEASE)
                        .with("device_plateform_type", "Android")
                        .with("device_network_type", DeviceUtils.getNetworkType())
                        .with("device_abi_list", getAbis())
                        .with("app_game_key", opt.appId)
                        .with("app_version",
                                AppUtils.getAppVersionName() + "+" + AppUtils.getAppVersionCode())
                        .with("app_pkg_name", Support.getContext().getPackageName())
                        .with("app_runtime", AppUtils.getAppOrigin())
                        .with("sdk_name", opt.sdkName)
                        .with("sdk_version", opt.sdkVersion)
                        .with("user_id", sdkInfo.getSdkType())
                        .with("user_name", sdkInfo.name())
                        .with("user_state", sdkInfo.getSdkId())
                        .with("error_time", String.valueOf(ts))
                        .with("error_msg", st);
                // False truncates any file with the same name rather than appending to it.
                Writer writer = new FileWriter(getCrashFilePath(ts), false);
                try {
                    // The format and separator ask for one key=value entry per line.
                    writer.write(params.join("%s=%s", "\n"));
                } finally {
                    writer.close();
                }
            } catch (IOException err) {
                err.printStackTrace();
                Support.log.logWarnFormatted(
                        "Write trace message failed, {0}",
                        err.getMessage());
            }
        }

        // With no previous handler, the exception is recorded but not passed on.
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        }
    }
}
