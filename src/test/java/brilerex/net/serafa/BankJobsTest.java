/*
 * Drives the agent's home screen, its service grid and the services screen through Robolectric,
 * checking what each shows after the server answers. The first test pays a bill and buys dollars
 * so that the local statement has rows. It then reads that statement as a list and as a web table,
 * prints it, narrows its dates and changes the currencies shown on home. The grid tests click each
 * position in turn and compare the class of the screen that starts. The cache test writes rows
 * straight into the agent's local database, then checks that screens show them until a refresh
 * goes to the server. Most checks wait with waitFor, because lists and balances arrive after the
 * screen is built.
 */
package brilerex.net.serafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import brilerex.net.serafa.store.CategoryActivity;
import brilerex.net.serafa.support.LocalDatabase;
import brilerex.net.serafa.support.SessionStore;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedHashMap;

/** Home (my bank), the ads ticker, service groups and services, and their cache, as agent ahmed. */
public class BankJobsTest extends AppTestBase {

    @Test
    @Config(shadows = PrintRecorder.class)
    public void myBankBalancesRatesStatementTablePrintAndChosenCurrencies() {
        // The returned session is kept so the currency ids chosen later can be read back from it.
        SessionStore session = login("ahmed", "ahmed1234");
        // Paying a 1000 bill first puts a debit in the statement: 500,000 − 1,000 = 499,000 is the
        // balance the screen must show.
        SabaActivity saba = Robolectric.buildActivity(SabaActivity.class).setup().get();
        ((EditText) saba.findViewById(R.id.numbertel)).setText("712345678");
        ((EditText) saba.findViewById(R.id.amount)).setText("1000");
        click(saba, "تسديد");
        confirm();
        waitFor(() -> text(saba, R.id.txtbalance).equals("رصيدك: 499000.00 ريال يمني"));

        // The home screen is built after the bill, so its cards already carry the new balance.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup cards = home.findViewById(R.id.lininfocredis);
        ViewGroup rates = home.findViewById(R.id.lininfocurrency);
        // Both lists fill in later, so the test waits for four cards and three rate rows. The
        // checks read children from index 1 onward.
        waitFor(() -> cards.getChildCount() == 4 && rates.getChildCount() == 3);
        assertEquals("احمد محمد علي الحداد\nحساب رقم: 1001\n499,000.00\nريال يمني", text(cards.getChildAt(1), R.id.txtcreditbalance));
        assertTrue(has(cards.getChildAt(2), "2,000.00\nريال سعودي") && has(cards.getChildAt(3), "500.00\nدولار امريكي"));
        assertEquals("بيع \n140.50", text(rates.getChildAt(1), R.id.curprice));
        assertEquals("شراء \n532.50", text(rates.getChildAt(2), R.id.curbuy));

        // a purchase of 50 USD: its local debit comes signed ("-26750.00")
        CurrBSActivity buy = Robolectric.buildActivity(CurrBSActivity.class, new Intent().putExtra("opt", "1")).setup().get();
        // The currency spinner holds four entries, and the test picks position 3, the dollar.
        waitFor(() -> ((Spinner) buy.findViewById(R.id.listcurrency)).getCount() == 4);
        select(buy.findViewById(R.id.listcurrency), 3);
        // A lone dot is typed before the real amount to check that the field takes a partial
        // number without failing.
        type(buy, R.id.amount, ".");
        type(buy, R.id.amount, "50");
        click(buy, "تنفيذ");
        // dialogText can be null before any dialog appears; String.valueOf turns that into "null",
        // so startsWith does not throw while waiting.
        waitFor(() -> String.valueOf(dialogText()).startsWith("تمت عملية شراء 50.00"));

        // statement of the local currency over the last three days, then as a table, printed
        ViewGroup detail = home.findViewById(R.id.linreportdetail);
        ViewGroup table = home.findViewById(R.id.linreporttable);
        // The history button on the local currency card loads that currency's statement into the
        // detail list.
        cards.getChildAt(1).findViewById(R.id.history).performClick();
        waitFor(() -> has(detail, "شحن رصيد سبأفون"));
        // The rows are the opening +500,000, the bill −1,000 and the dollar purchase −26,750.
        assertTrue(has(detail, "العملة: ريال يمني") && has(detail, "+500,000.00") && has(detail, "-1,000.00") && has(detail, "-26,750.00"));
        click(home, "جدول");
        assertEquals(View.VISIBLE, table.getVisibility());
        assertEquals(View.GONE, detail.getVisibility());
        // The table's running balance goes from 499,000 after the bill to 499,000 − 26,750 =
        // 472,250 after the purchase. The page is read from what the WebView was last loaded with.
        String html = shadowOf((WebView) table.getChildAt(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("الهاتف: 712345678") && html.contains("<td>499,000.00</td>") && html.contains("<td>472,250.00</td>"));
        // PrintRecorder, the shadow named in @Config, keeps the name of the last print job so it
        // can be checked.
        home.findViewById(R.id.txtprint).performClick();
        assertEquals("صرافة تصدير", PrintRecorder.lastJob);
        click(home, "تفصيلي");
        assertEquals(View.VISIBLE, detail.getVisibility());

        // a period after the bill: the bill is in the previous balance and no rows are found
        String tomorrow = LocalDate.now().plusDays(1).toString();
        // Both ends of the period are moved to tomorrow. The bill and the purchase then fall
        // before the period and are summed into the previous balance, +472,250.
        pickDate(home, R.id.datefrom, LocalDate.now().plusDays(1));
        pickDate(home, R.id.dateto, LocalDate.now().plusDays(1));
        assertEquals(tomorrow, text(home, R.id.datefrom));
        cards.getChildAt(1).findViewById(R.id.history).performClick();
        waitFor(() -> has(detail, "+472,250.00"));
        assertFalse(has(detail, "شحن رصيد سبأفون"));
        assertEquals("لم يتم العثور على بيانات", ShadowToast.getTextOfLatestToast());

        // choose the currencies of my bank: add SAR and USD, remove USD, reload
        click(home, "اضافة عملة\n للبنك الخاص بي");
        // The currency chooser is a popup window, reached through the application shadow rather
        // than through the activity.
        View list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((View) findText(list, "ريال سعودي").getParent()).performClick();
        View usd = (View) findText(list, "دولار امريكي").getParent();
        usd.performClick();
        // Each click toggles a currency id in the session, and ids are kept in the order they were
        // added. A second click on the dollar removes "3" and clears its icon text.
        assertEquals(Arrays.asList("2", "3"), session.getCurrencyIds());
        usd.performClick();
        assertEquals(Arrays.asList("2"), session.getCurrencyIds());
        assertEquals("", text(usd, R.id.txticon));
        findText(list, "تحديث").performClick();
        // The refresh row restarts home with "isserver" set to "1", and that intent is used to
        // build the reloaded screen.
        Intent again = shadowOf(home).getNextStartedActivity();
        assertEquals("1", again.getStringExtra("isserver"));
        MainActivity reloaded = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        ViewGroup chosen = reloaded.findViewById(R.id.lininfocredis);
        // With only SAR chosen, the reloaded list has two children and the card at index 1 is SAR.
        waitFor(() -> chosen.getChildCount() == 2);
        assertTrue(has(chosen.getChildAt(1), "2,000.00\nريال سعودي"));
    }

    @Test
    public void adsTickerShowsTheServersText() {
        login("ahmed", "ahmed1234");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The ticker's text is compared in full, so any change in the server's ad text fails this
        // test.
        waitFor(() -> text(home, R.id.adswidget).equals("مرحباً بكم في صرافة - خدمات التحويل والسداد على مدار الساعة"));
    }

    @Test
    public void serviceGroupsAndServicesOpenTheScreenOfTheirNetworkCode() {
        login("ahmed", "ahmed1234");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // The grid holds 14 groups, and each click is expected to start the screen of the same
        // index in the array below. Positions 2 and 3 both open AdslActivity, and 8 and 9 both
        // open CurrBSActivity.
        GridView groups = servicesTab(home, 14);
        assertNotNull(findText(groups, "يمن موبايل"));
        Class<?>[] screens = {PaidActivity.class, SabaActivity.class, AdslActivity.class, AdslActivity.class,
                TransferActivity.class, MoneySendActivity.class, ReceiveMoneyActivity.class, PayOneline.class,
                CurrBSActivity.class, CurrBSActivity.class, MoneyEditActivity.class, ChngCurrActivity.class,
                CategoryActivity.class, ServicesActivity.class};
        Intent next = null;
        // getNextStartedActivity takes the oldest intent not yet read, so each click must start
        // exactly one screen for the indexes to stay in step.
        for (int i = 0; i < screens.length; i++) {
            groups.performItemClick(null, i, i);
            next = shadowOf(home).getNextStartedActivity();
            assertEquals("group " + i, screens[i].getName(), next.getComponent().getClassName());
        }
        // After the loop, next holds the intent of the last group, which carries the ids of its
        // services.
        assertEquals("101,102,103,104,105", next.getStringExtra("ids"));

        // The services screen is built from that same intent, so its title and ids come from the
        // group.
        ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class, next).setup().visible().get();
        assertEquals("خدمات وشركات تحويل", services.getSupportActionBar().getTitle());
        GridView grid = services.findViewById(R.id.gridview);
        waitFor(() -> grid.getCount() == 5);
        assertNotNull(findText(grid, "تسديد فاتورة كهرباء"));
        routes(services, MoneySendCmpActivity.class, MoneyRcvCmpActivity.class, SubmitActivity.class,
                SubmitActivity.class, ChngCurrActivity.class);
        // Position 3 is clicked again after routes to read its extras: the field list and the
        // network code of that service.
        grid.performItemClick(null, 3, 3);
        Intent submit = shadowOf(services).getNextStartedActivity();
        assertEquals("10,6,9,7,3,2", submit.getStringExtra("fields"));
        assertEquals("31", submit.getStringExtra("snetwork"));

        // Ids passed straight in an intent give ten services, each routed to a screen the same way
        // the groups are.
        ServicesActivity direct = Robolectric.buildActivity(ServicesActivity.class, new Intent()
                .putExtra("title", "خدمات").putExtra("ids", "201,202,203,204,205,206,207,208,209,210")).setup().get();
        waitFor(() -> ((GridView) direct.findViewById(R.id.gridview)).getCount() == 10);
        routes(direct, PaidActivity.class, SabaActivity.class, AdslActivity.class, TransferActivity.class,
                MoneySendActivity.class, ReceiveMoneyActivity.class, PayOneline.class, CurrBSActivity.class,
                CurrBSActivity.class, MoneyEditActivity.class);
    }

