/*
 * Covers the help, privacy, update and developer pages, the agents listed for a chosen city, and
 * the map locations saved in the local database. A forged session token is also refused. rows
 * reads a screen's lindetail list, cachedLocations reads the saved locations for a client, and
 * openMenu opens an InfoActivity from the More tab.
 */
package brilerex.net.serafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.LocalDatabase;
import brilerex.net.serafa.support.SessionStore;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.concurrent.ThreadPoolExecutor;

/** J5-J7: info pages, agents of a city, agents on the map; the server refusing a tampered session. */
public class AgentsJobsTest extends AppTestBase {

    /** The texts of the rows the screen added to its lindetail list. */
    private static String rows(Activity activity) {
        // Every child is cast to TextView, and each text is followed by '|', so a single row reads
        // "text|".
        LinearLayout list = activity.findViewById(R.id.lindetail);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) out.append(((TextView) list.getChildAt(i)).getText()).append('|');
        return out.toString();
    }

    @Test
    public void infoPageUpdateDeveloperAndPrivacyLink() throws Exception {
        // Runs before any login; help and privacy are reached from the login screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, "التعليمات");
        InfoActivity info = next(login, InfoActivity.class);
        // The help text comes from the server, so the test waits for the first row.
        waitFor(() -> ((LinearLayout) info.findViewById(R.id.lindetail)).getChildCount() > 0);
        assertEquals("صرافة: تطبيق وكلاء التحويلات والسداد.\nالاصدار التجريبي.|", rows(info));
        assertEquals("التعليمات", info.getSupportActionBar().getTitle());
        click(login, "سياسة الخصوصية");
        Intent privacy = shadowOf(login).getNextStartedActivity();
        // The privacy link opens as a VIEW intent, and page fetches that URL from the stub server.
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(page(privacy.getDataString()).contains("<title>سياسة الخصوصية</title>"));

        // Logs in on the same login screen, which then starts the home screen.
        login(login, "ahmed", "ahmed1234");
        MainActivity home = next(login, MainActivity.class);
        openTab(home, R.id.navigation_more);
        ListView menu = home.findViewById(R.id.listview);
        InfoActivity update = openMenu(home, menu, "تحديث التطبيق");
        TextView updateText = update.findViewById(R.id.txtupdate);
        assertTrue(updateText.isShown());
        // The update text ends with the app version.
        assertTrue(updateText.getText().toString().endsWith("اصدار التطبيق  1.0"));
        updateText.performClick();
        // Tapping the update text opens the store page for the app's package.
        assertEquals("market://details?id=brilerex.net.serafa", shadowOf(update).getNextStartedActivity().getDataString());
        InfoActivity developer = openMenu(home, menu, "برمجة وتصميم");
        assertEquals(View.VISIBLE, developer.findViewById(R.id.imgdev).getVisibility());
        assertEquals("تطوير: بريليكس|", rows(developer));
        assertEquals("برمجة وتطوير", developer.getSupportActionBar().getTitle());
    }

    private static InfoActivity openMenu(MainActivity home, ListView menu, String title) {
        for (int i = 0; i < menu.getCount(); i++) {
            // The menu items are compared with equals directly, so they must be exactly equal to
            // the title.
            if (menu.getItemAtPosition(i).equals(title)) menu.performItemClick(null, i, i);
        }
        // next checks that the started screen is an InfoActivity and builds it.
        return next(home, InfoActivity.class);
    }

    @Test
    public void agentsOfAChosenCity() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, "الوكلاء");
        WakeelsActivity agents = next(login, WakeelsActivity.class);
        Spinner cities = agents.findViewById(R.id.cityid);
        // The city list comes from the server, so the test waits until all four entries are
        // loaded.
        waitFor(() -> cities.getCount() == 4);
        assertEquals("صنعاء", cities.getItemAtPosition(1));
        // select sets the position once and waits for that city's agents.
        select(cities, 1);
        assertEquals("احمد محمد علي الحداد / صرافة الحداد\nالمدير: احمد الحداد\nالعنوان: شارع الزبيري"
                + "\nبيانات التواصل: 771234567 - 01234567|", rows(agents));
        // Choosing another city replaces the rows instead of adding to them.
        select(cities, 2);
        assertEquals("سالم عبدالله سعيد باوزير / مركز باوزير للتحويلات\nالمدير: سالم باوزير"
                + "\nالعنوان: كريتر - الشارع الرئيسي\nبيانات التواصل: 733456789|", rows(agents));
    }

    private static String cachedLocations(Activity activity, String clientId) throws Exception {
        // Each client has its own local database, named dbPrefix + "db" + the client id.
        LocalDatabase db = new LocalDatabase(activity, AppUtils.dbPrefix + "db" + clientId);
        try {
            // Returns null while the table has not been created, so callers can wait for the first
            // save.
            return db.hasTable(LocalDatabase.tableName) ? db.queryJson(LocalDatabase.tableName, new LinkedHashMap<>()) : null;
        } finally {
            // The database is closed even if the query throws.
            db.close();
        }
    }

    @Test
    public void agentsOnTheMapAreCachedForTheNextVisit() throws Exception {
        login("ahmed", "ahmed1234");
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class).setup().get();
        click(map, "تحديث بياناتي");
        waitFor(() -> {
            try {
                // waitFor takes a BooleanSupplier, so the checked exception is wrapped.
                return cachedLocations(map, "1001") != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        JSONArray rows = new JSONObject(cachedLocations(map, "1001")).getJSONArray("data");
        // The saved answer holds three agent locations under "data".
        assertEquals(3, rows.length());
        assertEquals("مركز باوزير للتحويلات", rows.getJSONObject(1).getString("trade_name"));
        assertEquals("12.7855", rows.getJSONObject(1).getString("latitude"));

        // With the server gone, the next visit reads the cached answer and shows no failure
        server.stop();
        // The completed-task count is noted first, so the wait can tell when the reload's task has
        // finished.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = tasks.getCompletedTaskCount();
        int toasts = ShadowToast.shownToastCount();
        map.loadLocations();
        waitFor(() -> tasks.getCompletedTaskCount() > done);
        // Runs the main looper so the reload's result is handled before the toast count is
        // compared.
        shadowOf(Looper.getMainLooper()).idle();
        // No toast was added, so the read from the saved data raised no error.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void serverRefusesATamperedSessionToken() throws Exception {
        SessionStore session = login("ahmed", "ahmed1234");
        // A token that the server did not issue stands in for a tampered session.
        session.put("token", "0123456789abcdef0123456789abcdef");
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class).setup().get();
        int toasts = ShadowToast.shownToastCount();
        click(map, "تحديث بياناتي");
        // The refusal appears as a toast, so the test waits for a new one.
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("انتهت صلاحية الجلسة، الرجاء تسجيل الدخول من جديد", ShadowToast.getTextOfLatestToast());
        // Nothing is saved when the server refuses the request.
        assertNull(cachedLocations(map, "1001"));
    }
}
