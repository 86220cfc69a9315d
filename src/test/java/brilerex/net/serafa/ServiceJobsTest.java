/*
 * Drives the online payment, generated service form, records and currency exchange screens through
 * Robolectric as agent ahmed, whose rial balance starts at 500000. Each test logs in with the
 * inherited login helper and builds its activity. It waits with waitFor until spinners and the
 * balance label have loaded, then types into fields, clicks buttons by caption and confirms
 * dialogs. Balances are compared as exact strings, so every charge can be traced by subtraction.
 * The private helpers find the form's generated fields by tag inside linfields, and printed opens
 * WebActivity so PrintRecorder can capture each receipt's print job.
 */
package brilerex.net.serafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.print.PrintAttributes;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import brilerex.net.serafa.support.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** J21 pay an invoice online, J22 any other service, J23 records and receipts, J28 currency exchange. */
public class ServiceJobsTest extends AppTestBase {

    @Test
    public void payInvoiceOnline() {
        login("ahmed", "ahmed1234");
        PayOneline pay = Robolectric.buildActivity(PayOneline.class).setup().get();
        Spinner currency = pay.findViewById(R.id.listcurrency);
        // The spinner fills asynchronously with four entries, and index 0 counts as no choice, as
        // payOnlineRefusals shows, so index 1 is the first real currency.
        waitFor(() -> currency.getCount() == 4);
        select(currency, 1);
        // The balance label only fills once a currency is chosen, so this wait must follow the
        // selection.
        waitFor(() -> text(pay, R.id.txtbalance).equals("رصيدك: 500000.00 ريال يمني"));
        // the centre's account comes back from the QR scanner
        pay.getWindow().getDecorView().findViewWithTag("tocid").performClick();
        shadowOf(pay).receiveResult(shadowOf(pay).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "1002"));
        assertEquals("1002", text(pay, R.id.tocid));
        // The account holder's name is looked up only after an account number is present.
        waitFor(() -> text(pay, R.id.txtclientname).equals("سالم عبدالله سعيد باوزير / مركز باوزير للتحويلات"));
        type(pay, R.id.invoicenumber, "7001");
        type(pay, R.id.amount, "1500");
        // The amount is written out in words as it is typed, so no wait is needed before this
        // check.
        assertEquals("ألف وخمسمائة ريال يمني", text(pay, R.id.txtnumarabic));
        click(pay, "دفع");
        // This confirm accepts the payment prompt, and the balance then falls by the amount:
        // 500000 - 1500 = 498500.
        confirm();
        waitFor(() -> text(pay, R.id.txtbalance).equals("رصيدك: 498500.00 ريال يمني"));
        assertEquals("تم سداد الفاتورة رقم 7001 بمبلغ 1500.00 ريال يمني الى حساب مركز باوزير للتحويلات", dialogText());
        // This second confirm closes the success dialog, and the screen then starts
        // GallaryActivity with section "10".
        confirm();
        Intent next = shadowOf(pay).getNextStartedActivity();
        assertEquals(GallaryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("10", next.getStringExtra("section"));
    }

    @Test
    public void payOnlineRefusals() {
        login("ahmed", "ahmed1234");
        PayOneline pay = Robolectric.buildActivity(PayOneline.class).setup().get();
        Spinner currency = pay.findViewById(R.id.listcurrency);
        waitFor(() -> currency.getCount() == 4);
        // With no currency chosen, the click is refused before any other field is checked.
        click(pay, "دفع");
        assertEquals("يجب اختيار العملة", dialogText());
        select(currency, 1);
        // An amount of twenty digits together with an account containing a non-digit letter
        // produces the account message, so that account value is rejected at this point.
        type(pay, R.id.amount, "12345678901234567890");
        type(pay, R.id.tocid, "ف1001");
        click(pay, "دفع");
        assertEquals("يجب التقاط او كتابة رقم حساب المركز", dialogText());
        type(pay, R.id.invoicenumber, "12");
        // The reply shows that 1001 is the logged-in agent's own account; the server refuses the
        // transfer, and the pay button stays enabled for another try.
        type(pay, R.id.tocid, "1001");
        type(pay, R.id.amount, "100");
        click(pay, "دفع");
        confirm();
        waitFor(() -> dialogText().equals("لا يمكن التحويل الى حسابك"));
        assertTrue(pay.findViewById(R.id.btnpay).isEnabled());
    }

