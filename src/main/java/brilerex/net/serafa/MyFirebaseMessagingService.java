/*
 * Receives Firebase Cloud Messaging events. A new token starts FirebaseIDService with the
 * instance-ID action. Each incoming message sets the "isservernote" session flag and is shown as a
 * notification built from its "title" and "message" data fields. Any error in that handling is
 * swallowed.
 */
package brilerex.net.serafa;

import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.SessionStore;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        startService(new Intent(this, FirebaseIDService.class).setAction("com.google.firebase.INSTANCE_ID_EVENT"));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            String notificationId = AppUtils.randomString(4);
            SessionStore prefs = new SessionStore(this);
            prefs.put("isservernote", "1");
            AppUtils.showNotification(this, notificationId,
                    remoteMessage.getData().get("title"),
                    remoteMessage.getData().get("message"),
                    "", "notes");
        } catch (Exception ignored) {
        }
    }
}
