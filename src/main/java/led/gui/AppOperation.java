/*
 * Performs one app-level action chosen by the Operation parameter. The actions are: open a URL
 * (phone call, navigation dialog or external view), launch a quick-pay screen or fall back to a
 * store page, register PTBE profiles, finish the app, or save a version string in AppPreferences.
 * The factory initializes each instance and then hands it to GuiGlobals.setAppOperation.
 * Parameters are fetched once with getParam and resolved against the context stack's current
 * resolver on each read. For a phone call without CALL_PHONE permission, the URL is kept in telUrl
 * and permission is requested; the public callPhone later dials that stored URL.
 */
package led.gui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.android.LedApplication;
import led.android.MainActivity;
import led.app2.AppLogger;
import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedDataSupplier;
import led.core.ScopedElement;
import led.core.TypeRegistry;
import led.core.ValueResolver;
import led.settings.AppPreferences;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

public class AppOperation extends InstanceFactory {

    private static final String TAG = AppOperation.class.getSimpleName();

    @Override
    public Instance instantiate(LedData data, Instance parent) {

        ScopedElement instance = new AppOperationInstance(this, data, parent);
        instance.initialize();

        // Runs after initialize, so the instance handed to GuiGlobals is already initialized.
        GuiGlobals.setAppOperation((AppOperationInstance) instance);
        return instance;
    }

    public static class AppOperationInstance extends ActStep implements LedDataSource {
        public AppOperationInstance(InstanceFactory factory, LedData data, Instance parent) {
            super(factory, data, parent);
        }

        private Object operation;
        /**
         * The raw parameter is cached after the first fetch; resolveData applies the supplied
         * resolver on every call.
         */
        public LedData getOperationData(ValueResolver resolver) {
            if (operation == null) {
                operation = getParam("Operation");
            }
            return resolveData(operation, resolver);
        }

