/*
 * Runs a QR scan flow. startScan resolves the title and checks camera permission, then either
 * requests the permission or opens a ScanDialog fragment. The result comes back through the
 * ScanCallback stored in the static ScanDialog.scanListener, which schedules the OnGetScan action
 * with the scanned text and drains pending runtime work. The factory registers each built Instance
 * with GuiGlobals. The child actions OnViewController, OnGetScan and OnGetQRPath are looked up
 * lazily by key and exposed through getMatchFor and getChildren.
 */
package led.mobile;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.android.LedApplication;
import led.android.MainActivity;
import led.app2.AppLogger;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.gui.FragmentHost;
import led.util.PathResolver;
import led.util.StringUtil;

public class ScanManager extends InstanceFactory {

    private static final String TAG = ScanManager.class.getSimpleName();

    public static final int SCANNER_ENCODE_QRCODE = 0;
    public static final int SCANNER_DECODE_QRCODE = 1;

    @Override
    public led.core.Instance instantiate(LedData data, led.core.Instance parent) {
        ScopedElement instance = new Instance(this, data, parent);
        ((Instance) instance).initialize();

        GuiGlobals.setScanManager((Instance)instance);
        return (Instance) instance;
    }

    public static class Instance extends ScopedElement {

        /**
         * Has the same value as the outer TAG, which it hides inside this class.
         */
        private static final String TAG = ScanManager.class.getSimpleName();

        /**
         * Written by startScan and read by openScanDialog, so openScanDialog called without an
         * earlier startScan passes null to the dialog.
         */
        private String resolvedTitle;

        private Object title;

        /**
         * Looked up lazily from OnViewController and cached once found, like the two action fields
         * below.
         */
        private led.gui.FragmentHost viewController;

        private LedDataSource scanAction;

        private LedDataSource qrPathAction;

        public Instance(InstanceFactory factory, LedData source, led.core.Instance parent) {
            super(factory, source, parent);
        }

        public LedData getTitle(ValueResolver resolver) {
            // Holds the raw Title parameter, fetched while null. The value is resolved on each
            // getTitle call.
            if (title == null)
                title = getParam("Title");
            return resolveData(title, resolver);
        }

        public String getTitle() {
            return resolveStringValue(getTitle(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Title");
        }


        public FragmentHost getViewController() {
            if (viewController == null)
                viewController = (FragmentHost) getInstance("OnViewController");
            return viewController;
        }

        public LedDataSource getScanAction() {
            if (scanAction == null)
                scanAction = (LedDataSource) getInstance("OnGetScan");
            return scanAction;
        }

        public LedDataSource getQrPathAction() {
            if (qrPathAction == null)
                qrPathAction = (LedDataSource) getInstance("OnGetQRPath");
            return qrPathAction;
        }


        /**
         * Keys match exactly and are case-sensitive. Any other key gets an empty match.
         */
        @Override
        public PathResolver.Match getMatchFor(String key) {
            if ("OnViewController".equals(key))
                return new PathResolver.SimpleMatch(getViewController(), false);
            else if ("OnGetScan".equals(key))
                return new PathResolver.SimpleMatch(getScanAction(), false);
            else if ("OnGetQRPath".equals(key))
                return new PathResolver.SimpleMatch(getQrPathAction(), false);
            else {
                return PathResolver.SimpleMatch.empty();
            }
        }

        @Override
        public List<Object> getChildren() {
            // Only children that were found are added, in the order view controller, scan, QR
            // path.
            ArrayList<Object> objects = new ArrayList<Object>();
            if (getViewController() != null)
                objects.add(getViewController());
            if (getScanAction() != null)
                objects.add(getScanAction());
            if (getQrPathAction() != null)
                objects.add(getQrPathAction());
            return objects;
        }

        public void setCallback(ScanCallback scanCallback) {
            // The field is static, so all ScanManager instances share one callback, and the last
            // call wins.
            ScanDialog.scanListener = scanCallback;
        }

        public void startScan(String details) {
            // open the fragment dialog but first check if there is access to the camera
            AppLogger.getInstance().info(TAG,  "ScanManager startScan.");
            // The title is resolved and unescaped even when a permission request follows, so a
            // later openScanDialog sees this value.
            resolvedTitle = StringUtil.unescapeXml(getTitle());

            int permissionCheck = ActivityCompat.checkSelfPermission(LedApplication.getAppContext(),
                    Manifest.permission.CAMERA);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // This call only requests the permission. It does not open the dialog.
                requestCameraPermission();
            }
            else{
                openScanDialog();
            }

        }

        private void requestCameraPermission() {
            AppLogger.getInstance().info(TAG, "ScanManager CAMERA permission has NOT been granted. Requesting permission.");

            // Both branches make the same request with code 1, so the rationale check does not
            // change the outcome.
            if (ActivityCompat.shouldShowRequestPermissionRationale((MainActivity) GuiGlobals.getMainFrame().getContext(),
                    Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(
                        (MainActivity) GuiGlobals.getMainFrame().getContext(),
                        new String[] { Manifest.permission.CAMERA },
                        1);
            } else {
                ActivityCompat.requestPermissions(
                        (MainActivity) GuiGlobals.getMainFrame().getContext(),
                        new String[] { Manifest.permission.CAMERA },
                        1);
            }
        }

        public void openScanDialog() {
            // Each open installs a new callback, replacing any earlier one.
            setCallback(new ScanCallback() {
                @Override
                public void onScanned(String scanned) {
                    // The scanned text is scheduled under the name Scanned. The loop calls
                    // runPending until it returns false, so the action finishes before onScanned
                    // returns.
                    getRuntime().schedule(getScanAction(), LedData.fromObject(scanned, "Scanned"));
                    // runPending
                    while (getRuntime().runPending());

                }

            });

            FragmentManager fm = GuiGlobals.getMessageHandler().getFragmentManager();

            FragmentTransaction ft = fm.beginTransaction();

            // Any fragment already tagged "dialog" is removed in the same transaction.
            // addToBackStack(null) lets the back button reverse the transaction.
            Fragment prev = fm.findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            ScanDialog newFragment = new ScanDialog(resolvedTitle);
            // The tag "dialog" matches the lookup above, so the next open replaces this fragment.
            newFragment.show(ft, "dialog");
        }

        public interface ScanCallback {
            /**
             * Receives the scanned text once the dialog reports a result.
             */
            void onScanned(String scanned);
        }

        /**
         * Declares no methods. Any object of this type can be stored as the activity's
         * scanHandler.
         */
        public interface ViewListener {
        }
        public void setScanListener(ScanManager.Instance.ViewListener _scanListener) {

            // The main frame's context must be a MainActivity, or the cast throws.
            MainActivity modelInstance = ((MainActivity)GuiGlobals.getMainFrame().getContext());
            modelInstance.scanHandler = _scanListener;
        }

        public void onScanResult(String registrationId, String errorMessage) {

            // Both arguments are ignored. Each call only installs a new empty ViewListener on the
            // activity.
            setScanListener(new ViewListener() {

            });
        }
    }

}
