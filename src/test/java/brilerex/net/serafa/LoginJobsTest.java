/*
 * Covers login, the fingerprint offer, registration and password reset by driving the login screen
 * and the screens it opens. Results are read mostly from a fresh SessionStore, whose "client_id"
 * is empty until a login succeeds, and from the message of the newest dialog. Login is waited on
 * by watching that id. Refusals are checked by comparing each dialog's text in turn. The reset
 * tests read the verification code from what the server prints to standard output.
 */
package brilerex.net.serafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import brilerex.net.serafa.support.FingerprintHelper;
import brilerex.net.serafa.support.SessionStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J1-J4: log in, fingerprint, register, reset a forgotten password. */
public class LoginJobsTest extends AppTestBase {

    /** Clicks the view with that text and returns the message of the dialog it brings up. */
    private static String clickForDialog(Activity activity, String text) {
        // The newest dialog is taken before the click so that a new one can be told apart, even
        // when it repeats the old message.
        Dialog before = ShadowDialog.getLatestDialog();
        click(activity, text);
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return dialogText();
    }

    /** Logs in after earlier dialogs (AppTestBase.login stops at any dialog) and returns the screen. */
    private static LoginActivity loginAgain(String user, String password) {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(screen, R.id.username, user);
        type(screen, R.id.password, password);
        click(screen, "دخول");
        // Login is known to have finished when the session gains a client id, instead of waiting
        // on a dialog.
        waitFor(() -> !session().getString("client_id").isEmpty());
        return screen;
    }

    private static SessionStore session() {
        // A new store is built on each call, so every check reads what is saved at that moment.
        return new SessionStore(RuntimeEnvironment.getApplication());
    }

