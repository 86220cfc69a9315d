/*
 * Checks the support layer directly: how ApiTask chooses between the local cache and the server
 * and what it answers when the server cannot be reached, Arabic number words, session defaults and
 * logout, and the per-client LocalDatabase. call runs an ApiTask with an isserver parameter and
 * returns the response together with args[0], which tells which source answered. The cache test
 * writes into the database file of client 1001, the same one the task reads once login has set
 * that client.
 */
package brilerex.net.serafa.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;

import brilerex.net.serafa.AppTestBase;
import brilerex.net.serafa.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SupportRulesTest extends AppTestBase {

    @Test
    public void apiTaskCacheAndUnreachableServer() throws Exception {
        login("ahmed", "ahmed1234");
        // The database of client 1001 is named dbPrefix + "db1001"; the cached row is put there
        // before the task reads it.
        LocalDatabase db = new LocalDatabase(app(), AppUtils.dbPrefix + "db1001");
        db.saveRows(LocalDatabase.currenciesTable, rows("id", "9", "curr_name", "عملة محفوظة"));
        db.close();
        String[] cached = call("getcurrencies", "0");
        // isserver "0" is answered from the cache (args[0] is "1") with the saved row, not with
        // the server's list.
        assertEquals("1", cached[1]);
        assertEquals("عملة محفوظة", new JSONObject(cached[0]).getJSONArray("data").getJSONObject(0).getString("curr_name"));
        String[] fresh = call("getcurrencies", "1");
        // isserver "1" goes to the server (args[0] is "0"), which holds three currencies.
        assertEquals("0", fresh[1]);
        assertEquals(3, new JSONObject(fresh[0]).getJSONArray("data").length());

        int closed;
        // Opening and then closing a socket on a free port yields a port where nothing listens, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        AppUtils.baseUrl = "http://127.0.0.1:" + closed + "/";
        JSONObject failed = new JSONObject(call("getcurrencies", "1")[0]);
        // With no server the listener still gets an answer: JSON with a resultCode other than "0"
        // and a non-empty resultDesc.
        assertNotEquals("0", failed.getString("resultCode"));
        assertFalse(failed.getString("resultDesc").isEmpty());
    }

    @Test
    public void numberToWords() {
        // The cases cover zero, the teens, compound tens, dual forms (مائتان, مائتا ألف, مليونان),
        // plural thousands and millions, and skipped zero groups such as 2000300.
        assertEquals("صفر", NumberToWords.convert(0));
        assertEquals("اثنا عشر", NumberToWords.convert(12));
        assertEquals("خمسة وعشرون", NumberToWords.convert(25));
        assertEquals("مائتان وخمسون", NumberToWords.convert(250));
        assertEquals("ألف وتسعمائة وتسعة وتسعون", NumberToWords.convert(1999));
        assertEquals("ثلاثة آلاف وخمسمائة", NumberToWords.convert(3500));
        assertEquals("مائتا ألف", NumberToWords.convert(200000));
        assertEquals("مليون ومائتان وخمسون ألف", NumberToWords.convert(1250000));
        assertEquals("مليونان وثلاثمائة", NumberToWords.convert(2000300));
        assertEquals("عشرة ملايين", NumberToWords.convert(10000000));
    }

    @Test
    public void sessionDefaultsAndLogout() {
        SessionStore session = new SessionStore(app());
        assertEquals("", session.getString("client_id"));
        assertFalse(session.isLoggedIn());
        // By this point the empty session has already started LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        session.saveSession("1001", "احمد", "صرافة الحداد", "t0k");
        session.put("lwpass", "yes");
        assertTrue(session.isLoggedIn());
        session.logout();
        assertEquals("", session.getString("client_id"));
        assertEquals("", session.getString("token"));
        // logout clears client_id and token but keeps lwpass, then starts LoginActivity with
        // FLAG_ACTIVITY_CLEAR_TASK set.
        assertEquals("yes", session.getString("lwpass"));
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void localDatabaseRoundTrip() throws Exception {
        LocalDatabase db = new LocalDatabase(app(), AppUtils.dbPrefix + "db1001");
        assertFalse(db.hasTable(LocalDatabase.citiesTable));
        // A table that does not exist yet is answered with resultCode "1" rather than an
        // exception.
        assertEquals("1", new JSONObject(db.queryJson(LocalDatabase.citiesTable, null)).getString("resultCode"));
        ArrayList<LinkedHashMap<String, Object>> cities = rows("id", "1", "city_name", "صنعاء");
        cities.addAll(rows("id", "2", "city_name", "عدن"));
        db.saveRows(LocalDatabase.citiesTable, cities);
        assertTrue(db.hasTable(LocalDatabase.citiesTable));
        LinkedHashMap<String, String> where = new LinkedHashMap<>();
        where.put("id", "2");
        JSONArray one = new JSONObject(db.queryJson(LocalDatabase.citiesTable, where)).getJSONArray("data");
        assertEquals(1, one.length());
        assertEquals("عدن", one.getJSONObject(0).getString("city_name"));
        where.put("id", "1, 2");
        assertEquals(2, new JSONObject(db.queryJson(LocalDatabase.citiesTable, where)).getJSONArray("data").length());
        // saveRows replaces the table's rows, so afterwards only تعز (id 3) is left.
        db.saveRows(LocalDatabase.citiesTable, rows("id", "3", "city_name", "تعز"));
        db.close();
        // queryJson still answers after close() and reads the saved row.
        JSONObject replaced = new JSONObject(db.queryJson(LocalDatabase.citiesTable, null));
        assertEquals("0", replaced.getString("resultCode"));
        assertEquals(1, replaced.getJSONArray("data").length());
        assertEquals("تعز", replaced.getJSONArray("data").getJSONObject(0).getString("city_name"));
        db.close();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs an ApiTask with the given isserver: {answer, args[0]}. */
    private static String[] call(String name, String isserver) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // isserver picks the source: "0" the local cache, "1" the server.
        params.put("isserver", isserver);
        String[] answer = new String[2];
        ApiTask task = new ApiTask(app(), params, null, null, name);
        task.listener = (response, tag, args) -> {
            answer[0] = response;
            // answer[1] keeps args[0], the flag that tells which source answered.
            answer[1] = args[0];
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppUtils.buildRequest(name, "POST"));
        waitFor(() -> answer[0] != null);
        return answer;
    }
}
