/*
 * Process-wide holder for SDK state: the application context, the Options passed to init, a lazily
 * created thread pool, and pluggable string and SDK-info providers. Creating an Options stores the
 * first context it is given. init then keeps those Options, sets the logging level, starts the
 * network client, registers the download handler and, if enabled, installs the crash handler.
 * Getters return default objects when nothing was supplied, so callers need not check for null.
 */
package cn.m4399.operate.util;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.m4399.operate.support.log.Logger;
import cn.m4399.operate.support.log.LoggerFactory;
import cn.m4399.operate.support.network.ImageLoader;
import cn.m4399.operate.support.network.NetworkClient;
import cn.m4399.operate.support.network.UserAgentSegment;
import cn.m4399.operate.support.network.RequestHeaders;
import cn.m4399.operate.support.network.recovery.DomainRecovery;
import cn.m4399.operate.crash.CrashHandler;
import cn.m4399.operate.m6.download.DownloadHandler;
import cn.m4399.operate.util.io.FileUtils;

public class Support {
    public static Logger log = LoggerFactory.create("Support");
    /**
     * Set only by the Options constructor, and only while it is still null, so the first context
     * given wins.
     */
    static Context appContext;
    private static ExecutorService executor;
    private static Options options;
    private static StringProvider stringProvider;
    private static SdkInfo sdkInfo;

    public interface SdkInfo {
        String getSdkId();
        String getSdkType();
        String name();
    }

    public interface StringProvider {
        String get();
    }

    /**
     * Pool size is four threads per core, clamped to 5 through 12; e.g. 1 core gives 4 and becomes
     * 5, 2 cores give 8, and 4 cores give 16 and become 12.
     */
    private static int get() {
        int procs = 4 * Runtime.getRuntime().availableProcessors();
        if (procs < 5) {
            procs = 5;
        } else if (procs > 12) {
            procs = 12;
        }
        return procs;
    }

    public static int getVersionCode() {
        // Goes through getOptions, so before init this reads the default of 0.
        return getOptions().versionCode;
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Created lazily under the class lock. The pool size is fixed at first use.
     */
    public static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(get());
        }

