/*
 * Receives fingerprint results for LoginActivity. On a match it fills the username and password
 * fields with the "un" and "up" entries from SessionStore, decrypted by decodeValue, then calls
 * login(null). A failed match or an error only shows a toast.
 */
package brilerex.net.serafa.support;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.Toast;

import brilerex.net.serafa.LoginActivity;

public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {
    private final LoginActivity activity;
    private final SessionStore prefs;

    public FingerprintHelper(LoginActivity activity, SessionStore prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        // The CancellationSignal is made here and not kept, so this class cannot cancel the scan
        // once started.
        manager.authenticate(cryptoObject, new CancellationSignal(), 0, this, null);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // decodeValue gives "" for a missing or undecryptable entry, so login can run with empty
        // fields.
        activity.usernameInput.setText(AppUtils.decodeValue(prefs.getString("un"), activity));
        activity.passwordInput.setText(AppUtils.decodeValue(prefs.getString("up"), activity));
        activity.login(null);
    }

    @Override
    public void onAuthenticationFailed() {
        // An unrecognised finger does not end the scan, so the user can try again.
        Toast.makeText(activity, "البصمة غير مطابقة، حاول مرة اخرى", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // An error ends the scan; the system's own message is added to the toast.
        Toast.makeText(activity, "خطأ في البصمة: " + errString, Toast.LENGTH_SHORT).show();
    }
}
