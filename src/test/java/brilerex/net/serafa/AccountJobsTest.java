/*
 * Drives the account, settings, logout, push and store screens against the stub server that
 * AppTestBase starts for each test. Each test first logs in as agent 1001 and then reaches its
 * screen through the More tab, using more, choose and open. The app's replies are checked through
 * the latest dialog, toasts, SessionStore keys and the texts on screen. Because server answers
 * come back on worker threads, checks that depend on them run inside waitFor.
 */
package brilerex.net.serafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import brilerex.net.serafa.Services.OnClearFromRecentService;
import brilerex.net.serafa.store.CategoryActivity;
import brilerex.net.serafa.store.MyPaidProductsActivity;
import brilerex.net.serafa.store.MyProductsActivity;
import brilerex.net.serafa.support.Crypter;
import brilerex.net.serafa.support.SessionStore;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import serafa.stub.StubServer;

/** J24 account, J25 settings, J26 log out, J27 push notifications and device token, J28 store screens. */
public class AccountJobsTest extends AppTestBase {

    @Test
    public void accountDetailsNameAndPassword() {
        // The login helper returns once client_id is stored or a dialog appears.
        login("ahmed", "ahmed1234");
        AccountActivity account = open(more("بيانات الحساب"));
        // Account details arrive from the server, so the check waits for them.
        waitFor(() -> has(account, "رقم الحساب: 1001"));
        assertTrue(has(account, "اسم الوكيل: احمد محمد علي الحداد"));
        assertEquals("ahmed", text(account, R.id.username));
        type(account, R.id.username, "ahmed.h");
        click(account, "تحديث اسم الدخول");
        waitFor(() -> "تم تغيير اسم المستخدم بنجاح".equals(dialogText()));
        passwords(account, "ahmed1234", "newpass99", "newpass99");
        waitFor(() -> "تم تغيير كلمة المرور بنجاح".equals(dialogText()));
        // The session is cleared, but the settings keys stay.
        new SessionStore(account).logout();
        // The login helper stops waiting at any latest dialog. Without this reset, the success
        // dialog already shown would end its wait before the new login is answered.
        ShadowDialog.reset();
        // Logging in with the new name and password gives client 1001 again, which shows the
        // server kept both changes.
        assertEquals("1001", login("ahmed.h", "newpass99").getString("client_id"));
    }

    @Test
    public void accountRefusals() {
        SessionStore session = login("ahmed", "ahmed1234");
        AccountActivity account = open(more("بيانات الحساب"));
        waitFor(() -> text(account, R.id.username).equals("ahmed"));
        // An empty current password is refused on the device, so the dialog is already there
        // without waiting.
        passwords(account, "", "newpass99", "newpass99");
        assertEquals("يجب كتابة كلمة السر الحالية", dialogText());
        // A confirmation that does not match is also refused before any request.
        passwords(account, "ahmed1234", "newpass99", "newpass98");
        assertEquals("كلمة السر الجديدة غير متطابقة", dialogText());
        // A wrong current password is rejected by the server, so this check waits.
        passwords(account, "wrong1234", "newpass99", "newpass99");
        waitFor(() -> "كلمة المرور الحالية غير صحيحة".equals(dialogText()));
        // salem is a name another agent already holds.
        type(account, R.id.username, "salem");
        click(account, "تحديث اسم الدخول");
        waitFor(() -> "اسم المستخدم مستخدم من قبل".equals(dialogText()));
        // the refused name and password are not stored for the fingerprint login
        assertEquals("ahmed ahmed1234", new Crypter().decrypt(session.getString("un")) + " " + new Crypter().decrypt(session.getString("up")));
        session.logout();
        ShadowDialog.reset();
        // The old credentials still work after all the refusals.
        assertEquals("1001", login("ahmed", "ahmed1234").getString("client_id"));
    }