    @Test
    public void listsComeFromTheAgentsCacheUntilTheRefreshActionAsksTheServer() throws Exception {
        login("ahmed", "ahmed1234");
        // The database name ends in the agent's account number, 1001, so the rows saved here are
        // the ones this agent's screens read.
        LocalDatabase db = new LocalDatabase(RuntimeEnvironment.getApplication(), "serafa_db1001");
        db.saveRows(LocalDatabase.groupsTable, rows("id", "1", "group_name", "مجموعة محفوظة", "group_ids", "201", "group_network", "77"));
        db.saveRows(LocalDatabase.servicesTable, rows("id", "101", "service_name", "خدمة محفوظة", "service_network", "55", "service_fields", "1,2"));
        // The handle is closed before the screens open the same database.
        db.close();

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView groups = servicesTab(home, 1);
        assertEquals("مجموعة محفوظة", group(groups, 0, "group_name"));
        // The refresh asks the server and replaces the saved list: 14 groups appear, and the same
        // 14 rows are written back to the table, as the next check shows.
        refresh(home);
        waitFor(() -> groups.getCount() == 14);
        assertEquals("يمن موبايل", group(groups, 0, "group_name"));
        // queryJson returns JSON text whose "data" array holds the table's rows.
        assertEquals(14, new JSONObject(db.queryJson(LocalDatabase.groupsTable, null)).getJSONArray("data").length());
        db.close();

        ServicesActivity one = Robolectric.buildActivity(ServicesActivity.class, new Intent()
                .putExtra("title", "خدمات").putExtra("ids", "101")).setup().get();
        GridView grid = one.findViewById(R.id.gridview);
        waitFor(() -> grid.getCount() == 1);
        assertEquals("خدمة محفوظة", group(grid, 0, "service_name"));
        refresh(one);
        waitFor(() -> "ارسال عبر شركة تحويل".equals(group(grid, 0, "service_name")));

        // the cache holds fewer of the asked services than asked: the screen asks the server
        ServicesActivity two = Robolectric.buildActivity(ServicesActivity.class, new Intent()
                .putExtra("title", "خدمات").putExtra("ids", "101,102")).setup().get();
        GridView both = two.findViewById(R.id.gridview);
        waitFor(() -> both.getCount() == 2);
        assertEquals("استلام عبر شركة تحويل", group(both, 1, "service_name"));
    }

