package led.android.comoapp.Service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import led.android.LedApplication;
import led.android.MainActivity;
import led.app2.AppLogger;
import led.settings.AppPreferences;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {
    /**
     * Called if InstanceID token is updated; a valid token is saved and passed on.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Only the token's length is logged, never the token itself.
        AppLogger.getInstance().debug("FirebaseIDService", "aaa Refreshed token length: " + (refreshedToken == null ? 0 : refreshedToken.length()));

        // Only a token of exactly 152 characters is saved and registered. Any other token, or a
        // null one, is dropped.
        if ((refreshedToken != null && !refreshedToken.isEmpty() && refreshedToken.length()==152)) {

            AppPreferences.getInstance(LedApplication.getAppContext()).setFcmToken(refreshedToken);

            sendRegistrationToServer(refreshedToken);
        }

    }

    /**
     * Hands the new token to the main activity.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {

        // Registration is passed on to MainActivity.setPushToken.
        MainActivity.setPushToken(token);
    }
}
