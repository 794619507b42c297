/*
 * Factory for a node that reports app and device details as a LedData record named "Version".
 * doGenerate gathers package and build data, an app token, a device name and a core version into a
 * map. It adds a nested ExtraData map of capability flags set to "Y" together with the current
 * accessibility state. Any exception during collection is swallowed, and the record then holds
 * only the keys added before the failure, always at least Platform.
 */
package led.platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.accessibility.AccessibilityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import led.android.GuiGlobals;
import led.android.MainActivity;
import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.ScopedElement;
import led.gui.AccessibilityParams;
import led.util.PathResolver;

public class QueryVersion extends InstanceFactory{

    public static class VersionNode extends GenerateStep implements LedDataSupplier{

        private final String coreVersion;

        public VersionNode(InstanceFactory factory, LedData ledData, Instance parent) {
            super(factory, ledData, parent);
            coreVersion = "11";
        }

        @Override
        public PathResolver.Match getMatchFor(String tag) {
            return PathResolver.SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() {
            return new ArrayList<Object>();
        }

        @Override
        public LedData doGenerate() {
            // The message handler is used as an Android Context for the package lookups.
            Context context = GuiGlobals.getMessageHandler();
            HashMap<String, Object> map = new HashMap<>();
            map.put("Platform" , "Android");
            try {
                // With flags 0, only basic package data is read. A missing package throws and is
                // swallowed by the catch below.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                map.put("Version", pInfo.versionName);
                // Formatting with Locale.ROOT keeps the version code in ASCII digits whatever the
                // device locale.
                map.put("Build" , String.format(Locale.ROOT, "%d",pInfo.versionCode));
                map.put("BundleName" ,context.getPackageName());
                // Build.VERSION.SDK is the API level as a string.
                map.put("SDK" , Build.VERSION.SDK);
                map.put("OSVersion" , Build.VERSION.RELEASE);
                map.put("TargetIdentifier" , MainActivity.getAppToken());
                map.put("DeviceName" , getDeviceName());
                map.put("CoreVersion" , "11");

                HashMap<String, Object> extraData = new HashMap<>();
                extraData.put("PreferValidXml" , "Y");
                extraData.put("SupportsHttpToFile" , "Y");
                extraData.put("backWebView" , "Y");
                extraData.put("SupportsJsonFileOps" , "Y");
                extraData.put("SupportsShare" , "Y");

                extraData.put("ApplicationSupportsOverlay" , "Y");
                extraData.put("ApplicationSupportsRemoteDebug" , "Y");
                extraData.put("ApplicationSupportsRunTimePermissions" , "Y");
                extraData.put("ApplicationSupportsRecording" , "Y");
                extraData.put("ApplicationSupportsDefaultCancelBtn" , "Y");
                extraData.put("JavascriptSupported" , "Y");
                extraData.put("ApplicationSupportsDidBecomeActive" , "Y");
                extraData.put("ApplicationSupportsWebViewOptimization" , "Y");
                extraData.put("ApplicationSupportsFadeInSlideDoorToRight" , "Y");
                extraData.put("ApplicationSupportsAccessibilitySettings" , "Y");
                // Reported as Y when touch exploration is on, using the main frame's context to
                // reach the accessibility service.
                extraData.put("AccessibilityVoiceOverEnabled" , ((AccessibilityManager) GuiGlobals.getMainFrame().getContext().getSystemService(Context.ACCESSIBILITY_SERVICE)).isTouchExplorationEnabled() ? "Y":"N");
                // Stores whatever object AccessibilityParams returns, nested inside ExtraData.
                extraData.put("AccessibilitySettings" ,   AccessibilityParams.getInstance().getParams());
                map.put("ExtraData" , extraData);
            }catch(Exception e){

            }
            return LedData.fromObject( map,"Version", true );
        }


        /**
         * The manufacturer is left out when the model already starts with it. Manufacturer "maker"
         * with model "X1" gives "Maker X1", and model "maker X1" gives "Maker X1".
         */
        public String getDeviceName() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // startsWith is case sensitive, so manufacturer "Maker" with model "maker X1" gives
            // "Maker maker X1".
            if (model.startsWith(manufacturer)) {
                return capitalizeFirst(model);
            }
            return capitalizeFirst(manufacturer) + " " + model;
        }


        /**
         * Returns an empty string for null or empty input. Only the first character is
         * upper-cased, so "abc def" becomes "Abc def".
         */
        private String capitalizeFirst(String s) {
            if (s == null || s.length() == 0) {
                return "";
            }
            char first = s.charAt(0);
            if (!Character.isUpperCase(first)) {
                return Character.toUpperCase(first) + s.substring(1);
            } else {
                return s;
            }
        }
    }

    @Override
    public Instance instantiate(LedData arg, Instance parent) {
        // The incoming data is used unchanged, because this node reads no parameters.
        ScopedElement ret = new QueryVersion.VersionNode(this, arg, parent);
        ret.initialize();
        return ret;
    }
}