    /**
     * Opens the dashboard tab and returns its grid once it holds the expected number of items.
     */
    private static GridView servicesTab(MainActivity home, int count) {
        openTab(home, R.id.navigation_dashboard);
        GridView groups = home.findViewById(R.id.gridview);
        waitFor(() -> groups.getCount() == count);
        return groups;
    }

    /**
     * Clicks each grid position in order and checks the class of the screen started. It relies on
     * one started screen per click.
     */
    private static void routes(Activity screen, Class<?>... targets) {
        GridView grid = screen.findViewById(R.id.gridview);
        for (int i = 0; i < targets.length; i++) {
            grid.performItemClick(null, i, i);
            assertEquals("service " + i, targets[i].getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Grid items are LinkedHashMap rows keyed by column name. Position and column must exist, or
     * null or a cast error follows.
     */
    private static Object group(GridView grid, int position, String column) {
        return ((LinkedHashMap<?, ?>) grid.getItemAtPosition(position)).get(column);
    }

    /**
     * Sets a date through the picker that the view's click opens. DatePicker months run from 0, so
     * LocalDate's 1–12 month is lowered by one. The main looper is idled so the date reaches the
     * view before it is read.
     */
    private static void pickDate(Activity activity, int id, LocalDate date) {
        activity.findViewById(id).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws if the view under that id is not a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