        return executor;
    }

    public static ImageLoader getNetworkManager() {
        return ImageLoader.getInstance();
    }

    public static View inflateView(@LayoutRes int id) {
        // Inflates with no parent against the application context, so the root's layout params are
        // not applied and no activity theme is used.
        return LayoutInflater.from(appContext).inflate(id, null);
    }

    public static void init(Options o) {
        // Repeat calls are ignored only when both are set; if the context was still null, a second
        // call runs the whole setup again.
        if (options != null && appContext != null) {
            return;
        }

        LoggerFactory.logger.logDebug("{0}", o);

        // Stored before the network setup because getOptions().getMainDir() below must read these
        // options, not a fresh default with no sdkName.
        options = o;
        Logger2.setDebugEnabled(o.debuggable);
        // With hosts given, the client is set up with them, their names, the main directory and
        // the switch rule; otherwise it gets the context alone.
        if (o.hosts != null) {
            NetworkClient.initWithHosts(
                    appContext, o.hosts, o.hostNames, getOptions().getMainDir(), getOptions().hostRule);
        } else {
            NetworkClient.init(appContext);
        }

        DownloadHandler.register(appContext);

        if (o.uploadCrash) {
            CrashHandler.install();
        }
    }

    /**
     * Should run before init, because setTag fixes debugEnabled, which init's setDebugEnabled call
     * reads.
     */
    public static void setLogTag(String sdkName, String sdkBuildType) {
        Logger2.setTag(sdkName, sdkBuildType);
    }

    public static boolean isDebug() {
        // Compares the build type with 'debug', ignoring case, reading the options stored by init
        // directly.
        return "debug".equalsIgnoreCase(options.sdkBuildType);
    }

    public static Options getOptions() {
        // Never null: before init, each call builds a new default Options, so values set on that
        // object are not kept.
        return options != null ? options : new Options(null);
    }

    public static StringProvider getStringProvider() {
        // The empty-string provider is created on each call and not stored, unlike the SDK info
        // fallback below.
        return stringProvider != null ? stringProvider : new StringProvider() {
            @Override
            public String get() {
                return "";
            }
        };
    }

    public static SdkInfo getSdkInfo() {
        // Lazily stores an all-empty implementation; setSdkInfo(null) brings it back on the next
        // call.
        if (sdkInfo == null) {
            sdkInfo = new SdkInfo() {
                @Override
                public String getSdkId() {
                    return "";
                }

                @Override
                public String name() {
                    return "";
                }

                @Override
                public String getSdkType() {
                    return "";
                }
            };
        }
        return sdkInfo;
    }

    public static void setStringProvider(StringProvider provider) {
        stringProvider = provider;
    }

    public static void setSdkInfo(SdkInfo provider) {
        sdkInfo = provider;
    }

    public static class Options {

        public String appId;
        public String authority = "";
        public int launchAnim;
        public int exitAnim;
        public int versionCode;
        public String sdkName;
        public String sdkVersion;
        public String sdkBuildType;
        public String appSecret;
        /**
         * Final list; addNetworkItem appends to it and it is never replaced.
         */
        public final List<UserAgentSegment> networkItems = new ArrayList<>();
        public boolean uploadCrash = false;
        public boolean ignoreSslError = true;
        public int toastX;
        public int toastY;
        public int toastLength;
        public boolean showLoading;
        public boolean debuggable;
        public String[][] hosts;
        public String[] hostNames;
        public DomainRecovery.DomainSwitchListener hostRule;
        /**
         * The sub-folder and file name under getDownloadDir default to download and update.apk.
         */
        public String downloadSubDir = "download";
        public String downloadFileName = "update.apk";
        private String mainDir;

        public Options(Context context) {
            // Fills the shared context only while it is null; later Options leave the first
            // context in place.
            if (appContext == null) {
                appContext = context;
            }
        }

        public Options setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Options setAuthority(String name) {
            this.authority = name;
            return this;
        }

        public Options setShowLoading(boolean showLoading) {
            this.showLoading = showLoading;
            return this;
        }

        public Options setToastLength(int length) {
            this.toastLength = length;
            return this;
        }

        public Options setToastX(int x) {
            this.toastX = x;
            return this;
        }

        public Options setToastY(int y) {
            this.toastY = y;
            return this;
        }

        public String getMainDir() {
            // Computed on first use and cached only when the sdkName folder could be made;
            // otherwise null is returned and the next call tries again.
            if (TextUtils.isEmpty(mainDir)) {
                // The external app files folder is preferred; it is null when shared storage is
                // unavailable, hence the internal fallback.
                File dir = appContext.getExternalFilesDir(null);
                if (dir == null) {
                    dir = appContext.getFilesDir();
                }
                if (FileUtils.ensureDir(dir, sdkName)) {
                    mainDir = dir.getAbsolutePath() + File.separator + sdkName;
                }
            }
            return mainDir;
        }

        /**
         * The external files folder's downloadSubDir, where DownloadManager puts its files.
         */
        public String getDownloadDir() {
            return appContext.getExternalFilesDir(null) + File.separator + downloadSubDir;
        }

        public String getCacheDir() {
            return appContext.getCacheDir().getAbsolutePath();
        }

        public Options setHosts(String[][] hosts,
                                String[] hostNames,
                                DomainRecovery.DomainSwitchListener rule) {
            this.hosts = hosts;
            this.hostNames = hostNames;
            this.hostRule = rule;
            return this;
        }

        public Options setSdkBuildType(String sdkBuildType) {
            this.sdkBuildType = sdkBuildType;
            return this;
        }

        public Options setAppSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public Options setSdkName(String sdkName) {
            this.sdkName = sdkName;
            return this;
        }

        public Options setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Options setLaunchAnim(int launchAnim) {
            this.launchAnim = launchAnim;
            return this;
        }

        public Options setExitAnim(int exitAnim) {
            this.exitAnim = exitAnim;
            return this;
        }

        public Options setVersionCode(int versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public Options setUploadCrash(boolean uploadCrash) {
            this.uploadCrash = uploadCrash;
            return this;
        }

        public Options addNetworkItem(UserAgentSegment item) {
            this.networkItems.add(item);
            return this;
        }

        /**
         * Rebuilt through RequestHeaders on each call, including each toString.
         */
        public String getUserAgent() {
            return RequestHeaders.buildUserAgent();
        }

        @Override
        public String toString() {
            return "Options{" +
                    "appContext=" + appContext +
                    ", appId='" + appId + '\'' +
                    ", authority='" + authority + '\'' +
                    ", sdkName='" + sdkName + '\'' +
                    ", sdkVersion='" + sdkVersion + '\'' +
                    ", sdkBuildType='" + sdkBuildType + '\'' +
                    ", mainDir='" + mainDir + '\'' +
                    ", userAgent='" + getUserAgent() + '\'' +
                    ", uploadCrash=" + uploadCrash +
                    ", ignoreSslError=" + ignoreSslError +
                    ", debuggable=" + debuggable +
                    '}';
        }
    }
}
