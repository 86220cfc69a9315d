/*
 * Drives the transfer and currency exchange screens end to end against the test server, logged in
 * through AppTestBase.login and waiting with waitFor for each ApiTask answer before reading the
 * views. Transfer checks go through confirm, which presses "تحويل", accepts the confirmation
 * dialog and, when the session holds a pass code, types it into a second dialog. api then reads
 * balances and reports straight from the server with the current session, so each result is
 * checked on the server as well as on screen. switchTo moves that session to another seeded agent
 * to check the receiver's side.
 */
package brilerex.net.serafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.Crypter;
import brilerex.net.serafa.support.SessionStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;

/** J14: transfer to another agent's account (contacts, pass code) and its rules; J20: buy and sell currency. */
public class TransferJobsTest extends AppTestBase {

    @Test
    public void transferFromContactsWithPassCodeMovesBothBalances() throws Exception {
        SessionStore session = login("ahmed", "ahmed1234");
        // With an encrypted pass code in the session, accepting the transfer opens a second dialog
        // asking for it; transferRefusals stores none, so its confirms stop after the first
        // dialog.
        session.put("passcode", new Crypter().encrypt("1234"));
        // My bank opens the screen with the currency of the tapped line
        TransferActivity first = open(new Intent().putExtra("curid", "1"));
        Spinner currency = first.findViewById(R.id.listcurrency);
        // The curid extra preselects the matching currency, here "1", the Yemeni rial.
        assertEquals("ريال يمني", currency.getSelectedItem());

        click(first, "جهات الاتصال");
        Intent toContacts = shadowOf(first).getNextStartedActivity();
        // The contacts screen is built from the intent the transfer screen started, as the system
        // would do.
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, toContacts).setup().get();
        ((EditText) contacts.findViewById(R.id.txtsearch)).setText("باوزير");
        click(contacts, "بحث");
        ListView list = contacts.findViewById(R.id.listclients);
        // The search answer is handled on the main looper, so the list has no adapter until
        // waitFor has idled it.
        waitFor(() -> list.getAdapter() != null);
        assertEquals("سالم عبدالله سعيد باوزير / مركز باوزير للتحويلات", list.getAdapter().getItem(0));
        // Tapping the first row starts TransferActivity again with the chosen agent, and the test
        // builds that screen to get the filled form.
        list.performItemClick(null, 0, 0);
        Intent back = shadowOf(contacts).getNextStartedActivity();
        assertEquals(TransferActivity.class.getName(), back.getComponent().getClassName());

        TransferActivity screen = open(back);
        assertEquals("1002", text(screen, R.id.toclient_id));
        waitFor(() -> text(screen, R.id.txtname).contains("باوزير"));
        // Spinner position 1 is the rial; its balance label must read 500000.00 before the amount
        // is typed.
        select(screen.findViewById(R.id.listcurrency), 1);
        waitFor(() -> text(screen, R.id.txtbalance).equals("رصيدك: 500000.00 ريال يمني"));
        ((EditText) screen.findViewById(R.id.amount)).setText("25000");
        ((EditText) screen.findViewById(R.id.payan)).setText("دفعة");

        // A wrong code (9999) still shows the full confirmation, whose ending names the receiving
        // agent; the code is then refused with "رمز المرور غير صحيح".
        assertTrue(confirm(screen, "9999").endsWith(" الى حساب الوكيل: سالم عبدالله سعيد باوزير / مركز باوزير للتحويلات.\n هل توافق؟"));
        assertEquals("رمز المرور غير صحيح", dialogText());
        confirm(screen, "1234");
        waitFor(() -> text(screen, R.id.txtresult).startsWith("تم تحويل"));
        assertEquals("تم تحويل 25000.00 ريال يمني الى حساب سالم عبدالله سعيد باوزير بنجاح", text(screen, R.id.txtresult));
        // 500000.00 minus 25000.00 leaves 475000.00, shown once the success text appears.
        assertEquals("رصيدك: 475000.00 ريال يمني", text(screen, R.id.txtbalance));
        // The sender's report for currency 1 carries the transfer to account 1002 with the note
        // "دفعة", and section 2 names the receiving business.
        assertTrue(api(screen, "getreportdetail", "curid", "1").getJSONArray("data").toString().contains("تحويل الى حساب 1002 دفعة"));
        assertTrue(api(screen, "getdatagallary", "section", "2").getJSONArray("data").toString().contains("تحويل الى مركز باوزير للتحويلات"));

