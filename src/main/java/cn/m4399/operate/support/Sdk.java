/*
 * Holds SDK-wide static state: the application context, the applied Options, a lazily created
 * thread pool and a replaceable account provider. The Options constructor stores its context into
 * appContext, so building Options is what makes the context available. init then applies the
 * Options once. It sets the logger level from debuggable, initializes NetworkManager and
 * SdkInitializer with that context, and installs the crash handler when uploadCrash is set.
 * initLogger should run first, because configure is what turns logging on.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cn.m4399.operate.CrashHandler;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.support.network.ImageLoader;
import cn.m4399.operate.support.network.NetworkManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Sdk {
    /**
     * Pool bounds: MIN_POOL_SIZE is 3 * 2 - 1 = 5 and MAX_POOL_SIZE is 12.
     */
    private static final int DEFAULT_POOL_SIZE = 3;
    private static final int MIN_POOL_SIZE = DEFAULT_POOL_SIZE * 2 - 1;
    private static final int MAX_POOL_SIZE = 12;
    /**
     * Set only by the Options constructor. The code in this class reads it without null checks.
     */
    static Context appContext;
    private static ExecutorService executor;

    private static AccountProvider accountProvider;
    private static Options options;

    /**
     * Four threads per core, clamped to [5, 12]. Examples: 1 core gives 4, raised to 5; 2 cores
     * give 8; 4 cores give 16, capped at 12.
     */
    private static int computeThreadCount() {
        int numberOfCores = Runtime.getRuntime().availableProcessors();
        int threadCount = 4 * numberOfCores;
        threadCount = threadCount < MIN_POOL_SIZE ? MIN_POOL_SIZE : Math.min(threadCount, MAX_POOL_SIZE);
        return threadCount;
    }

    public static void initLogger(String tag, String buildType) {
        Logger.configure(tag, buildType);
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Created with computeThreadCount threads on the first call and reused after that.
     */
    public static ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(computeThreadCount());
        }
        return executor;
    }

    public static ImageLoader getNetwork() {
        return ImageLoader.getInstance();
    }

    public static LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(appContext);
    }

    /**
     * A null sdkBuildType counts as not debug.
     */
    public static boolean isDebug() {
        // No null judgment on options.
        return "debug".equalsIgnoreCase(options.sdkBuildType);
    }

    /**
     * Never returns null. Before init a fresh Options is built each call, and it keeps the
     * current appContext.
     */
    public static Options getOptions() {
        return options == null ? new Options(appContext) : options;
    }

    /**
     * Returns at once when options and a context are already set, so later calls cannot swap the
     * Options. The debug print of the incoming options happens before assignment, and only if
     * configure enabled logging.
     */
    public static void init(Options options) {
        if (Sdk.options != null && appContext != null) {
            return; // Init only one time.
        }

        Logger.logDebug("%s", options);
        Sdk.options = options;

        boolean logcat = Sdk.options.debuggable;
        Logger.updateLevel(logcat);

        // Both initializers receive the context stored by the Options constructor, so Options must
        // have been built with a non-null context.
        NetworkManager.init(appContext);
        cn.m4399.operate.SdkInitializer.init(appContext);

        if (options.uploadCrash) {
            CrashHandler.install();
        }
    }

    /**
     * On first use, creates a fallback whose user id, token and nickname are all empty strings.
     * After setAccountProvider(null), the next call builds a new fallback.
     */
    @NonNull
    public static AccountProvider getAccountProvider() {
        if (accountProvider == null) {
            accountProvider = new AccountProvider() {
                @Override
                public String getUserId() {
                    return "";
                }

                @Override
                public String getToken() {
                    return "";
                }

                @Override
                public String getNickname() {
                    return "";
                }
            };
        }
        return accountProvider;
    }

    public static void setAccountProvider(AccountProvider accountProvider) {
        Sdk.accountProvider = accountProvider;
    }

    /**
     * Before init this reads a fresh Options, so the result is 0 unless init supplied a theme.
     */
    public static int getOptionsThemeResId() {
        return getOptions().themeResId;
    }

    public static interface AccountProvider {
        String getUserId();

        String getToken();

        String getNickname();
    }

    /**
     * Chained configuration: each setter stores one field and returns this. Unset fields keep Java
     * defaults, except authority (""), uploadCrash (false) and ignoreSslError (true).
     */
    public static class Options {
        public String appId;
        public String authority = "";
        public String sdkName;
        public String sdkVersion;
        public String sdkTag;

        public String sdkBuildType;
        private String mainDir;
        public String userAgent;

        public int themeResId;
        public boolean uploadCrash = false;
        public boolean ignoreSslError = true;
        public boolean debuggable;
        public int finishExitAnim;
        public int finishEnterAnim;
        public int startEnterAnim;
        public int startExitAnim;
        public boolean compatNotch;
        public int windowAnimations;

        /**
         * Also overwrites the static Sdk.appContext, so the most recently built Options decides
         * the shared context.
         */
        public Options(Context context) {
            appContext = context;
        }

        public Options setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Options setAuthority(String authority) {
            this.authority = authority;
            return this;
        }

        public Options setMainDir(String mainDir) {
            this.mainDir = mainDir;
            return this;
        }

        public Options setSdkBuildType(String sdkBuildType) {
            this.sdkBuildType = sdkBuildType;
            return this;
        }

        public Options setSdkTag(String sdkTag) {
            this.sdkTag = sdkTag;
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

        public Options setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        /**
         * Lists the core settings only; the theme and animation fields are left out.
         */
        @Override
        @NonNull
        public String toString() {
            return "Options{" +
                    "appContext=" + appContext +
                    ", appId='" + appId + '\'' +
                    ", authority='" + authority + '\'' +
                    ", sdkName='" + sdkName + '\'' +
                    ", sdkVersion='" + sdkVersion + '\'' +
                    ", sdkBuildType='" + sdkBuildType + '\'' +
                    ", mainDir='" + mainDir + '\'' +
                    ", userAgent='" + userAgent + '\'' +
                    ", uploadCrash=" + uploadCrash +
                    ", ignoreSslError=" + ignoreSslError +
                    ", debuggable=" + debuggable +
                    '}';
        }

        /**
         * With no explicit directory, uses the app's external files dir, or the internal files dir
         * if that is null, and creates a subdirectory named sdkName. Example: dir plus sdkName
         * demo caches dir/demo. If FileUtils.mkdirs reports failure, the unset value (null or
         * empty) is returned and creation is tried again on the next call.
         */
        public String getMainDir() {
            if (TextUtils.isEmpty(mainDir)) {
                File dir = appContext.getExternalFilesDir(null);

                if (dir == null) {
                    dir = appContext.getFilesDir();
                }

                if (FileUtils.mkdirs(dir, new String[]{sdkName})) {
                    mainDir = dir.getAbsolutePath() + File.separator + sdkName;
                }
            }
            return mainDir;
        }

        public String getStorageDir() {
            return getMainDir();
        }

        public Options setDebuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Options setIgnoreSslError(boolean ignoreSslError) {
            this.ignoreSslError = ignoreSslError;
            return this;
        }

        public Options setUploadCrash(boolean uploadCrash) {
            this.uploadCrash = uploadCrash;
            return this;
        }

        public Options setStartExitAnim(int startExitAnim) {
            this.startExitAnim = startExitAnim;
            return this;
        }

        public Options setThemeResId(int themeResId) {
            this.themeResId = themeResId;
            return this;
        }

        public Options setFinishEnterAnim(int finishEnterAnim) {
            this.finishEnterAnim = finishEnterAnim;
            return this;
        }

        public Options setFinishExitAnim(int finishExitAnim) {
            this.finishExitAnim = finishExitAnim;
            return this;
        }

        public Options setStartEnterAnim(int startEnterAnim) {
            this.startEnterAnim = startEnterAnim;
            return this;
        }

        public Options setCompatNotch(boolean compatNotch) {
            this.compatNotch = compatNotch;
            return this;
        }

        public Options setWindowAnimations(int windowAnimations) {
            this.windowAnimations = windowAnimations;
            return this;
        }
    }

    /**
     * With a null parent, the layout root's layout_ attributes are not applied, and the caller
     * attaches the view itself.
     */
    public static View inflateView(int layoutId) {
        return LayoutInflater.from(appContext).inflate(layoutId, null);
    }

    /**
     * Role descriptor with empty-string defaults and chained setters.
     */
    public static class Role {
        public String id = "";
        public String name = "";
        public String state = "";

        public Role setId(String id) {
            this.id = id;
            return this;
        }

        public Role setName(String name) {
            this.name = name;
            return this;
        }

        public Role setState(String state) {
            this.state = state;
            return this;
        }

        @Override
        @NonNull
        public String toString() {
            return "She{" +
                    "name='" + name + '\'' +
                    ", id='" + id + '\'' +
                    ", state='" + state + '\'' +
                    '}';
        }
    }

    public static String getVersionName() {
        return "1.1.0+37";
    }
}
