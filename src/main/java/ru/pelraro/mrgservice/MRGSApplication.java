package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app as the service knows it: the MRGS app id and secret the game starts with, and the
 * version, build and name read from the package.
 */
public final class MRGSApplication {

    private static final MRGSApplication INSTANCE = new MRGSApplication();

    /**
     * Volatile so values set in init are seen by readers on other threads; null before init.
     */
    private volatile String appId;
    private volatile String appSecret;
    private volatile String applicationVersion;
    private volatile String applicationBuild;
    private volatile String applicationBundleName;

    private MRGSApplication() {
    }

    public static MRGSApplication instance() {
        return INSTANCE;
    }

    /**
     * Called at start with the game's credentials.
     */
    void init(Context context, String appId, String appSecret) {
        // Id and secret are stored before the package lookup, so a failed lookup still leaves them
        // set.
        this.appId = appId;
        this.appSecret = appSecret;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            applicationVersion = info.versionName;
            // The int version code as text, e.g. 42 gives "42".
            applicationBuild = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // Version and build then stay null; the label below is still read.
            MRGSLog.error("MRGSApplication couldn't read the package info", e);
        }
        // The app's visible label, not its package name.
        applicationBundleName = String.valueOf(context.getApplicationInfo().loadLabel(packageManager));
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public String getApplicationBuild() {
        return applicationBuild;
    }

    public String getApplicationBundleName() {
        return applicationBundleName;
    }

    /**
     * Called on each send pass. Nothing the SDK keeps depends on the day, so there is nothing to
     * roll over.
     */
    void dateChange() {
    }
}
