/*
 * When the Firebase instance token is refreshed, it is saved to the session store and posted to
 * the server to register the device. Any exception is swallowed, so a failure leaves no trace.
 */
package brilerex.net.serafa;

import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.SessionStore;

import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.LinkedHashMap;

public class FirebaseIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        try {
            SessionStore pref = new SessionStore(this);
            pref.saveDeviceToken(refreshedToken);
            sendTokenToServer(refreshedToken);
        } catch (Exception e) {
        }
    }

    private void sendTokenToServer(String tok) {
        String[] res;

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("device_token", tok);

        res = AppUtils.buildRequest("registerdeviceandroid", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "registerdeviceandroid");
        // No listener is assigned to this task, and SERIAL_EXECUTOR runs it only after earlier
        // serial tasks finish.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, res);
    }

}
