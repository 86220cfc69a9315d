/*
 * Covers remittances: sending one, paying it out as a second agent, sending and receiving through
 * transfer companies, and editing one already sent. sendScreen and send fill the send form in the
 * same order each time, and the transfer number is read from the receipt popup. Outcomes are
 * checked on screen and through the server calls made by TransferJobsTest.api, which answers for
 * the agent now logged in. switchTo changes that agent mid-test. The Phones provider stands in for
 * both the contacts and the gallery picker.
 */
package brilerex.net.serafa;

import static brilerex.net.serafa.TransferJobsTest.api;
import static brilerex.net.serafa.TransferJobsTest.switchTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import brilerex.net.serafa.support.SessionStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J15-J19: remittances sent, paid out, sent and received through transfer companies, edited. */
public class RemittanceJobsTest extends AppTestBase {

    @Test
    public void remittanceSentByOneAgentIsPaidOutByAnother() throws Exception {
        SessionStore session = login("ahmed", "ahmed1234");
        MoneySendActivity send = sendScreen();
        // the receiver's number comes from the phone's contacts, into the field of the button's tag
        Robolectric.setupContentProvider(Phones.class, "com.android.contacts");
        // The contact button is found by its tag, and its result is written into the receiver
        // field.
        send.getWindow().getDecorView().findViewWithTag("rcvr").performClick();
        shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "1")));
        // "+967 733-111-222" arrives as the nine digits 733111222, and the sender field stays
        // empty.
        assertEquals("733111222", text(send, R.id.receivermobile));
        assertEquals("", text(send, R.id.sendermobile));

        String trnum = send(send, "100000", "سعيد علي", null);
        // The commission is 1% of the amount: 100,000 gives 1,000.
        assertEquals("مبلغ العمولة: 1000.00", text(send, R.id.txtpercent));
        Dialog note = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) note.findViewById(R.id.txtnotepopup)).getText().toString().contains("المدينة: عدن"));
        note.findViewById(R.id.btnsend).performClick();
        // The receipt's share button sends text with the transfer number. Its print button opens a
        // page with the number and t=out.
        assertTrue(shadowOf(send).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("رقم الحوالة: " + trnum));
        note.findViewById(R.id.btnprint).performClick();
        assertTrue(shadowOf(send).getNextStartedActivity().getStringExtra("url").contains("app/mexp/print?trnum=" + trnum + "&s=5&t=out"));
        select(send.findViewById(R.id.listcurrency), 1);
        // Choosing the currency again reloads the balance: 500,000 − 100,000 − 1,000 = 399,000.
        waitFor(() -> text(send, R.id.txtbalance).equals("رصيدك: 399000.00 ريال يمني"));
        // the names of known mobiles are looked up
        ((EditText) send.findViewById(R.id.receivermobile)).setText("733111222");
        ((EditText) send.findViewById(R.id.sendermobile)).setText("771000111");
        // Typing a mobile that is already known fills in the name that goes with it.
        waitFor(() -> text(send, R.id.receivername).equals("سعيد علي") && text(send, R.id.sendername).equals("محمد صالح"));
        assertTrue(api(send, "getdatagallary", "section", "4").getJSONArray("data").toString().contains(trnum));
        String sent = api(send, "getreportdetail", "curid", "1").getJSONArray("data").toString();
        assertTrue(sent.contains(trnum) && sent.contains("tr_percentadmin"));

        switchTo(session, "salem", "1002");
        // Both screens look up the remittance before either pays it, so the second payout tests a
        // number that was found but has already been paid.
        ReceiveMoneyActivity pay = find(trnum), late = find(trnum);
        assertTrue(findText(pay.findViewById(R.id.lindetail), "مبلغ الحوالة: 100000.00") != null);
        assertTrue(findText(pay.findViewById(R.id.lindetail), "اسم المستفيد: سعيد علي") != null);
        assertTrue(findText(pay.findViewById(R.id.lindetail), "عمولة التسليم: 500.00") != null);
        // a photo from the gallery, then the transfer looked up again: the photo is not kept
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The same provider answers under the media authority, so the picked image URI gives one
        // file path.
        Robolectric.setupContentProvider(Phones.class, "media");
        click(pay, "المعرض");
        shadowOf(pay).receiveResult(shadowOf(pay).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
        GridView photos = pay.findViewById(R.id.imageslayout);
        assertEquals(1, photos.getAdapter().getCount());
        click(pay, "بحث");
        waitFor(() -> findText(pay.getWindow().getDecorView(), "تسليم") != null);
        // A new lookup clears the photo chosen before it.
        assertEquals(0, photos.getAdapter().getCount());
        ((EditText) pay.findViewById(R.id.regnum)).setText("01010123456");
        click(pay, "تسليم");
        popup("تم تسليم الحوالة بنجاح!").findViewById(R.id.btnprint).performClick();
        assertTrue(shadowOf(pay).getNextStartedActivity().getStringExtra("url").contains("trnum=" + trnum + "&s=5&t=in"));

        ((EditText) late.findViewById(R.id.regnum)).setText("01010123456");
        click(late, "تسليم");
        // The second screen's payout is refused, since the first has already paid it out.
        waitFor(() -> dialogText() != null && dialogText().startsWith("تم تسليم هذه الحوالة مسبقاً"));
        // The paying agent's balance, read through the API, shows the one payout only. The report
        // rows carry the payout commission, and the gallery record is marked "in".
        assertEquals("400500.00", api(pay, "getbalancebycurid", "curid", "1").getJSONArray("data").getJSONObject(0).getString("balance"));
        String rows = api(pay, "getreportdetail", "curid", "1").getJSONArray("data").toString();
        assertTrue(rows.contains(trnum) && rows.contains("tr_percentclnt"));
        JSONObject record = api(pay, "getdatagallary", "section", "4").getJSONArray("data").getJSONObject(0);
        assertEquals(trnum + " in", record.getString("trnum") + " " + record.getString("direction"));
    }

    @Test
    public void remittanceRefusals() throws Exception {
        login("ahmed", "ahmed1234");
        MoneySendActivity send = sendScreen();
        // With nothing filled, the currency is checked first and the city second.
        click(send, "ارسال");
        assertEquals("من فضلك اختر العملة", dialogText());
        select(send.findViewById(R.id.listcurrency), 3);
        click(send, "ارسال");
        assertEquals("من فضلك اختر المدينة", dialogText());
        ((EditText) send.findViewById(R.id.receivermobile)).setText("7331112");
        // A seven-digit receiver number is refused, since it must have nine digits.
        send(send, "500", "سعيد علي", "رقم تلفون المستلم يجب ان يكون تسعة ارقام فقط");
        ((EditText) send.findViewById(R.id.receivermobile)).setText("733111222");
        // 500 dollars plus the 1% commission of 5 needs 505, and the balance is 500.
        send(send, "500", "سعيد علي", "رصيدك غير كاف لاتمام العملية، المطلوب 505.00 ورصيدك 500.00 دولار امريكي");
        // a balance answer while the send is pending leaves the button off until the send's answer
        click(send, "ارسال");
        send.onResponse("{\"resultCode\":\"0\",\"resultDesc\":\"رصيدك: 500.00 دولار امريكي\"}", "getbalance", "1");
        // The balance answer came while the send was pending, so the button stays off until the
        // send's own answer arrives.
        assertFalse(send.findViewById(R.id.btnsend).isEnabled());
        waitFor(() -> send.findViewById(R.id.btnsend).isEnabled());

        ReceiveMoneyActivity pay = Robolectric.buildActivity(ReceiveMoneyActivity.class).setup().get();
        ((EditText) pay.findViewById(R.id.trnum)).setText("123");
        click(pay, "بحث");
        // Three digits is refused on the phone. Eight digits reaches the server, which does not
        // find the number.
        assertEquals("رقم الحوالة قصير جداً", dialogText());
        ((EditText) pay.findViewById(R.id.trnum)).setText("12345678");
        click(pay, "بحث");
        waitFor(() -> "رقم الحوالة غير موجود".equals(dialogText()));
    }

    @Test
    public void sendThroughTransferCompany() throws Exception {
        login("ahmed", "ahmed1234");
        MoneySendCmpActivity screen = Robolectric.buildActivity(MoneySendCmpActivity.class, new Intent()
                .putExtra("title", "ارسال عبر شركة تحويل").putExtra("serviceId", "101")).setup().get();
        waitLists(screen);
        ((EditText) screen.findViewById(R.id.amount)).setText("10000");
        select(screen.findViewById(R.id.listcurrency), 1);
        // Choosing a currency shows the sending fee as a dialog: 300 for 10,000.
        waitFor(() -> "عمولة الارسال: 300.00 ريال يمني".equals(dialogText()));
        assertEquals("300.00", text(screen, R.id.sumprcnt));
        // A lone dot in the agent's commission leaves the total at 300. The field is cleared again
        // before sending.
        type(screen, R.id.prcntwakeel, ".");
        assertEquals("300.00", text(screen, R.id.sumprcnt));
        type(screen, R.id.prcntwakeel, "");
        select(screen.findViewById(R.id.listcmps), 1);
        fillParties(screen);
        click(screen, "ارسال");
        // 500,000 − 10,000 − 300 = 489,700.
        waitFor(() -> text(screen, R.id.txtbalance).equals("رصيدك: 489700.00 ريال يمني"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnprint).performClick();
        // The record id is taken from the print URL and used to fetch the saved record.
        Matcher id = Pattern.compile("page/print\\?id=(\\d+)&s=1").matcher(shadowOf(screen).getNextStartedActivity().getStringExtra("url"));
        assertTrue(id.find());
        JSONObject held = api(screen, "getdatagallary", "section", "0", "id", id.group(1)).getJSONArray("data").getJSONObject(0);
        assertEquals("ويسترن يونيون 733111222 300.00", held.getString("transfer_name") + " " + held.getString("recivermobile") + " " + held.getString("fee"));
    }

    @Test
    public void receiveThroughTransferCompany() throws Exception {
        login("ahmed", "ahmed1234");
        MoneyRcvCmpActivity screen = Robolectric.buildActivity(MoneyRcvCmpActivity.class, new Intent()
                .putExtra("title", "استلام عبر شركة تحويل").putExtra("serviceId", "102")).setup().get();
        waitLists(screen);
        ((EditText) screen.findViewById(R.id.transno)).setText("5551234");
        select(screen.findViewById(R.id.listcmps), 2);
        select(screen.findViewById(R.id.listcurrency), 3);
        ((EditText) screen.findViewById(R.id.amount)).setText("150");
        fillParties(screen);
        click(screen, "ارسال");
        popup("تم تسليم حوالة موني جرام رقم 5551234 بمبلغ 150.00 دولار امريكي");
        select(screen.findViewById(R.id.listcurrency), 3);
        // The dollar balance rises from 500 to 650 with the 150 received.
        waitFor(() -> text(screen, R.id.txtbalance).equals("رصيدك: 650.00 دولار امريكي"));
        String id = api(screen, "getdatagallary", "section", "0").getJSONArray("data").getJSONObject(0).getString("id");
        assertEquals("733111222", api(screen, "getdatagallary", "section", "0", "id", id)
                .getJSONArray("data").getJSONObject(0).getString("recivermobile"));
        // the same company and number a second time is refused
        ((EditText) screen.findViewById(R.id.transno)).setText("5551234");
        select(screen.findViewById(R.id.listcmps), 2);
        ((EditText) screen.findViewById(R.id.amount)).setText("150");
        fillParties(screen);
        click(screen, "ارسال");
        waitFor(() -> String.valueOf(dialogText()).startsWith("تم تسليم هذه الحوالة مسبقاً"));
    }

    @Test
    public void editRemittanceNamesMobilesAndNote() throws Exception {
        login("ahmed", "ahmed1234");
        String trnum = send(sendScreen(), "20000", "سعيد علي", null);
        MoneyEditActivity edit = Robolectric.buildActivity(MoneyEditActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.trnum)).setText(trnum);
        click(edit, "بحث");
        waitFor(() -> text(edit, R.id.rcv).equals("سعيد علي"));
        assertEquals("محمد صالح", text(edit, R.id.sendername));
        click(edit, "تعديل");
        // The edit screen refuses the sender name the remittance was sent with, as too short.
        assertEquals("اسم المرسل قصير جدا", dialogText());
        ((EditText) edit.findViewById(R.id.sendername)).setText("محمد صالح احمد");
        ((EditText) edit.findViewById(R.id.sendermobile)).setText("771000999");
        ((EditText) edit.findViewById(R.id.rcv)).setText("سعيد علي ناصر");
        ((EditText) edit.findViewById(R.id.rcvmobile)).setText("733111999");
        ((EditText) edit.findViewById(R.id.note)).setText("تعديل الاسم");
        click(edit, "تعديل");
        waitFor(() -> ("تم تعديل بيانات الحوالة رقم " + trnum + " بنجاح").equals(dialogText()));
        // The saved record is read back to show that all five edited fields were stored.
        JSONObject held = api(edit, "getmoneyinfobytrnum", "trnum", trnum).getJSONArray("data").getJSONObject(0);
        assertEquals("محمد صالح احمد 771000999 سعيد علي ناصر 733111999 تعديل الاسم", held.getString("tr_sender_name") + " "
                + held.getString("tr_sender_mobile") + " " + held.getString("tr_reciever_name") + " "
                + held.getString("tr_reciever_mobile") + " " + held.getString("tr_note"));
    }

    private static MoneySendActivity sendScreen() {
        MoneySendActivity screen = Robolectric.buildActivity(MoneySendActivity.class,
                new Intent().putExtra("title", "ارسال حوالة")).setup().get();
        Spinner city = screen.findViewById(R.id.listcity), place = screen.findViewById(R.id.listplace);
        // The screen is ready when it has four currencies, four cities and six places.
        waitFor(() -> ((Spinner) screen.findViewById(R.id.listcurrency)).getCount() == 4 && city.getCount() == 4 && place.getCount() == 6);
        return screen;
    }

    /** Fills and sends a remittance to Aden (Crater) from "محمد صالح"; the transfer number, or the refusal expected. */
    private static String send(MoneySendActivity screen, String amount, String receiver, String refusal) {
        ((EditText) screen.findViewById(R.id.amount)).setText(amount);
        Spinner currency = screen.findViewById(R.id.listcurrency);
        // Position 0 means no currency is chosen yet. Choosing one loads the commission, which is
        // waited for before going on.
        if (currency.getSelectedItemPosition() == 0) {
            select(currency, 1);
            waitFor(() -> text(screen, R.id.txtpercent).startsWith("مبلغ العمولة"));
        }
        select(screen.findViewById(R.id.listcity), 2);
        Spinner place = screen.findViewById(R.id.listplace);
        // Choosing the city reloads the places, so the wait makes sure the place is picked from
        // the new list of three.
        waitFor(() -> place.getCount() == 3);
        select(place, 1);
        ((EditText) screen.findViewById(R.id.sendername)).setText("محمد صالح");
        ((EditText) screen.findViewById(R.id.sendermobile)).setText("771000111");
        ((EditText) screen.findViewById(R.id.receivername)).setText(receiver);
        // A receiver number already filled in, as from the contacts, is kept.
        if (text(screen, R.id.receivermobile).isEmpty())
            ((EditText) screen.findViewById(R.id.receivermobile)).setText("733111222");
        click(screen, "ارسال");
        if (refusal != null) {
            waitFor(() -> refusal.equals(dialogText()));
            return null;
        }
        // On success the transfer number is read from the newest receipt popup; if no digits
        // follow the label, the test fails.
        Matcher m = Pattern.compile("رقم الحوالة: (\\d+)").matcher(
                ((TextView) popup("رقم الحوالة: ").findViewById(R.id.txtnotepopup)).getText());
        assertTrue(m.find());
        return m.group(1);
    }

    /** The receipt popup (custom_popup_note) shown last, once its text holds the given text. */
    private static Dialog popup(String holding) {
        // Waits until the newest dialog has a note view whose text holds the given words. Dialogs
        // without that view are skipped.
        waitFor(() -> {
            Dialog last = ShadowDialog.getLatestDialog();
            TextView note = last == null ? null : last.findViewById(R.id.txtnotepopup);
            return note != null && note.getText().toString().contains(holding);
        });
        return ShadowDialog.getLatestDialog();
    }

    private static ReceiveMoneyActivity find(String trnum) {
        ReceiveMoneyActivity screen = Robolectric.buildActivity(ReceiveMoneyActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.trnum)).setText(trnum);
        click(screen, "بحث");
        // The lookup has finished once a view with the deliver label appears anywhere in the
        // window.
        waitFor(() -> findText(screen.getWindow().getDecorView(), "تسليم") != null);
        return screen;
    }

    private static void waitLists(Activity screen) {
        Spinner currency = screen.findViewById(R.id.listcurrency), cmps = screen.findViewById(R.id.listcmps);
        // Ready once both spinners hold four entries and the balance has loaded.
        waitFor(() -> currency.getCount() == 4 && cmps.getCount() == 4 && text(screen, R.id.txtbalance).startsWith("رصيدك"));
    }

    private static void fillParties(Activity screen) {
        ((EditText) screen.findViewById(R.id.sendername)).setText("علي احمد");
        ((EditText) screen.findViewById(R.id.sendermobile)).setText("771000111");
        ((EditText) screen.findViewById(R.id.receivername)).setText("John Smith");
        ((EditText) screen.findViewById(R.id.receivermobile)).setText("733111222");
    }

    /** The phone's contacts and gallery: one number, written as people store it, and one photo. */
    public static class Phones extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Every query returns the same one row with both columns, whatever the URI, columns or
         * filter. The contacts path reads the number, and the gallery path reads the file path.
         */
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.NUMBER, MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{"+967 733-111-222", "/sdcard/DCIM/id.jpg"});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