    @Test
    public void logsInWithPasswordThenWithTheUserNameHidden() {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // login on a given screen returns the session; account 1001 belongs to this user.
        assertEquals("1001", login(screen, "ahmed", "ahmed1234").getString("client_id"));
        next(screen, MainActivity.class);
        assertEquals("صرافة الحداد", session().getString("trade_name"));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The toggle stores "lwpass" as "yes". After logout the client id is cleared, yet the next
        // login screen hides the user name field, shows txtshowun and keeps the name filled in.
        settings.findViewById(R.id.lwptgl).performClick();
        assertEquals("yes", session().getString("lwpass"));
        session().logout();
        assertEquals("", session().getString("client_id"));

        screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.username).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtshowun).getVisibility());
        assertEquals("ahmed", text(screen, R.id.username));
        type(screen, R.id.password, "ahmed1234");
        click(screen, "دخول");
        waitFor(() -> !session().getString("client_id").isEmpty());
        assertEquals("1001", session().getString("client_id"));
        next(screen, MainActivity.class);
    }

    @Test
    public void loginRefusals() {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Empty fields are refused before any request, with the first message.
        assertEquals("يجب كتابة اسم الدخول وكلمة السر", clickForDialog(screen, "دخول"));
        type(screen, R.id.username, "ahmed");
        type(screen, R.id.password, "wrong-pass");
        assertEquals("اسم المستخدم او كلمة المرور غير صحيحة", clickForDialog(screen, "دخول"));
        assertEquals("", session().getString("client_id"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The refusal text is also copied to the clipboard, and the test reads it back from there.
        ClipboardManager clipboard = screen.getSystemService(ClipboardManager.class);
        assertEquals("اسم المستخدم او كلمة المرور غير صحيحة", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void fingerprintIsOfferedAfterPasswordLoginThenLogsIn() {
        // All four conditions are set: a sensor, one enrolled print, a secure lock screen and the
        // permission, so the screen offers fingerprint login.
        Application app = RuntimeEnvironment.getApplication();
        FingerprintManager fingerprints = app.getSystemService(FingerprintManager.class);
        ShadowFingerprintManager sensor = Shadow.extract(fingerprints);
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);

        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(screen, "ahmed", "ahmed1234");
        next(screen, MainActivity.class);
        // The offer is the dialog shown after moving on to MainActivity. Its switch stores
        // "isfinger" as "1".
        Dialog offer = ShadowDialog.getLatestDialog();
        ToggleButton enable = offer.findViewById(R.id.btnswitchfinger);
        enable.performClick();
        assertEquals("1", session().getString("isfinger"));
        session().logout();

        screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Robolectric has no AndroidKeyStore, so the screen's own key step fails: start its helper as the screen does
        new FingerprintHelper(screen, new SessionStore(screen)).startAuth(fingerprints, null);
        // A successful scan on the shadow runs the helper's callback, which logs in without the
        // password; the password field is then hidden.
        sensor.authenticationSucceeds();
        waitFor(() -> !session().getString("client_id").isEmpty());
        assertEquals("1001", session().getString("client_id"));
        assertEquals(View.GONE, screen.findViewById(R.id.password).getVisibility());
        Dialog shown = ShadowDialog.getLatestDialog();
        next(screen, MainActivity.class);
        // After this second login no new dialog appears, so the offer is shown only once.
        assertSame("offered only once", shown, ShadowDialog.getLatestDialog());
    }

    private static RegisterActivity openRegister() {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(screen, "تسجيل حساب جديد");
        RegisterActivity register = next(screen, RegisterActivity.class);
        Spinner cities = register.findViewById(R.id.cityid);
        // The city list holds four entries once loaded, and registration waits for it.
        waitFor(() -> cities.getCount() == 4);
        return register;
    }

    private static void fillRegister(RegisterActivity register, String user) {
        type(register, R.id.fullname, "محمد سعيد علي الصبري");
        type(register, R.id.tradename, "صرافة الصبري");
        type(register, R.id.mobile, "777888999");
        type(register, R.id.mline, "01555666");
        register.findViewById(R.id.bd).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is 0-based, so 4 is May and the field shows "1991-05-07".
        picker.updateDate(1991, 4, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1991-05-07", text(register, R.id.bd));
        type(register, R.id.regn, "05050505");
        type(register, R.id.pregn, "صنعاء");
        type(register, R.id.username, user);
        type(register, R.id.password, "mohd12345");
    }

    @Test
    public void registersAnAgentWhoThenLogsIn() {
        RegisterActivity register = openRegister();
        fillRegister(register, "mohd");
        Spinner cities = register.findViewById(R.id.cityid);
        assertEquals("عدن", cities.getItemAtPosition(2));
        select(cities, 2);
        Spinner places = register.findViewById(R.id.pid);
        // Picking a city loads its places, and the places spinner becomes visible with three
        // entries.
        waitFor(() -> places.getCount() == 3);
        assertEquals(View.VISIBLE, places.getVisibility());
        assertEquals("المنصورة", places.getItemAtPosition(2));
        select(places, 2);
        // The new agent gets account 1004, and the form is cleared after success.
        assertEquals("تم التسجيل بنجاح، رقم حسابك 1004، يمكنك الان تسجيل الدخول", clickForDialog(register, "تسجيل"));
        assertEquals("", text(register, R.id.fullname));

        next(loginAgain("mohd", "mohd12345"), MainActivity.class);
        assertEquals("1004", session().getString("client_id"));
        assertEquals("صرافة الصبري", session().getString("trade_name"));
    }

    @Test
    public void registerValidation() {
        RegisterActivity register = openRegister();
        // Checks run in order: full name, then mobile, then city, then whether the user name is
        // taken. After a refusal the typed fields stay as they are.
        assertEquals("من فضلك اكتب الاسم الرباعي ", clickForDialog(register, "تسجيل"));
        fillRegister(register, "ahmed");
        ((EditText) register.findViewById(R.id.mobile)).setText("");
        assertEquals("من فضلك اكتب رقم الموبايل", clickForDialog(register, "تسجيل"));
        type(register, R.id.mobile, "777888999");
        assertEquals("من فضلك اختر المدينة", clickForDialog(register, "تسجيل"));
        select(register.findViewById(R.id.cityid), 1);
        // "ahmed" already exists, so only the name check remains to fail once every field is
        // valid.
        assertEquals("اسم المستخدم مستخدم من قبل، اختر اسماً اخر", clickForDialog(register, "تسجيل"));
        assertEquals("محمد سعيد علي الصبري", text(register, R.id.fullname));
    }

    private static ResetPassActivity openReset() {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(screen, "نسيت كلمة السر");
        return next(screen, ResetPassActivity.class);
    }

    /** Asks for the code and returns the code the stand-in server sent by "SMS" (printed to its log). */
    private static String askCode(ResetPassActivity reset, String user) throws Exception {
        type(reset, R.id.username, user);
        // Standard output is swapped for a UTF-8 buffer to catch the printed code, and put back in
        // finally even if the assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true, "UTF-8"));
        try {
            assertEquals("تم ارسال رمز التحقق الى رقم جوالك المنتهي بـ 567\n اكتب الرمز في الحقل المخصص لذالك ",
                    clickForDialog(reset, "التالي"));
        } finally {
            System.setOut(out);
        }
        // The code is the six digits that follow the printed phrase; the test fails if none is
        // found.
        Matcher code = Pattern.compile("كلمة المرور (\\d{6})").matcher(log.toString("UTF-8"));
        assertTrue(code.find());
        return code.group(1);
    }

    @Test
    public void resetsAForgottenPasswordThenLogsInWithIt() throws Exception {
        ResetPassActivity reset = openReset();
        String code = askCode(reset, "ahmed");
        type(reset, R.id.numcode, code);
        click(reset, "تأكيد الرمز");
        // The new password section appears only after the code is accepted.
        waitFor(() -> reset.findViewById(R.id.linpass).isShown());
        type(reset, R.id.pass, "newpass99");
        type(reset, R.id.currpass, "newpass99");
        assertEquals("تم تغيير كلمة المرور بنجاح", clickForDialog(reset, "تغيير كلمة السر"));

        // Logging in with the new password shows the change was saved on the server.
        loginAgain("ahmed", "newpass99");
        assertEquals("1001", session().getString("client_id"));
    }

    @Test
    public void resetRefusals() throws Exception {
        ResetPassActivity reset = openReset();
        assertEquals("يجب كتابة اسم الدخول او رقم الموبايل", clickForDialog(reset, "التالي"));
        type(reset, R.id.username, "nobody");
        assertEquals("لا يوجد حساب بهذا الاسم او الرقم", clickForDialog(reset, "التالي"));
        String code = askCode(reset, "ahmed");
        // A five-digit code is refused with one message. A wrong six-digit code gets a different
        // message from the server.
        type(reset, R.id.numcode, "12345");
        assertEquals("الرمز غير صحيح", clickForDialog(reset, "تأكيد الرمز"));
        // Picks a six-digit code that is sure to differ from the real one: "000001" when the real
        // code is "000000".
        type(reset, R.id.numcode, code.equals("000000") ? "000001" : "000000");
        assertEquals("رمز التحقق غير صحيح", clickForDialog(reset, "تأكيد الرمز"));
    }
}
