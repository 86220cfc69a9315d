/*
 * Keeps the logged-in agent's session, the device token and a comma-separated list of currency ids
 * in one private SharedPreferences file, and absent keys read as an empty string. isLoggedIn and
 * logout also send the user to LoginActivity.
 */
package brilerex.net.serafa.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import brilerex.net.serafa.LoginActivity;

public class SessionStore {
    private final Context context;
    private final SharedPreferences prefs;

    public SessionStore(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(AppUtils.dbPrefix + "session", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean isLoggedIn() {
        // An empty client_id means there is no session, because getString turns a missing key into
        // "".
        if (!getString("client_id").isEmpty()) return true;
        Intent intent = new Intent(context, LoginActivity.class);
        // When called from an Activity, the login screen replaces it. Other contexts need
        // FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (context instanceof Activity) {
            context.startActivity(intent);
            ((Activity) context).finish();
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return false;
    }

    public void saveSession(String client_id, String client_name, String trade_name, String token) {
        prefs.edit().putString("client_id", client_id).putString("client_name", client_name)
                .putString("trade_name", trade_name).putString("token", token).apply();
    }

    public void saveDeviceToken(String token) {
        put("device_token", token);
    }

    // Settings (lwpass, isfinger, un/up, passcode...) stay, so the fingerprint login still works
    public void logout() {
        // Only the four session keys are removed. CLEAR_TASK then drops every screen behind the
        // login.
        prefs.edit().remove("client_id").remove("client_name").remove("trade_name").remove("token").apply();
        context.startActivity(new Intent(context, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    public List<String> getCurrencyIds() {
        String ids = getString("mybank_curids");
        // The ArrayList copy makes the fixed-size Arrays.asList view changeable for the add and
        // remove methods below.
        return ids.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(ids.split(",")));
    }

    public void addCurrencyId(String id) {
        List<String> ids = getCurrencyIds();
        // An id that is already in the list is not stored a second time.
        if (!ids.contains(id)) ids.add(id);
        put("mybank_curids", TextUtils.join(",", ids));
    }

    public void removeCurrencyId(String id) {
        List<String> ids = getCurrencyIds();
        // id is a String, so this removes the first equal element rather than an index. A missing
        // id leaves the stored list unchanged.
        ids.remove(id);
        put("mybank_curids", TextUtils.join(",", ids));
    }
}