        // From here on the session belongs to agent 1002, so the new screen and the api calls see
        // the receiver's side.
        switchTo(session, "salem", "1002");
        TransferActivity other = open(new Intent().putExtra("curid", "1"));
        // The receiver's rial balance is expected at 325000.00 after the credit of 25000.00.
        waitFor(() -> text(other, R.id.txtbalance).equals("رصيدك: 325000.00 ريال يمني"));
        assertTrue(api(other, "getreportdetail", "curid", "1").getJSONArray("data").toString().contains("تحويل من حساب 1001 دفعة"));
        assertTrue(api(other, "getdatagallary", "section", "2").getJSONArray("data").toString().contains("تحويل من صرافة الحداد"));
    }

    @Test
    public void transferRefusals() throws Exception {
        login("ahmed", "ahmed1234");
        open(new Intent()); // with no extras the currencies still load
        TransferActivity screen = open(new Intent().putExtra("curid", "3"));
        EditText account = screen.findViewById(R.id.toclient_id);
        EditText amount = screen.findViewById(R.id.amount);
        click(screen, "تحويل");
        // An empty field is refused with a dialog, the account number first and then the amount.
        assertEquals("من فضلك اكتب رقم العميل!", dialogText());
        account.setText("1002");
        click(screen, "تحويل");
        assertEquals("من فضلك اكتب المبلغ المراد تحويله!", dialogText());

        // a name typed in the account field lists the matching agents; choosing one fills the number
        account.setText("هدى");
        // The matching agent appears only after the name search answers, hence the wait before
        // clicking it.
        waitFor(() -> findText(screen.getWindow().getDecorView(), "هدى خالد ناصر العمري/ مؤسسة العمري") != null);
        click(screen, "هدى خالد ناصر العمري/ مؤسسة العمري");
        assertEquals("1003", account.getText().toString());

        select(screen.findViewById(R.id.listcurrency), 0);
        // A 20-digit amount is typed and then replaced by 50, so only the entry of an overlong
        // value is exercised.
        amount.setText("12345678901234567890");
        amount.setText("50");
        confirm(screen, null);
        // Spinner position 0 holds no currency (four entries against three currencies), so
        // confirming is refused with "يجب اختيار العملة".
        assertEquals("يجب اختيار العملة", dialogText());

        select(screen.findViewById(R.id.listcurrency), 3);
        waitFor(() -> text(screen, R.id.txtbalance).equals("رصيدك: 500.00 دولار امريكي"));
        amount.setText("600");
        confirm(screen, null);
        // 600 dollars against a balance of 500.00 is refused with an insufficient-balance text in
        // txtresult.
        waitFor(() -> text(screen, R.id.txtresult).startsWith("رصيدك غير كاف"));
        account.setText("1001");
        confirm(screen, null);
        // A transfer to 1001, the logged-in agent's own account, is refused, and so is one to the
        // unknown account 9999.
        waitFor(() -> text(screen, R.id.txtresult).equals("لا يمكن التحويل الى حسابك"));
        account.setText("9999");
        confirm(screen, null);
        waitFor(() -> text(screen, R.id.txtresult).equals("رقم الحساب غير موجود"));
        // After all the refusals the dollar balance read from the server is still 500.00.
        assertEquals("500.00", api(screen, "getbalancebycurid", "curid", "3").getJSONArray("data").getJSONObject(0).getString("balance"));
    }

    @Test
    public void buyThenSellCurrencyAtTheDaysRates() throws Exception {
        login("ahmed", "ahmed1234");
        // opt "1" opens the buy screen and "0" the sell screen.
        CurrBSActivity buy = exchangeScreen("1");
        select(buy.findViewById(R.id.listcurrency), 3);
        waitFor(() -> text(buy, R.id.txtbalance).equals("رصيدك: 500.00 دولار امريكي"));
        assertEquals("535.00", text(buy, R.id.ps));
        ((EditText) buy.findViewById(R.id.amount)).setText("100");
        // amountyer is amount times rate, worked out on the screen: 100 × 535.00 = 53500.0, shown
        // without money formatting.
        assertEquals("53500.0", text(buy, R.id.amountyer));
        click(buy, "تنفيذ");
        waitFor(() -> "تمت عملية شراء 100.00 دولار امريكي بسعر 535.00 بمبلغ 53500.00 ريال يمني".equals(dialogText()));
        select(buy.findViewById(R.id.listcurrency), 1);
        // Buying 100 dollars costs 53500.00 rials, so the rial balance falls from 500000.00 to
        // 446500.00.
        waitFor(() -> text(buy, R.id.txtbalance).equals("رصيدك: 446500.00 ريال يمني"));

        CurrBSActivity sell = exchangeScreen("0");
        select(sell.findViewById(R.id.listcurrency), 3);
        // The dollar balance is 500.00 plus the 100.00 just bought.
        waitFor(() -> text(sell, R.id.txtbalance).equals("رصيدك: 600.00 دولار امريكي"));
        ((EditText) sell.findViewById(R.id.amount)).setText("700");
        // 372750.0 is 700 × 532.50, the rate this screen applies to a sale.
        assertEquals("372750.0", text(sell, R.id.amountyer));
        click(sell, "تنفيذ");
        // 700 exceeds the 600.00 held, so the sale is refused and the message gives both amounts.
        waitFor(() -> "رصيدك غير كاف لاتمام العملية، المطلوب 700.00 ورصيدك 600.00 دولار امريكي".equals(dialogText()));
    }

    private static CurrBSActivity exchangeScreen(String opt) {
        CurrBSActivity screen = Robolectric.buildActivity(CurrBSActivity.class, new Intent().putExtra("opt", opt)).setup().get();
        // Four spinner entries and a "رصيدك" balance label mean that both the currency list and
        // the balance answer have been handled.
        waitFor(() -> ((Spinner) screen.findViewById(R.id.listcurrency)).getCount() == 4 && text(screen, R.id.txtbalance).startsWith("رصيدك"));
        return screen;
    }

    private static TransferActivity open(Intent intent) {
        TransferActivity screen = Robolectric.buildActivity(TransferActivity.class, intent).setup().get();
        Spinner currency = screen.findViewById(R.id.listcurrency);
        waitFor(() -> currency.getCount() == 4 && text(screen, R.id.txtbalance).startsWith("رصيدك"));
        return screen;
    }

    /** Logs out and logs in as another seeded agent (password = user name + 1234). */
    static void switchTo(SessionStore session, String user, String id) {
        // Clearing client_id first makes login wait for the new agent's id instead of returning at
        // once on the old one; the next wait checks that it is the expected id.
        session.put("client_id", "");
        login(user, user + "1234");
        waitFor(() -> session.getString("client_id").equals(id));
    }


    /** Taps "تحويل", agrees in the confirmation, and types the pass code when one is asked; returns what was confirmed. */
    private static String confirm(TransferActivity screen, String code) {
        click(screen, "تحويل");
        // The confirmation text is read before its button is pressed, while it is still the latest
        // dialog.
        String confirmed = dialogText();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the positive button's handler, which shows the pass-code
        // dialog or sends the request.
        shadowOf(Looper.getMainLooper()).idle();
        if (code == null) return confirmed;
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("ادخل رمز المرور", dialogText());
        // The pass-code dialog's input is reached with editIn, which takes the first EditText in
        // the dialog's tree.
        editIn(ask.getWindow().getDecorView()).setText(code);
        ((androidx.appcompat.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return confirmed;
    }

    /**
     * Depth-first search that returns the first EditText found, or null when the tree holds none.
     */
    private static EditText editIn(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** What the server holds, asked through the app's own request machinery and session. */
    static JSONObject api(Activity activity, String name, String... params) throws Exception {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // params are name and value pairs in order; an odd count throws at params[i + 1].
        for (int i = 0; i < params.length; i += 2) map.put(params[i], params[i + 1]);
        // A one-element array lets the listener lambda store the answer, which waitFor then polls.
        String[] answer = new String[1];
        ApiTask task = new ApiTask(activity, map, null, null, name);
        // The listener is set before the task runs, so it is in place when the answer comes back.
        task.listener = (response, tag, args) -> answer[0] = response;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppUtils.buildRequest(name, "POST"));
        waitFor(() -> answer[0] != null);
        return new JSONObject(answer[0]);
    }
}
