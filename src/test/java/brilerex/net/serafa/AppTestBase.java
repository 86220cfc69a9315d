package brilerex.net.serafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.SessionStore;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import serafa.stub.StubServer;

/** Starts the stand-in server for each test and points the app at it; helpers to drive the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;

    /** Records the print jobs the app asks for (Robolectric has no print service). */
    @Implements(PrintManager.class)
    public static class PrintRecorder {
        static String lastJob;
        static PrintAttributes lastAttributes;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            lastJob = name;
            lastAttributes = attributes;
            return null;
        }
    }

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        AppUtils.baseUrl = "http://127.0.0.1:" + server.port() + "/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds: ApiTask answers come back from a worker thread. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until every ApiTask has answered and its answer has been handled (quiet for three rounds). */
    protected static void waitForAnswers() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        waitFor(() -> (quiet[0] = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? quiet[0] + 1 : 0) >= 3);
    }

    /** Chooses a tab of the home screen once the shown tab has its answers, as a person would. */
    protected static void openTab(MainActivity home, int itemId) {
        waitForAnswers();
        ((BottomNavigationView) home.findViewById(R.id.navigation)).setSelectedItemId(itemId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses a spinner item once (Robolectric's setSelection(int) reports it twice) and waits for its answers. */
    protected static void select(Spinner spinner, int position) {
        spinner.setSelection(position, false);
        waitForAnswers();
    }

    /** Logs in through LoginActivity, as the launcher does. */
    protected static SessionStore login(String user, String password) {
        return login(Robolectric.buildActivity(LoginActivity.class).setup().get(), user, password);
    }

    protected static SessionStore login(LoginActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        click(activity, "دخول");
        final SessionStore session = new SessionStore(activity);
        waitFor(() -> !session.getString("client_id").isEmpty() || ShadowDialog.getLatestDialog() != null);
        return session;
    }

    /** The message of the dialog shown last (AppUtils.showMessage), or null. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Types into a field the user can see. */
    protected static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        assertTrue("field not shown: " + activity.getResources().getResourceEntryName(id), field.isShown());
        field.setText(text);
    }

    /** Builds the screen that the given one started last, after checking its class. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The first view in the tree whose text is the given text. */
    protected static TextView findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static void click(Activity activity, String text) {
        TextView view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) fail("no view with text " + text);
        view.performClick();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses the positive button of the dialog shown last. */
    protected static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the refresh action AppUtils.setPageTitle put in the action bar. */
    protected static void refresh(Activity activity) {
        ((AppCompatActivity) activity).getSupportActionBar().getCustomView().performClick();
    }

    /** Whether a text view of the screen, or of the tree, contains the text. */
    protected static boolean has(Activity activity, String part) {
        return has(activity.getWindow().getDecorView(), part);
    }

    protected static boolean has(View view, String part) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (has(((ViewGroup) view).getChildAt(i), part)) return true;
        return false;
    }

    /** The page the server answers at the url. */
    protected static String page(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A one-row list as the app's JSON parser gives it. */
    protected static ArrayList<LinkedHashMap<String, Object>> rows(String... keysAndValues) {
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) row.put(keysAndValues[i], keysAndValues[i + 1]);
        ArrayList<LinkedHashMap<String, Object>> rows = new ArrayList<>();
        rows.add(row);
        return rows;
    }
}
