/*
 * Signs a client in by posting credentials as a "checklogin" request through ApiTask. On success
 * it stores the session and moves to MainActivity. onCreate must run initViews first, because
 * initViews creates prefs and binds the views that startFingerprintLogin and the response handler
 * use. When the stored "isfinger" flag is "1", startFingerprintLogin checks the device, generates
 * an auth-bound AES key in the Android keystore, initializes a cipher with it and hands a
 * CryptoObject to FingerprintHelper. A remembered username, kept encrypted through Crypter, can
 * prefill a hidden username field.
 */
package brilerex.net.serafa;

import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.Crypter;
import brilerex.net.serafa.support.FingerprintHelper;
import brilerex.net.serafa.support.ResponseListener;
import brilerex.net.serafa.support.SessionStore;

import android.Manifest;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.LinkedHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements ResponseListener {

    public EditText usernameInput, passwordInput;
    public ImageView fingerprintIcon;
    /**
     * Created in initViews; holds the login flags, the encoded credentials and the encrypted
     * remembered username.
     */
    private SessionStore prefs;
    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;
    /**
     * Set by createKey and initCipher in that order; initCipher loads the key that createKey
     * generated under the same alias.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    private TextView showUsernameText;
    private Crypter crypter;


    /**
     * Rejects an empty, "0" or non-numeric client_id without any message or navigation. Otherwise
     * it saves the session, passes the typed username and password as extras to MainActivity, and
     * stores encoded copies under "un" and "up". It then finishes this activity so back does not
     * return here.
     */
    private void saveLogin(final String client_id, final String client_name, final String trade_name, final String token) {
        if (client_id.equals("") || client_id.equals("0")) return;
        if (!AppUtils.isNumeric(client_id)) return;

        Toast.makeText(LoginActivity.this, "تم الدخول", Toast.LENGTH_SHORT).show();

        SessionStore session = new SessionStore(LoginActivity.this);
        session.saveSession(client_id, client_name, trade_name, token);

        Intent gotomain = new Intent();
        gotomain.setClass(LoginActivity.this, MainActivity.class);
        gotomain.putExtra("un", usernameInput.getText().toString());
        gotomain.putExtra("up", passwordInput.getText().toString());

        String un = usernameInput.getText().toString();
        String up = passwordInput.getText().toString();

        un = AppUtils.encodeValue(un, LoginActivity.this);
        up = AppUtils.encodeValue(up, LoginActivity.this);

        prefs.put("un", un);
        prefs.put("up", up);

        startActivity(gotomain);
        LoginActivity.this.finish();
    }

    /**
     * When "lwpass" is "yes", the username field is hidden and filled with the decrypted
     * remembered name, so login still reads a username from it; showUsernameField undoes this.
     */
    private void initViews() {
        prefs = new SessionStore(this);
        crypter = new Crypter();

        usernameInput = (EditText) findViewById(R.id.username);
        passwordInput = (EditText) findViewById(R.id.password);
        showUsernameText = (TextView) findViewById(R.id.txtshowun);
        fingerprintIcon = (ImageView) findViewById(R.id.imgprint);

        fingerprintIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFingerprintDialog();
            }
        });

        if (prefs.getString("lwpass").equals("yes")) {
            showUsernameText.setVisibility(View.VISIBLE);
            usernameInput.setVisibility(View.GONE);
            usernameInput.setText(crypter.decrypt(prefs.getString("client_username")));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        AppUtils.setPageTitle(this, "الدخول");

        SessionStore session = new SessionStore(this);
        initViews();

        // Fingerprint login starts on its own only when the stored flag is "1"; it runs after
        // initViews because it reads prefs and fingerprintIcon.
        if (session.getString("isfinger").equals("1")) {
            startFingerprintLogin();
        }
    }

    /**
     * Generates an AES key under the alias "testkey" in the Android keystore, using CBC with PKCS7
     * padding. The key requires user authentication, so a cipher built on it can be used only
     * through the fingerprint flow. Each call generates a key again under the same alias, and
     * checked keystore errors are logged and rethrown as KeyCreationException.
     */
    private void createKey() throws KeyCreationException {
        try {

            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyStore.load(null);
            keyGenerator.init(new KeyGenParameterSpec.Builder(
                    "testkey", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();

        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            exc.printStackTrace();
            throw new KeyCreationException(exc);
        }
    }

    public void startFingerprintLogin() {
        // FingerprintManager exists only from API 23; older devices return without any message.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        keyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) this.getSystemService(Context.FINGERPRINT_SERVICE);

        // Checks run in order and stop at the first failure with a toast: hardware, permission,
        // enrolled fingerprints, then a secure lock screen.
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            Toast.makeText(this, "الجهاز لا يدعم البصمة",
                    Toast.LENGTH_SHORT).show();
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "من فضلك امنح التطبيق صلاحية استخدام البصمة",
                    Toast.LENGTH_SHORT).show();
        } else if (!fingerprintManager.hasEnrolledFingerprints()) {
            Toast.makeText(this, "لا يوجد اعدادات للبصمة في الجهاز! الرجاء تسجيل البصمة في الجهاز وضبط الاعدادات",
                    Toast.LENGTH_SHORT).show();
        } else if (!keyguardManager.isKeyguardSecure()) {
            Toast.makeText(this, "من فضلك، قم باتاحة قفل الشاشة الامن للجهاز من الاعدادات",
                    Toast.LENGTH_SHORT).show();
        } else {
            // A key-creation failure is only logged, and initCipher is still attempted. Any
            // exception from initCipher or the helper is caught and ignored, so authentication
            // simply does not start.
            try {
                createKey();

            } catch (KeyCreationException e) {
                e.printStackTrace();
            }
            try {
                if (initCipher()) {
                    // The icon lets the user reopen the fingerprint dialog; it appears only when
                    // fingerprint login is enabled.
                    if (prefs.getString("isfinger").equals("1"))
                        fingerprintIcon.setVisibility(View.VISIBLE);
                    cryptoObject = new FingerprintManager.CryptoObject(cipher);

                    // FingerprintHelper receives prefs along with the cipher-backed CryptoObject
                    // and handles the authentication result.
                    FingerprintHelper helper = new FingerprintHelper(this, prefs);
                    helper.startAuth(fingerprintManager, cryptoObject);
                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onResponse(String response, String action, String... args) {
        // Declared outside the try so the clipboard step below can use it. That step is reached
        // only by a failed "checklogin", because every other path returns first.
        String resultDesc;
        try {
            JSONObject jo = new JSONObject(response);
            String resultCode = jo.getString("resultCode");
            resultDesc = jo.getString("resultDesc");
            // For example, resultCode "0" with action "checklogin" saves the login. With
            // resultCode "5" and the same action, resultDesc is shown in a dialog and then falls
            // through to the clipboard copy.
            if (resultCode.equals("0")) {
                if (action.equals("checklogin")) {
                    String client_id = jo.getString("client_id");
                    String client_name = jo.getString("client_name");
                    String trade_name = jo.getString("trade_name");
                    String token = jo.getString("token");

                    saveLogin(client_id, client_name, trade_name, token);
                    String un = usernameInput.getText().toString();
                    // Runs whatever saveLogin decided; the encrypted name stored under
                    // "client_username" is what initViews decrypts on the next start.
                    String lwun = crypter.encrypt(un);
                    prefs.put("client_username", lwun);
                }
                return;
            } else {
                if (action.equals("checklogin")) {

                    AppUtils.showMessage(LoginActivity.this, "التحقق من الدخول", resultDesc);

                } else {
                    Toast.makeText(LoginActivity.this, "" + resultDesc, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        } catch (Exception ex) {
            Toast.makeText(LoginActivity.this, "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
            return;
        }

        // A failed login also copies the server's message to the clipboard
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(resultDesc, resultDesc);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(LoginActivity.this, "تم النسخ", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
        }
    }

    /**
     * Shows a dialog that neither back nor an outside touch can close. Only its cancel button
     * dismisses it, and that button also shows both fields and clears them so credentials can be
     * typed instead.
     */
    public void showFingerprintDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.finger_layout);

        Button cancelBtn = (Button) dialog.findViewById(R.id.btncancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                passwordInput.setVisibility(View.VISIBLE);
                usernameInput.setVisibility(View.VISIBLE);
                passwordInput.setText("");
                usernameInput.setText("");
            }
        });

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Builds an AES/CBC/PKCS7 cipher matching the parameters of createKey and initializes it for
     * encryption with the "testkey" key. It returns true or throws, wrapping each checked failure
     * in a RuntimeException that startFingerprintLogin catches.
     */
    public boolean initCipher() {
        try {
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("testkey",
                    null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Opens registration without finishing this activity, so back returns here; the next two
     * methods do the same for password reset and WakeelsActivity.
     */
    public void gotoregister(View view) {
        Intent gotoreg = new Intent();
        gotoreg.setClass(this, RegisterActivity.class);
        startActivity(gotoreg);
    }

    public void gotoresetpass(View view) {
        Intent gotoresetpass = new Intent();
        gotoresetpass.setClass(this, ResetPassActivity.class);
        startActivity(gotoresetpass);
    }

    public void gotowakeels(View view) {
        Intent gotowa = new Intent();
        gotowa.setClass(this, WakeelsActivity.class);
        startActivity(gotowa);
    }

    /**
     * A call with a null view hides both fields, and a call with a view shows them. An empty
     * username or password shows a message, and no request is sent.
     */
    public void login(View view) {
        if (view == null) {
            usernameInput.setVisibility(View.GONE);
            passwordInput.setVisibility(View.GONE);
        } else {
            usernameInput.setVisibility(View.VISIBLE);
            passwordInput.setVisibility(View.VISIBLE);
        }
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        if (username.equals("") || password.equals("")) {
            AppUtils.showMessage(LoginActivity.this, "التحقق من الدخول", "يجب كتابة اسم الدخول وكلمة السر");
            return;
        }

        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("user", username);
        params.put("password", password);
        params.put("isblackaction1", "1");

        // The response returns to onResponse tagged with action "checklogin".
        String[] chkRequest = AppUtils.buildRequest("checklogin", "POST");
        ApiTask task = new ApiTask(LoginActivity.this, params, null, null, "checklogin");
        task.listener = LoginActivity.this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chkRequest);
    }

    /**
     * The clicked view's tag becomes the "type" extra that InfoActivity switches on; for example,
     * a tag of "terms" opens the terms page. The view must carry a tag.
     */
    public void menu(View view) {
        String type = view.getTag().toString();
        Intent gotomaininfo = new Intent();
        gotomaininfo.setClass(this, InfoActivity.class);
        gotomaininfo.putExtra("type", type);
        startActivity(gotomaininfo);
    }

    /**
     * Opens the address from AppUtils.privacyUrl in whatever app handles ACTION_VIEW.
     */
    public void privacypolicy(View view) {
        Uri uri = Uri.parse(AppUtils.privacyUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Reverses the remembered-username mode set by initViews: clears the prefilled name and shows
     * the field again.
     */
    public void showUsernameField(View view) {
        usernameInput.setText("");
        usernameInput.setVisibility(View.VISIBLE);
        showUsernameText.setVisibility(View.GONE);
    }

    /**
     * Wraps the checked keystore exceptions of createKey in a single checked type.
     */
    private class KeyCreationException extends Exception {
        public KeyCreationException(Exception e) {
            super(e);
        }
    }
}
