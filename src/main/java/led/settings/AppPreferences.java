/*
 * Wraps the app's default SharedPreferences in a lazily created process-wide singleton with one
 * typed getter and setter per stored flag, token, identifier or version string. Each getter reads
 * its own key with a fixed default for when the key was never written. Each setter writes the same
 * key through apply(), so a read right after a write sees the new value in memory while the disk
 * write finishes in the background. Getter and setter of a pair share a literal key, so renaming
 * one side without the other makes previously stored values unreachable.
 */
package led.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {

    private static final String TAG = AppPreferences.class.getSimpleName();
    /**
     * volatile makes the fully constructed object visible to other threads once assigned, which
     * the double-checked locking in getInstance relies on.
     */
    private static volatile AppPreferences instance = null;
    private SharedPreferences preferences = null;

    /**
     * Private so that getInstance is the only way to obtain an instance; it opens the default
     * preferences file for the context's package.
     */
    private AppPreferences(android.content.Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The first call creates the instance from its context; later calls return that same instance
     * and ignore their context argument. The null check is repeated inside the lock so two threads
     * racing past the outer check still create only one instance.
     */
    public static AppPreferences getInstance(android.content.Context context) {
        if (instance == null) {
            synchronized (AppPreferences.class) {
                if (instance == null) {
                    instance = new AppPreferences(context);
                }
            }
        }
        return instance;
    }

    public String getAppSeeToken() {
        // Returns null when no token was stored; the key ends with a dot and setAppSeeToken writes
        // the identical string, so both must change together.
        return preferences.getString("key.app.see.token.", null);
    }

    public String getFcmToken() {
        return preferences.getString("key.fcm.token", null);
    }

    public boolean isUserLogEnabled() {
        return preferences.getBoolean("key.enable.user.log", false);
    }

    public boolean isLocLogEnabled() {
        return preferences.getBoolean("key.enable.loc.log", false);
    }

    public boolean isUploadLogFileFailed() {
        return preferences.getBoolean("key.upload.log.file.failed", false);
    }

    public int getLastLoadSuccessCount() {
        return preferences.getInt("key.count.last.load.success", 0);
    }

    public String getUserKey() {
        // Returns "UNKNOWN_USER_KEY" until a key is set; calling setUserKey(null) removes the key,
        // so this placeholder comes back instead of null.
        return preferences.getString("key.user.key", "UNKNOWN_USER_KEY");
    }

    public String getLocationId() {
        return preferences.getString("key.location.id", "UNKNOWN_LOCATION_ID");
    }

    public boolean isFirstLaunchApp() {
        // Defaults to false, so an install where setFirstLaunchApp was never called reads as not
        // being the first launch.
        return preferences.getBoolean("key.first.launch.app", false);
    }

    /**
     * The permission-denied flags all default to false, so a permission counts as not denied until
     * its setter records otherwise.
     */
    public boolean isCallDenied() {
        return preferences.getBoolean("permission.call.denied", false);
    }

    public boolean isCameraDenied() {
        return preferences.getBoolean("permission.camera.denied", false);
    }

    public boolean isLocationDenied() {
        return preferences.getBoolean("permission.location.denied", false);
    }

    public boolean isCameraStorageDenied() {
        return preferences.getBoolean("permission.camera.storage.denied", false);
    }

    public boolean isStorageDenied() {
        return preferences.getBoolean("permission.storage.denied", false);
    }

    public boolean isPrePermissionDialogShown() {
        // Written by setPrePermissionDialogShown under the same key; true once the dialog was shown.
        return preferences.getBoolean("key.show.prepermission.dialog", false);
    }

    public boolean hasAskedPermissions() {
        return preferences.getBoolean("permissions.already.asked", false);
    }

    /**
     * These three version getters return null when nothing was stored, so callers must handle an
     * absent version.
     */
    public String getZappVersion() {
        return preferences.getString("key.zapp.version", null);
    }

    public String getJavascriptAvailableVersion() {
        return preferences.getString("key.javascript.available.version", null);
    }

    public String getJavascriptDeprecatedVersion() {
        return preferences.getString("key.javascript.deprecated.version", null);
    }

    public void setAppSeeToken(String token) {
        // apply() queues the write without reporting failure; the new value is visible to
        // getAppSeeToken immediately in this process.
        preferences.edit().putString("key.app.see.token.", token).apply();
    }

    public void setFcmToken(String token) {
        preferences.edit().putString("key.fcm.token", token).apply();
    }

    public void setUserLogEnabled(boolean enabled) {
        preferences.edit().putBoolean("key.enable.user.log", enabled).apply();
    }

    public void setLocLogEnabled(boolean enabled) {
        preferences.edit().putBoolean("key.enable.loc.log", enabled).apply();
    }

    public void setUploadLogFileFailed(boolean enabled) {
        preferences.edit().putBoolean("key.upload.log.file.failed", enabled).apply();
    }

    public void setLastLoadSuccessCount(int count) {
        preferences.edit().putInt("key.count.last.load.success", count).apply();
    }

    public void setUserKey(String userKey) {
        preferences.edit().putString("key.user.key", userKey).apply();
    }

    public void setLocationId(String locationId) {
        preferences.edit().putString("key.location.id", locationId).apply();
    }

    public void setFirstLaunchApp(boolean isFirstLaunchApp) {
        preferences.edit().putBoolean("key.first.launch.app", isFirstLaunchApp).apply();
    }

    public void setCallDenied(boolean denied) {
        preferences.edit().putBoolean("permission.call.denied", denied).apply();
    }

    public void setCameraDenied(boolean denied) {
        preferences.edit().putBoolean("permission.camera.denied", denied).apply();
    }

    public void setLocationDenied(boolean denied) {
        preferences.edit().putBoolean("permission.location.denied", denied).apply();
    }

    public void setCameraStorageDenied(boolean denied) {
        preferences.edit().putBoolean("permission.camera.storage.denied", denied).apply();
    }

    public void setStorageDenied(boolean denied) {
        preferences.edit().putBoolean("permission.storage.denied", denied).apply();
    }

    public void setPrePermissionDialogShown(boolean shown) {
        preferences.edit().putBoolean("key.show.prepermission.dialog", shown).apply();
    }

    public void setZappVersion(String zappVersion) {
        preferences.edit().putString("key.zapp.version", zappVersion).apply();
    }

    public void setJavascriptAvailableVersion(String version) {
        preferences.edit().putString("key.javascript.available.version", version).apply();
    }

    public void setJavascriptDeprecatedVersion(String version) {
        preferences.edit().putString("key.javascript.deprecated.version", version).apply();
    }

    public void setPermissionsAsked(boolean asked) {
        preferences.edit().putBoolean("permissions.already.asked", asked).apply();
    }
}