    @Test
    public void settingsAndPassCode() {
        SessionStore session = login("ahmed", "ahmed1234");
        SettingsActivity settings = open(more("الاعدادات"));
        // lwptgl controls login without the user name, and finger controls fingerprint login.
        ToggleButton noName = settings.findViewById(R.id.lwptgl), finger = settings.findViewById(R.id.finger);
        assertFalse(noName.isChecked());
        noName.performClick();
        finger.performClick();
        // Each toggle writes its setting straight into the session preferences.
        assertEquals("yes", session.getString("lwpass"));
        assertEquals("1", session.getString("isfinger"));
        // A second click turns fingerprint login off again ("0").
        finger.performClick();
        assertEquals("0", session.getString("isfinger"));
        // A fresh settings screen reads the saved lwpass back into its toggle.
        assertTrue(((ToggleButton) open(new Intent(settings, SettingsActivity.class)).findViewById(R.id.lwptgl)).isChecked());

        click(settings, "تغيير رمز الدخول");
        // The change-code screen is the activity that the button started.
        ChangePassCodeActivity code = open(shadowOf(settings).getNextStartedActivity());
        // A code must have 4 to 6 digits, so "12" is refused.
        assertEquals("رمز المرور الجديد يجب ان يكون من 4 الى 6 ارقام", saveCode(code, "", "12", "12"));
        assertEquals("تأكيد رمز المرور غير مطابق", saveCode(code, "", "1234", "1235"));
        assertEquals("تم حفظ رمز المرور", saveCode(code, "", "1234", "1234"));
        // A second screen is opened because the current-code field only shows once a code is
        // saved.
        code = open(new Intent(settings, ChangePassCodeActivity.class));
        assertEquals(View.VISIBLE, code.findViewById(R.id.currcode).getVisibility());
        assertEquals("رمز المرور الحالي غير صحيح", saveCode(code, "0000", "5678", "5678"));
        assertEquals("تم حفظ رمز المرور", saveCode(code, "1234", "5678", "5678"));
        // The passcode is stored encrypted.
        assertEquals("5678", new Crypter().decrypt(session.getString("passcode")));

        // login without the user name: only the password is typed
        session.logout();
        // logout keeps lwpass as "yes", so the new login screen hides the user name field and
        // offers only the password.
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, loginScreen.findViewById(R.id.username).getVisibility());
        assertEquals(View.VISIBLE, loginScreen.findViewById(R.id.txtshowun).getVisibility());
        type(loginScreen, R.id.password, "ahmed1234");
        click(loginScreen, "دخول");
        // The password alone logs agent 1001 back in.
        waitFor(() -> session.getString("client_id").equals("1001"));
    }

    @Test
    public void logoutAndRemovedFromRecents() {
        SessionStore session = login("ahmed", "ahmed1234");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Creating the home screen starts OnClearFromRecentService.
        assertEquals(OnClearFromRecentService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
        choose(home, "خروج");
        // logout removed the keys, and getString reports absent keys as "".
        assertEquals("", session.getString("client_id"));
        assertEquals("", session.getString("token"));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK means no earlier screen is left behind the login.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        login("ahmed", "ahmed1234");
        // Calling onTaskRemoved is how the app reacts to being swiped from the recent tasks, and
        // it ends the session.
        Robolectric.buildService(OnClearFromRecentService.class).create().get().onTaskRemoved(null);
        assertEquals("", session.getString("client_id"));
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // With no session, AccountActivity finishes at once and sends the user to LoginActivity.
        assertTrue(account.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushNotificationAndDeviceToken() throws Exception {
        SessionStore session = login("ahmed", "ahmed1234");
        Application app = RuntimeEnvironment.getApplication();
        MyFirebaseMessagingService messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A data message carrying a title and a message is delivered to the service.
        messaging.onMessageReceived(
                new RemoteMessage.Builder("000000000000@gcm.googleapis.com")
                        .addData("title", "تعميم").addData("message", "تم تحديث اسعار الصرف اليوم").build());
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Exactly one notification is posted for the message.
        assertEquals(1, shown.size());
        assertEquals("تعميم", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("تم تحديث اسعار الصرف اليوم", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is the one that tapping the notification would send.
        Intent tapped = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        Intent notes = shadowOf(home).getNextStartedActivity();
        // The home screen forwards the tapped intent to the notes list with section "3".
        assertEquals("3", notes.getStringExtra("section"));
        GallaryActivity list = open(notes);
        waitFor(() -> has(list, "العنوان: تعميم"));
        // Viewing the notes sets isservernote to "0".
        assertEquals("0", session.getString("isservernote"));

        // FirebaseInstanceId has no token here without Play services: put one in its store as it would keep one
        new File(app.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        // commit writes the entry to disk before Firebase reads the store.
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|000000000000|*",
                "{\"token\":\"dev-token-1\",\"appVersion\":\"1\",\"timestamp\":" + System.currentTimeMillis() + "}").commit();
        // Firebase is initialised only when no app exists yet, because initializing the default
        // app twice throws.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app);
        // Started services are cleared so the next one read is the one that onNewToken starts.
        shadowOf(app).clearStartedServices();
        messaging.onNewToken("dev-token-1");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FirebaseIDService.class.getName(), started.getComponent().getClassName());
        // Runs the service's start command, which stores the token and sends it to the server.
        Robolectric.buildService(FirebaseIDService.class, started).create().startCommand(0, 1);
        assertEquals("dev-token-1", session.getString("device_token"));
        // The server records device tokens as agent:token, so this waits until 1001's token
        // arrives.
        waitFor(() -> devices().contains("1001:dev-token-1"));
    }

    @Test
    public void storeScreens() {
        login("ahmed", "ahmed1234");
        // The category screen is built directly from an intent carrying its title extra.
        CategoryActivity categories = Robolectric.buildActivity(CategoryActivity.class,
                new Intent().putExtra("title", "المتجر")).setup().get();
        waitFor(() -> has(categories, "اجهزة") && has(categories, "اكسسوارات"));
        MyProductsActivity mine = open(more("متجري"));
        // Each product row joins its name, price and category with new lines.
        waitFor(() -> has(mine, "جوال سامسونج A14\nالسعر: 95000\nالقسم: اجهزة"));
        assertTrue(has(mine, "شاحن سريع\nالسعر: 4500\nالقسم: اكسسوارات"));
        // My products lists only this agent's items, so another agent's router is absent.
        assertFalse(has(mine, "راوتر واي فاي"));
        MyPaidProductsActivity sales = open(more("مبيعاتي"));
        // The sales list shows the buyer and the date of each sale.
        waitFor(() -> has(sales, "شاحن سريع\nالسعر: 4500\nالمشتري: مؤسسة العمري\nالتاريخ: 2024-05-02 12:30:00"));
        MyPaidProductsActivity bought = open(more("مشترياتي"));
        waitFor(() -> has(bought, "راوتر واي فاي\nالسعر: 22000\nالبائع: مركز باوزير للتحويلات\nالتاريخ: 2024-05-01 10:00:00"));
        // The purchases list does not include this agent's own sales.
        assertFalse(has(bought, "شاحن سريع"));
    }

    /** The screen that the More tab's item opens. */
    private static Intent more(String item) {
        // A fresh home screen is built on each call, so its started-activity queue holds only this
        // choice.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        choose(home, item);
        Intent next = shadowOf(home).getNextStartedActivity();
        // The item text is the failure message, which names the menu entry that started nothing.
        assertNotNull(item, next);
        return next;
    }

    private static void choose(MainActivity home, String item) {
        // openTab waits for pending answers, so the menu list is filled before it is searched.
        openTab(home, R.id.navigation_more);
        ListView menu = home.findViewById(R.id.listview);
        for (int i = 0; i < menu.getCount(); i++) {
            // Clicks every entry whose text matches, not only the first one.
            if (menu.getItemAtPosition(i).toString().equals(item)) menu.performItemClick(null, i, i);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends android.app.Activity> T open(Intent intent) {
        try {
            // The screen class is taken from the intent's component, and the cast to T is
            // unchecked.
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * type fails if a field is hidden, so all three password fields must be visible.
     */
    private static void passwords(AccountActivity account, String current, String next, String confirm) {
        type(account, R.id.currpass, current);
        type(account, R.id.newpass, next);
        type(account, R.id.cnewpass, confirm);
        click(account, "تغيير كلمة السر");
    }

    private static String saveCode(ChangePassCodeActivity screen, String current, String code, String confirm) {
        // Without a saved code the current-code field is hidden, and type would fail on it.
        if (!current.isEmpty()) type(screen, R.id.currcode, current); // shown only once a code is set
        type(screen, R.id.newcode, code);
        type(screen, R.id.cnewcode, confirm);
        click(screen, "حفظ");
        // Returns the text of the latest dialog, which is the answer to this save.
        return dialogText();
    }

    /** The device tokens the stand-in server holds ("agent:token"). */
    private List<?> devices() {
        try {
            // Reads StubServer's private field st and its devices list by reflection.
            Field state = StubServer.class.getDeclaredField("st");
            state.setAccessible(true);
            Object st = state.get(server);
            Field devices = st.getClass().getDeclaredField("devices");
            devices.setAccessible(true);
            // The copy is made while holding st's monitor, so later server changes do not alter
            // the returned list.
            synchronized (st) {
                return new java.util.ArrayList<>((List<?>) devices.get(st));
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
