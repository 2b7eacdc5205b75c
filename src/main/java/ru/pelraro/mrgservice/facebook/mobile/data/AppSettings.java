/*
 * Holds the settings one Facebook integration needs: an app id, a string passed on as
 * encryptString, an enabled flag, a cloud flag and a set of permissions. Settings come either from
 * a configuration Bundle, which leaves the permissions empty, or from explicit values, which
 * always mark the settings enabled and not cloud.
 */
package ru.pelraro.mrgservice.facebook.mobile.data;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class AppSettings {

    private final String appId;
    private final String encryptString;
    private final HashSet<String> permissions = new HashSet<>();
    private final boolean enabled;
    private final boolean isCloud;

    public AppSettings(Bundle config, String encryptString) {
        // The flag is read as text, so a missing key or any value other than "true" in any letter
        // case leaves the settings disabled.
        enabled = Boolean.parseBoolean(config.getString("enable", "false"));
        appId = config.getString("appId");
        this.encryptString = encryptString;
        isCloud = config.getBoolean("isCloud");
    }

    public AppSettings(String appId, String encryptString) {
        this(appId, encryptString, null);
    }

    public AppSettings(String appId, String encryptString, String[] additionalPermissions) {
        this.appId = appId;
        this.encryptString = encryptString;
        if (additionalPermissions != null) {
            permissions.addAll(Arrays.asList(additionalPermissions));
        }
        enabled = true;
        isCloud = false;
    }

    public String getAppId() {
        return appId;
    }

    public String getEncryptString() {
        return encryptString;
    }

    public boolean isEnabled() { return enabled; }

    /**
     * Only the app id is checked; encryptString and the flags play no part.
     */
    public boolean isValid() {
        return !MRGSStringUtils.isEmpty(appId);
    }

    public boolean isCloud() {
        return isCloud;
    }

    public void addPermissions(List<String> permissions) {
        this.permissions.addAll(permissions);
    }

    /**
     * Returns a fresh copy whose order follows the HashSet rather than the order of adding, with
     * each duplicate appearing once.
     */
    public List<String> getPermissions() {
        return new ArrayList<>(permissions);
    }
}