        public String getOperation() {
            return resolveStringValue(getOperationData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Operation");
        }

        private Object url;
        public LedData getUrlData(ValueResolver resolver) {
            if (url == null) {
                url = getParam("Url");
            }
            return resolveData(url, resolver);
        }

        public String getUrl() {
            return resolveStringValue(getUrlData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Url");
        }

        /**
         * All three version getters read the same parameter, "version". Only the operation name
         * decides which preference receives it.
         */
        private Object zappVersionData;

        public LedData getZappVersionData(ValueResolver resolver) {
            if (zappVersionData == null) {
                zappVersionData = getParam("version");
            }
            return resolveData(zappVersionData, resolver);
        }

        public String getZappVersion() {
            return resolveStringValue(getZappVersionData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "version");
        }

        private Object jsApiAvailableVersionData;

        public LedData getJsApiAvailableVersionData(ValueResolver resolver) {
            if (jsApiAvailableVersionData == null) {
                jsApiAvailableVersionData = getParam("version");
            }
            return resolveData(jsApiAvailableVersionData, resolver);
        }

        public String getJsApiAvailableVersion() {
            return resolveStringValue(getJsApiAvailableVersionData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "version");
        }

        private Object jsApiDeprecatedVersionData;

        public LedData getJsApiDeprecatedVersionData(ValueResolver resolver) {
            if (jsApiDeprecatedVersionData == null) {
                jsApiDeprecatedVersionData = getParam("version");
            }
            return resolveData(jsApiDeprecatedVersionData, resolver);
        }

        public String getJsApiDeprecatedVersion() {
            return resolveStringValue(getJsApiDeprecatedVersionData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "version");
        }

        private LedDataSupplier ptbes;
        public LedDataSupplier getPtbes() {
            if (ptbes == null) {
                // Cached once the lookup returns a definition; while it returns null, each call
                // looks again.
                ptbes = getStackDefinition("PTBEs");
            }
            return ptbes;
        }

        /**
         * Throws when no PTBEs definition is on the stack, so the LoadPTBEs operation fails with
         * an exception instead of registering nothing.
         */
        public LedData getPtbesData() {
            LedDataSupplier property = getPtbes();
            if (property == null) {
                throw new RuntimeException("Failed to generate \"PTBEs\" since it is null");
            }
            return property.getData3();
        }

        @Override
        public Match getMatchFor(String key) {
            Match result;
            if ("PTBEs".equals(key)) {
                result = new SimpleMatch(this.getPtbes(), false);
            } else {
                result = SimpleMatch.empty();
            }
            return result;
        }

        @Override
        public List<Object> getChildren() {
            ArrayList<Object> list = new ArrayList<Object>();
            if (this.getPtbes() != null) {
                list.add(this.getPtbes());
            }
            return list;
        }

        /**
         * Builds an implicit intent for the quick-pay action in the default category and asks the
         * package manager which activities can handle it. When exactly one activity matches, that
         * screen is launched. When zero or several match, a market: URI for a wallet app's store
         * listing is opened instead.
         */
        private void openQuickPay() {
            // check if the quick pay app is installed
            Context context = GuiGlobals.getMainFrame().getContext();

            Intent quickPayIntent  = new Intent("com.example.payapp.QUICK_PAY");
            quickPayIntent.setAction("com.example.payapp.QUICK_PAY"); ;
            quickPayIntent.addCategory(Intent.CATEGORY_DEFAULT);

            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(quickPayIntent, 0);
            // For example, two matching activities give size 2, so the store-page branch is taken.
            boolean isIntentSafe = activities.size() == 1;

            if (isIntentSafe) {
                context.startActivity(quickPayIntent);
            }
            else {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://details?id=com.example.walletapp"));
                context.startActivity(marketIntent);
            }
        }


        @Override
        public LedData doAct() {
            String operation = getOperation();

            if (operation.equalsIgnoreCase("OpenUrl")) {
                String url = getUrl();
                // Any URL containing telprompt is treated as a call. It is stored in telUrl before
                // the permission check so that callPhone can read it, whether it runs now or after
                // permission is granted.
                if ((url.contains("telprompt"))) {
                    telUrl = url;
                    if (ActivityCompat.checkSelfPermission(LedApplication.getAppContext(),
                            Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED)
                    {
                        requestCallPermission();
                    }
                    else {
                        callPhone();
                    }
                } else if (url.startsWith("navigate")) {
                    // Drops the first 12 characters and splits the rest on commas, then passes the
                    // first two fields to the dialog. A remainder "x,y" gives "x" and "y". A URL
                    // shorter than 12 characters, or a remainder without a comma, throws.
                    String [] params = url.substring(12).split(",");
                    NavigationDialog.showNavigationDialog(params[0], params[1]);
                } else {
                    // Every other URL goes to the system as an ACTION_VIEW intent, started from
                    // the main frame's context.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    GuiGlobals.getMainFrame().getContext().startActivity(intent);
                }
            }
            else if (operation.equalsIgnoreCase("OpenQuickPay")) {
                openQuickPay();
            }
            else if (operation.equalsIgnoreCase("LoadPTBEs")) {
                LedData ptbesData = getPtbesData();
                // Registers the profiles from the PTBEs definition's data. getPtbesData throws
                // first if that definition is missing.
                TypeRegistry.getInstance().registerProfiles(ptbesData);
                return LedData.empty();
            }
            else if (operation.equalsIgnoreCase("Close"))
            {
                GuiGlobals.getMessageHandler().finish(); //finish the app
                return null;
            }
            else if (operation.equalsIgnoreCase("zappVersion"))
            {
                // Each version branch resolves its string at call time and writes it through the
                // application-wide preferences instance.
                String version = getZappVersion();
                AppPreferences preferences = AppPreferences.getInstance(LedApplication.getAppContext());
                preferences.setZappVersion(version);
            }
            else if (operation.equalsIgnoreCase("jsApiAvailableVersion"))
            {
                String version = getJsApiAvailableVersion();
                AppPreferences preferences = AppPreferences.getInstance(LedApplication.getAppContext());
                preferences.setJavascriptAvailableVersion(version);
            }
            else if (operation.equalsIgnoreCase("jsApiDeprecatedVersion"))
            {
                String version = getJsApiDeprecatedVersion();
                AppPreferences preferences = AppPreferences.getInstance(LedApplication.getAppContext());
                preferences.setJavascriptDeprecatedVersion(version);
            }
            else {
                getRuntime().getContextStack().reportError(String.format("Unknown app operation: %s", new Object[] {operation}));
            }
            return LedData.empty();
        }


        /**
         * Written by doAct before the permission check; callPhone assumes it is non-null.
         */
        private String telUrl;

        /**
         * Dials only when the device reports a phone type other than NONE. Removing "prompt" turns
         * "telprompt:123" into "tel:123". ACTION_CALL places the call directly, so CALL_PHONE must
         * already be granted.
         */
        public void callPhone() {
            TelephonyManager tm = (TelephonyManager) GuiGlobals.getMessageHandler().getSystemService(Context.TELEPHONY_SERVICE);
            if (!(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(telUrl.replace("prompt", "")));
                GuiGlobals.getMainFrame().getContext().startActivity(intent);
            }
        }

        /**
         * Requests CALL_PHONE from the main activity with request code 3; both branches of the
         * rationale check make the same request. The main frame's context must be a MainActivity,
         * or the cast throws. The user's answer arrives later through the activity's permission
         * callback, not here.
         */
        private void requestCallPermission() {
            AppLogger.getInstance().info(TAG, "AppOperation PHONE permission has NOT been granted. Requesting permission.");

            if (ActivityCompat.shouldShowRequestPermissionRationale((MainActivity)GuiGlobals.getMainFrame().getContext(),
                    Manifest.permission.CALL_PHONE)) {
                ActivityCompat.requestPermissions((MainActivity)GuiGlobals.getMainFrame().getContext(),
                        new String[]{Manifest.permission.CALL_PHONE},
                        3);

            } else {
                ActivityCompat.requestPermissions((MainActivity)GuiGlobals.getMainFrame().getContext(),
                        new String[]{Manifest.permission.CALL_PHONE},
                        3);

            }
        }

    }
}