    @Test
    public void wifiCardServiceForm() {
        login("ahmed", "ahmed1234");
        // The fields string lists the field ids to generate, and the wait below shows that it
        // yields the wifinetwork, wifipackage and curid spinners. The third argument goes into the
        // snetwork extra.
        SubmitActivity form = service("103", "1,3,4,5,2,8", "30");
        // count returns -1 until a spinner exists, so this single wait covers both view creation
        // and the loading of entries.
        waitFor(() -> count(form, "wifinetwork") == 3 && count(form, "wifipackage") == 5 && count(form, "curid") == 4);
        Spinner network = spinner(form, "wifinetwork"), pack = spinner(form, "wifipackage"), currency = spinner(form, "curid");
        // only the networks heard nearby
        ScanResult heard = new ScanResult();
        // The shadow WifiManager reports one heard SSID. After the available-networks click the
        // list keeps the placeholder plus one entry, whose label is shorter than the SSID, so the
        // match is not exact string equality.
        heard.SSID = "Yemen-WiFi 4G";
        WifiManager wifi = (WifiManager) form.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(heard));
        click(form, "الشبكات المتاحة");
        assertEquals(2, network.getCount());
        assertEquals(" - Yemen-WiFi", network.getItemAtPosition(1));
        // This button restores all three entries.
        click(form, "كل شبكات الواي فاي");
        assertEquals(3, network.getCount());
        select(network, 2);
        // Choosing a network reloads the package spinner, which goes from five entries to three.
        waitFor(() -> pack.getCount() == 3);
        assertEquals(" - كرت اسبوع - 1500", pack.getItemAtPosition(2));
        select(pack, 2);
        select(currency, 1);
        waitFor(() -> text(form, R.id.txtbalance).equals("رصيدك: 500000.00 ريال يمني"));
        input(form, "mobileno").setText("771234567");
        input(form, "amount").setText("1500");
        click(form, "تنفيذ");
        waitFor(() -> text(form, R.id.txtbalance).equals("رصيدك: 498500.00 ريال يمني"));
        // Removing the fixed success prefix leaves the operation id, which is used to open that
        // record.
        String id = dialogText().replace("تم تنفيذ العملية بنجاح، رقم العملية ", "");
        // the server keeps the chosen options: the record's details
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent()
                .putExtra("title", "العمليات").putExtra("section", "0").putExtra("id", id)).setup().get();
        // The detail screen lists the chosen options by their labels, not by their ids.
        waitFor(() -> shown(detail, "اختر الباقة: كرت اسبوع - 1500"));
        assertTrue(shown(detail, "اختر الشبكة: Yemen-WiFi"));
        confirm();
        // After the confirm, the next activity started by the form carries section "0".
        assertEquals("0", shadowOf(form).getNextStartedActivity().getStringExtra("section"));
    }

    @Test
    public void serviceFormChecks() {
        login("ahmed", "ahmed1234");
        SubmitActivity form = service("104", "10,6,9,7,3,2", "31");
        waitFor(() -> count(form, "curid") == 4);
        Spinner currency = spinner(form, "curid");
        // Each click reports only the first missing field, in the order meter number, subscription
        // type, currency.
        click(form, "تنفيذ");
        assertEquals("من فضلك اكتب رقم العداد", dialogText());
        input(form, "meterno").setText("556677");
        click(form, "تنفيذ");
        assertEquals("من فضلك اختر نوع الاشتراك", dialogText());
        assertEquals(" - تجاري", spinner(form, "billtype").getItemAtPosition(2));
        select(spinner(form, "billtype"), 2);
        input(form, "paydate").performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so (2024, 0, 5) is written into the field as
        // 2024-01-05.
        picker.updateDate(2024, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals("2024-01-05", input(form, "paydate").getText().toString());
        click(form, "تنفيذ");
        assertEquals("من فضلك اختر العملة", dialogText());
        select(currency, 1);
        // 700000 is more than the 500000 balance, so the server answers that the balance is
        // insufficient.
        input(form, "amount").setText("700000");
        click(form, "تنفيذ");
        waitFor(() -> dialogText().startsWith("رصيدك غير كاف"));
        // the fee check of a transfer-company form (network 55)
        SubmitActivity send = service("101", "1,2", "55");
        // This form has no spinner to count, so the wait is on the amount field existing.
        waitFor(() -> input(send, "amount") != null);
        input(send, "mobileno").setText("771234567");
        input(send, "amount").setText("10000");
        click(send, "تنفيذ");
        waitFor(() -> "عمولة الارسال: 300.00 ريال يمني".equals(dialogText()));
    }

    @Test
    @Config(shadows = PrintRecorder.class)
    public void recordsDetailsAndReceipts() throws Exception {
        login("ahmed", "ahmed1234");
        // Section "3" opens the notices list, as the title check shows.
        GallaryActivity records = Robolectric.buildActivity(GallaryActivity.class,
                new Intent().putExtra("section", "3")).setup().get();
        View root = records.getWindow().getDecorView();
        waitFor(() -> findText(root, "طباعة") != null);
        assertEquals("الاشعارات", records.getSupportActionBar().getTitle().toString());
        // The record's text is the first child of the print button's grandparent, so this lookup
        // depends on the row layout.
        TextView record = (TextView) ((android.view.ViewGroup) findText(root, "طباعة").getParent().getParent()).getChildAt(0);
        assertTrue(record.getText().toString().contains("تعميم"));
        record.performClick();
        Intent open = shadowOf(records).getNextStartedActivity();
        // The detail screen is built from the exact intent the list started, so its id extra can
        // be compared with the receipts below.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
        waitFor(() -> shown(detail, "النص: تم تحديث اسعار الصرف اليوم"));
        assertTrue(shown(detail, "العنوان: تعميم"));
        // the short receipt on small paper, then the full one on the default
        click(records, "طباعة مختصرة");
        String receipt = printed(shadowOf(records).getNextStartedActivity());
        assertTrue(receipt.contains("<th>رقم السند</th><td>" + open.getStringExtra("id") + "</td>"));
        assertFalse(receipt.contains("تم تحديث اسعار الصرف اليوم"));
        assertEquals(PrintAttributes.MediaSize.ISO_A7, PrintRecorder.lastAttributes.getMediaSize());
        click(records, "طباعة");
        Intent print = shadowOf(records).getNextStartedActivity();
        // The full receipt URL is built from AppUtils.baseUrl with the record id and s=4.
        assertTrue(print.getStringExtra("url").startsWith(AppUtils.baseUrl + "page/print?id=" + open.getStringExtra("id") + "&s=4&"));
        assertTrue(printed(print).contains("تم تحديث اسعار الصرف اليوم"));
        // printed clears lastJob but not lastAttributes, so null here, after A7 above, means the
        // full print recorded no attributes.
        assertNull(PrintRecorder.lastAttributes);
        // another section from the bottom navigation
        ((com.google.android.material.bottomnavigation.BottomNavigationView) records.findViewById(R.id.navigation))
                .setSelectedItemId(R.id.navigation_paids);
        // Switching to the payments tab changes the title, and with no rows it reports this
        // through a toast instead of a dialog.
        waitFor(() -> "لم يتم العثور على بيانات".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("المدفوعات", records.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void exchangeCurrency() {
        login("ahmed", "ahmed1234");
        ChngCurrActivity exchange = Robolectric.buildActivity(ChngCurrActivity.class,
                new Intent().putExtra("title", "94").putExtra("serviceId", "12")).setup().get();
        Spinner currency = exchange.findViewById(R.id.listcurrency);
        waitFor(() -> currency.getCount() == 4);
        click(exchange, "ارسال الطلب");
        assertEquals("من فضلك اختر العملة", dialogText());
        select(currency, 1);
        type(exchange, R.id.amount, "100");
        click(exchange, "ارسال الطلب");
        // The rial (index 1) is refused as the source, because the exchange needs a foreign
        // currency.
        waitFor(() -> "من فضلك اختر عملة اجنبية".equals(dialogText()));
        // Index 3 is the dollar, with 500. Exchanging 100 leaves 400 and credits 53250 rials,
        // which is 532.5 per dollar, so the rial balance becomes 500000 + 53250 = 553250.
        select(currency, 3);
        waitFor(() -> text(exchange, R.id.txtbalance).equals("رصيدك: 500.00 دولار امريكي"));
        click(exchange, "ارسال الطلب");
        waitFor(() -> text(exchange, R.id.txtbalance).equals("رصيدك: 400.00 دولار امريكي"));
        assertEquals("تمت المصارفة، تم اضافة 53250.00 ريال يمني الى رصيدك", dialogText());
        select(currency, 1);
        waitFor(() -> text(exchange, R.id.txtbalance).equals("رصيدك: 553250.00 ريال يمني"));
    }

    /**
     * Searches the whole decor view, so any matching text counts, including text inside dialogs
     * drawn in the window.
     */
    private static boolean shown(Activity screen, String text) {
        return findText(screen.getWindow().getDecorView(), text) != null;
    }

    /**
     * The id, fields and network arguments become the id, fields and snetwork extras, and the
     * title extra is fixed.
     */
    private static SubmitActivity service(String id, String fields, String network) {
        return Robolectric.buildActivity(SubmitActivity.class, new Intent().putExtra("fields", fields)
                .putExtra("title", "خدمة").putExtra("id", id).putExtra("snetwork", network)).setup().get();
    }

    private static Spinner spinner(Activity form, String field) {
        // Searches only inside linfields, where generated fields live. It returns null until a
        // field with that tag is created.
        return form.findViewById(R.id.linfields).findViewWithTag(field);
    }

    private static int count(Activity form, String field) {
        Spinner spinner = spinner(form, field);
        // Returns -1 when the spinner is absent, which keeps it distinct from a spinner that
        // exists but is empty.
        return spinner == null ? -1 : spinner.getCount();
    }

    private static EditText input(Activity form, String field) {
        return form.findViewById(R.id.linfields).findViewWithTag(field);
    }


    /** Opens the receipt screen, lets its page load and returns the page it printed. */
    private static String printed(Intent print) throws Exception {
        WebActivity web = Robolectric.buildActivity(WebActivity.class, print).setup().get();
        WebView view = web.findViewById(R.id.webview);
        String url = shadowOf(view).getLastLoadedUrl();
        // WebActivity must load the url extra unchanged for the later checks to apply to that
        // page.
        assertEquals(print.getStringExtra("url"), url);
        // Clearing lastJob first proves that the print job checked below comes from this page
        // finishing.
        PrintRecorder.lastJob = null;
        // The page finish is invoked by hand on the registered WebViewClient, and that call is
        // what sends the page to printing.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        assertEquals("صرافة سند", PrintRecorder.lastJob);
        return page(url);
    }

}
