package brilerex.net.serafa.Services;

import brilerex.net.serafa.support.SessionStore;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OnClearFromRecentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    // the app was removed from the recent screens: end the login session as logout does, without opening a screen
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        SessionStore session = new SessionStore(this);
        session.put("client_id", "");
        session.put("client_name", "");
        session.put("trade_name", "");
        session.put("token", "");
        stopSelf();
    }
}
