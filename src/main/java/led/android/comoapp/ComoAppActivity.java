package led.android.comoapp;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import led.android.LedApplication;
import led.android.MainActivity;
import led.android.clubsaul.R;
import led.app2.AppLogger;
import led.settings.AppPreferences;

/**
 * The base class for main-activity.
 */

public class ComoAppActivity extends MainActivity {

    private static int instanceCount = 0;

    TimerTask refreshTask = null;

    Timer refreshTimer = null;

    /**
     * Sets the app name and the compiled LED files, then creates the activity.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        appToken = getString(R.string.app_name);
        // appToken and the LED file names are set before super.onCreate, so they are already in
        // place when the base activity's onCreate runs.
        MainActivity.setPtbFiles(
                "client_xmls_code_Client_AppCore.led",
                "led/Compiled/client_xmls_code_common_AppPTBEs.led",
                "led/Compiled/client_xmls_coreXmls_Common_CruxPTBEs.led");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs once the SDKs are set up: activates Facebook app events with this app's id.
     */
    @Override
    public void initializeApp() {
        activateFacebookApp();
    }

    /**
     * Runs after initializeApp: makes sure a valid push token is saved.
     */
    @Override
    public void finishInit() {
        refreshFacebookToken();
    }

    /**
     * Handles when activity going to pause state
     */
    @Override
    protected void onPause() {
        // Either field may still be null here; each one is cancelled only if it was set.
        if (refreshTask != null)
            refreshTask.cancel();
        if (refreshTimer != null)
            refreshTimer.cancel();
        super.onPause();
    }

    /**
     * Makes sure a valid Firebase token is saved, deleting the instance id to get a new token if needed.
     */
    @Override
    public void refreshFacebookToken() {

        if (!FirebaseApp.getApps(this).isEmpty()) { //is Firebase initialized?

            FirebaseApp.initializeApp(this);
            String fbToken = FirebaseInstanceId.getInstance().getId();
            AppLogger.getInstance().debug("ComoAppActivity", "onResume() called fbTOKEN FBID:: "  + fbToken);

            // deleteInstanceId performs blocking network I/O and must not run on the main thread,
            // so the token work runs on its own thread.
            Thread thrd = new Thread(new Runnable() {
                @Override
                public void run() {
                    String fbToken = FirebaseInstanceId.getInstance().getToken();

                    // This makes at most five attempts. A token of 152 or more characters is
                    // stored and ends the loop. Otherwise the instance id is deleted and a new
                    // token is read. If all five attempts fail, no token is stored.
                    for (int i = 0; i < 5; i++) {
                        if (fbToken != null && !fbToken.isEmpty() && fbToken.length()>= 152) {
                            AppPreferences.getInstance(LedApplication.getAppContext()).setFcmToken(fbToken);
                            break;
                        }

                        AppLogger.getInstance().debug("ComoAppActivity", "onResume()  fbTOKEN need to fix token");
                        try {
                            AppLogger.getInstance().debug("ComoAppActivity", "onResume() called trying to delete fbTOKEN");
                            FirebaseInstanceId.getInstance().deleteInstanceId();
                            AppLogger.getInstance().debug("ComoAppActivity", "onResume() called new token in THREAD to trigger RefreshToken fbTOKEN length:: "  + (fbToken == null ? 0 : fbToken.length()));

                            fbToken = FirebaseInstanceId.getInstance().getToken();

                        } catch (IOException e) {
                            // A failed deletion is only logged, and the next attempt checks the
                            // same token again.
                            AppLogger.getInstance().debug("ComoAppActivity", "onResume() called trying to delete FAILED fbTOKEN:: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            });
            thrd.start();

        }
    }

    @Override
    public void activateFacebookApp() {
        AppEventsLogger.activateApp(this, this.getString(R.string.facebook_app_id));
    }
}
