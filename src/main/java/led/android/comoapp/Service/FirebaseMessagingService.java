/*
 * Turns an incoming push notification into a JSON payload and a launcher intent for the app's
 * message-handler activity. It then either hands the push to the running app or posts a system
 * notification. All work runs inside a Runnable posted to that activity's UI thread, so the
 * handler activity must exist when a push arrives. MainActivity's static push intent, started flag
 * and pending-push flag are the state shared with the rest of the app, and the intent is stored
 * before either branch reads it.
 */
package led.android.comoapp.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import led.android.AppInfo;
import led.android.GuiGlobals;
import led.android.MainActivity;
import led.app2.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    /**
     * Process push messages; the work is done on the UI thread.
     */
    @Override
    public void onMessageReceived(final RemoteMessage message) {
        // Data-only messages carry no notification part and are dropped here without any
        // processing.
        if (message != null && message.getNotification() != null) {
            GuiGlobals.getMessageHandler().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject notif = new JSONObject();
                    try {
                        AppLogger.getInstance().info("FirebaseMessagingService", "onRecieve push");
                        String body = message.getNotification().getBody();
                        // Every percent sign in the body becomes the sequence "%&37;%", so a body
                        // "50% off" is stored as "50%&37;% off". A null body stays null.
                        String withoutDigit = body != null ? body.replace("%", "%&37;%") : null;

                        notif.put("msg", withoutDigit);
                        notif.put("alert", withoutDigit);
                        notif.put("title", message.getNotification().getTitle());
                        notif.put("applicationState", "active");

                        // The optional pushdata entry is a JSON string and gets the same percent
                        // replacement before parsing. Malformed JSON throws and ends the run in
                        // the catch below, before any intent is stored or notification shown.
                        String strObject = message.getData().get("pushdata");
                        if (strObject != null && !strObject.isEmpty()) {
                            String tmp = strObject.replace("%", "%&37;%");
                            JSONObject obj = new JSONObject(tmp);
                            notif.put("pushdata", obj);
                        }

                        // The intent targets the handler activity's own class with MAIN and
                        // LAUNCHER and carries the whole payload as a string under push.data, so
                        // tapping the notification relaunches that activity with the data.
                        Intent pushIntent = new Intent(GuiGlobals.getMessageHandler(), GuiGlobals.getMessageHandler().getClass());
                        pushIntent.setAction(Intent.ACTION_MAIN);
                        pushIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        pushIntent.putExtra("push.data", notif.toString());

                        MainActivity.setPushIntent(pushIntent);

                        // When the app reports itself started, the stored intent is handled at
                        // once; otherwise the push is marked pending and shown as a notification
                        // instead.
                        if (MainActivity.started) {
                            // trigger action
                            MainActivity.handlePendingPush();

                        } else {

                            if (!MainActivity.pendingPush) {
                                MainActivity.setPendingPush(true);
                            }

                            // From Android 8 a notification is shown only on a channel the app has created.
                            String channelId = "push";
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                ((NotificationManager) GuiGlobals.getMessageHandler().getSystemService(Context.NOTIFICATION_SERVICE))
                                        .createNotificationChannel(new NotificationChannel(channelId, AppInfo.getAppName(), NotificationManager.IMPORTANCE_DEFAULT));
                            }
                            // The notification uses the body as received, without the percent
                            // replacement, and the icon and app name that AppInfo holds from
                            // application start.
                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GuiGlobals.getMessageHandler(), channelId)
                                    .setSmallIcon(AppInfo.getVersionCode())
                                    .setContentTitle(AppInfo.getAppName())
                                    .setContentText(message.getNotification().getBody())
                                    .setDefaults(Notification.DEFAULT_ALL);


                            mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(message.getNotification().getBody()));

                            // Creates a PendingIntent for the Activity (Android 12 and later want its mutability stated)
                            PendingIntent contentIntent =
                                    PendingIntent.getActivity(GuiGlobals.getMessageHandler(), 0, pushIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                            mBuilder.setContentIntent(contentIntent);

                            // Gets an instance of the NotificationManager service
                            NotificationManager mNotifyMgr =
                                    (NotificationManager) GuiGlobals.getMessageHandler().getSystemService(Context.NOTIFICATION_SERVICE);

                            // Builds the notification and issues it.
                            mNotifyMgr.notify(AppInfo.getMaxCount(), mBuilder.build());
                        }
                    } catch (JSONException ex) {

                        // Only JSON errors are caught here; they are printed, and the push is
                        // neither stored nor shown.
                        ex.printStackTrace();
                    }
                }
            });
        }
    }
}
