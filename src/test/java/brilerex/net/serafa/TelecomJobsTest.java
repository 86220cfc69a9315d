/*
 * Exercises the AdslActivity, PaidActivity and SabaActivity screens as agent ahmed, starting from
 * 500000 rials. A @Before method signs in, and open builds each screen and waits until its balance
 * reads FULL. The tests then drive queries, payments, offer handling and the checks done on the
 * screen or by the server. Expected amounts are either literal or derived with amountAfter from
 * query results, so each balance can be traced by subtraction.
 */
package brilerex.net.serafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

/** Landline/ADSL, Yemen Mobile and Sabafon screens against the stand-in server, as agent ahmed (500000 YER). */
public class TelecomJobsTest extends AppTestBase {
    /**
     * open waits for this exact text, so every screen a test needs must be opened before its first
     * charge, as the refresh test does.
     */
    private static final String FULL = "رصيدك: 500000.00 ريال يمني";

    @Before
    public void signIn() {
        login("ahmed", "ahmed1234");
    }

    @Test
    public void adslQueryAndBillAboveTheDebtLeaveACredit() {
        AdslActivity adsl = open(AdslActivity.class);
        type(adsl, R.id.numbertel, "01234567");
        // A query without a type radio button chosen is refused before any request is sent.
        click(adsl, "استعلام");
        assertEquals("اختر من فضلك النوع!", dialogText());
        adsl.findViewById(R.id.radioadsl).performClick();
        click(adsl, "استعلام");
        String prefix = "مديونية الانترنت ADSL للرقم 01234567: ";
        waitFor(() -> text(adsl, R.id.txtresult).startsWith(prefix));
        // The payment is the debt plus 500. setScale(0) has no rounding mode and throws if the
        // debt has a fraction, so a debt of 2300.00 gives 2800.
        BigDecimal paid = amountAfter(text(adsl, R.id.txtresult), prefix).add(new BigDecimal(500)).setScale(0);

        type(adsl, R.id.amount, paid.toPlainString());
        click(adsl, "تسديد");
        // The double space is part of the prompt text.
        assertTrue(dialogText().contains("سيتم تسديد  الرقم 01234567 مبلغ: " + paid));
        confirm();
        // For example, paying 2800 leaves 500000 - 2800 = 497200.00.
        waitFor(() -> text(adsl, R.id.txtbalance).equals("رصيدك: " + new BigDecimal(500000).subtract(paid).setScale(2) + " ريال يمني"));
        assertEquals("تم سداد فاتورة الانترنت ADSL للرقم 01234567 بمبلغ " + paid.setScale(2) + " ريال، المتبقي: -500.00 ريال",
                text(adsl, R.id.txtresult));

        // the same number asked as a telephone (00): the server keeps the excess as credit
        adsl.findViewById(R.id.radiolocal).performClick();
        click(adsl, "استعلام");
        waitFor(() -> text(adsl, R.id.txtresult).equals("مديونية الهاتف الثابت للرقم 01234567: -500.00 ريال"));
    }

    @Test
    public void mobileLineQueryLoanOfferPaymentBillAndOffers() {
        PaidActivity paid = open(PaidActivity.class);
        String mobile = "771234565"; // a prepaid line with a loan (stand-in: numbers ending in 5)
        type(paid, R.id.numbertel, mobile);
        click(paid, "استعلام عن الرصيد");
        String prefix = "نوع الخط: دفع مسبق - رصيد الخط: ";
        waitFor(() -> text(paid, R.id.txtStatusMobile).startsWith(prefix));
        BigDecimal lineBalance = amountAfter(text(paid, R.id.txtStatusMobile), prefix);
        Spinner offers = paid.findViewById(R.id.listOffers);
        // Four entries, with index 0 not an offer.
        assertEquals(4, offers.getCount());
        assertEquals("باقة مزايا الشهرية / 1200", offers.getItemAtPosition(1));
        select(offers, 1);
        // Picking an offer copies its price into the amount field as a double string.
        assertEquals("1200.0", text(paid, R.id.amount));

        click(paid, "استعلام عن السلفة");
        waitFor(() -> "الرقم متسلف".equals(dialogText()));
        // The loan query ticks checksolfa and raises the amount from 1200 to 1320, which is 120
        // more or ten percent of 1200.
        assertTrue(((CheckBox) paid.findViewById(R.id.checksolfa)).isChecked());
        assertEquals("1320.0", text(paid, R.id.amount));

        click(paid, "تسديد الباقة");
        assertTrue(dialogText().contains("بمبلغ: 1320.0"));
        confirm();
        // 500000 - 1320 = 498680.
        waitFor(() -> text(paid, R.id.txtbalance).equals("رصيدك: 498680.00 ريال يمني"));
        assertEquals("تم سداد باقة مزايا الشهرية للرقم " + mobile + " بمبلغ 1320.00 ريال", text(paid, R.id.txtResponsebaga));
        click(paid, "استعلام عن السلفة");
        // After paying the offer with the loan, the line no longer has a loan.
        waitFor(() -> "الرقم غير متسلف".equals(dialogText()));

        type(paid, R.id.amount, "500");
        click(paid, "تسديد رصيد");
        confirm();
        // 498680 - 500 = 498180, and the line's balance grows by the same 500.
        waitFor(() -> text(paid, R.id.txtbalance).equals("رصيدك: 498180.00 ريال يمني"));
        assertEquals("تم شحن رصيد يمن موبايل للرقم " + mobile + " بمبلغ 500.00 ريال، رصيد الرقم الان: "
                + lineBalance.add(new BigDecimal(500)).setScale(2) + " ريال", text(paid, R.id.txtResponsebaga));

        select(offers, 2);
        click(paid, "تفعيل الباقة");
        waitFor(() -> text(paid, R.id.txtResponsebaga).equals("تم تفعيل باقة فورجي 5 جيجا للرقم " + mobile));
        click(paid, "الباقات المشترك فيها");
        // Two offers are now active: the one paid above and the one just activated.
        waitFor(() -> text(paid, R.id.txtStatusMobile).equals("نوع الخط: دفع مسبق - الباقات الفعالة: 2"));
        ViewGroup rows = paid.findViewById(R.id.listQueryBagat);
        assertEquals(2, rows.getChildCount());
        assertTrue(((android.widget.TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).getText().toString()
                .startsWith("باقة مزايا الشهرية/ start date:"));
        // The renew and cancel buttons are looked up inside the first row, so they act on that
        // row's offer.
        findText(rows.getChildAt(0), "تحديث").performClick();
        waitFor(() -> text(paid, R.id.txtResponsebaga).equals("تم تجديد باقة مزايا الشهرية للرقم " + mobile));
        findText(rows.getChildAt(0), "الغاء").performClick();
        waitFor(() -> text(paid, R.id.txtResponsebaga).equals("تم الغاء باقة مزايا الشهرية للرقم " + mobile));
        click(paid, "الباقات المشترك فيها");
        waitFor(() -> text(paid, R.id.txtStatusMobile).equals("نوع الخط: دفع مسبق - الباقات الفعالة: 1"));
        refresh(paid); // renewal 1200 and new offer 2500 were charged too
        // 498180 - 1200 - 2500 = 494480.
        waitFor(() -> text(paid, R.id.txtbalance).equals("رصيدك: 494480.00 ريال يمني"));
    }

    @Test
    public void sabafonQueryAndBill() {
        SabaActivity saba = open(SabaActivity.class);
        type(saba, R.id.numbertel, "712345678");
        click(saba, "استعلام");
        String prefix = "رصيد الرقم 712345678: ";
        waitFor(() -> text(saba, R.id.txtresult).startsWith(prefix));
        BigDecimal lineBalance = amountAfter(text(saba, R.id.txtresult), prefix);
        billSaba(saba, "1000");
        // After billSaba the confirm prompt is still the latest dialog, so its text can be checked
        // after the fact.
        assertEquals("سيتم تسديد مبلغ: 1000 ريال من رصيدك! هل توافق؟", dialogText());
        waitFor(() -> text(saba, R.id.txtbalance).equals("رصيدك: 499000.00 ريال يمني"));
        assertEquals("تم شحن رصيد سبأفون للرقم 712345678 بمبلغ 1000.00 ريال، رصيد الرقم الان: "
                + lineBalance.add(new BigDecimal(1000)).setScale(2) + " ريال", text(saba, R.id.txtresult));
    }

    @Test
    public void refreshActionReadsTheServerAndABillOverTheBalanceIsRefused() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home screen formats the balance with thousands separators and puts the currency on a
        // separate line.
        waitFor(() -> has(home, "500,000.00\nريال يمني"));
        AdslActivity adsl = open(AdslActivity.class);
        PaidActivity paid = open(PaidActivity.class);
        SabaActivity saba = open(SabaActivity.class);
        type(saba, R.id.numbertel, "712345678");
        billSaba(saba, "1000");
        waitFor(() -> text(saba, R.id.txtbalance).equals("رصيدك: 499000.00 ريال يمني"));
        // A charge made on one screen shows on the others only after each one is refreshed.
        refresh(adsl);
        refresh(paid);
        refresh(home);
        waitFor(() -> text(adsl, R.id.txtbalance).equals("رصيدك: 499000.00 ريال يمني")
                && text(paid, R.id.txtbalance).equals("رصيدك: 499000.00 ريال يمني")
                && has(home, "499,000.00\nريال يمني"));

        type(adsl, R.id.numbertel, "01234567");
        adsl.findViewById(R.id.radioadsl).performClick();
        type(adsl, R.id.amount, "600000");
        click(adsl, "تسديد");
        confirm();
        // An amount over the balance is refused by the server, and the balance label is left
        // unchanged.
        waitFor(() -> text(adsl, R.id.txtresult).equals("رصيدك غير كاف لاتمام العملية، المطلوب 600000.00 ورصيدك 499000.00 ريال يمني"));
        assertEquals("رصيدك: 499000.00 ريال يمني", text(adsl, R.id.txtbalance));
        type(adsl, R.id.amount, "1500");
        click(adsl, "تسديد");
        confirm();
        // 499000 - 1500 = 497500, and the Sabafon screen sees it after its refresh.
        waitFor(() -> text(adsl, R.id.txtbalance).equals("رصيدك: 497500.00 ريال يمني"));
        refresh(saba);
        waitFor(() -> text(saba, R.id.txtbalance).equals("رصيدك: 497500.00 ريال يمني"));
    }

    @Test
    public void adslStopsAMissingAmountOrNumberAndTheServerAWrongNumber() {
        AdslActivity adsl = open(AdslActivity.class);
        click(adsl, "تسديد");
        // The checks run in order: missing amount, non-numeric amount, type, then number. Each
        // click stops at the first one that fails.
        assertEquals("من فضلك اكتب المبلغ !", dialogText());
        type(adsl, R.id.amount, "12x");
        click(adsl, "تسديد");
        assertEquals("المبلغ غير صحيح!", dialogText());
        type(adsl, R.id.amount, "100");
        click(adsl, "تسديد");
        assertEquals("اختر من فضلك النوع!", dialogText());
        adsl.findViewById(R.id.radioadsl).performClick();
        click(adsl, "تسديد");
        assertEquals("اكتب رقم الهاتف من فضلك!", dialogText());
        // Clearing the latest dialog means the next assertion reads the dialog raised by the query
        // click, not the earlier one.
        ShadowDialog.reset();
        click(adsl, "استعلام");
        assertEquals("اكتب رقم الهاتف من فضلك!", dialogText());
        type(adsl, R.id.numbertel, "123");
        click(adsl, "استعلام");
        // A three-digit number passes the screen's checks and is rejected by the server, with no
        // charge made.
        waitFor(() -> text(adsl, R.id.txtresult).equals("الرقم غير صحيح"));
        assertEquals(FULL, text(adsl, R.id.txtbalance));
    }

    @Test
    public void mobileLineStopsAWrongNumberAmountOrOffer() {
        PaidActivity paid = open(PaidActivity.class);
        type(paid, R.id.numbertel, "77123456");
        click(paid, "استعلام عن الرصيد");
        // PaidActivity reports its refusals in txtResponsebaga rather than in a dialog.
        assertEquals("قم بكتابة رقم التلفون بشكل صحيح", text(paid, R.id.txtResponsebaga));
        click(paid, "الباقات المشترك فيها");
        assertEquals("قم بكتابة رقم التلفون بشكل صحيح", text(paid, R.id.txtResponsebaga));
        type(paid, R.id.numbertel, "771234567");
        // a line with no offers on sale: the offer buttons show and ask for an offer
        paid.onResponse("{\"resultCode\":\"0\",\"resultDesc\":\"نوع الخط\",\"data\":[],\"typepaid\":\"1\",\"offers\":[]}", "querybalance");
        click(paid, "تسديد الباقة");
        assertEquals("من فضلك اختر الباقة المطلوبة", text(paid, R.id.txtResponsebaga));
        click(paid, "استعلام عن الرصيد");
        waitFor(() -> text(paid, R.id.txtStatusMobile).startsWith("نوع الخط") && ((Spinner) paid.findViewById(R.id.listOffers)).getCount() > 1);
        ShadowDialog.reset();
        click(paid, "تسديد الباقة");
        // Even after the real query fills the offers, the placeholder at index 0 still counts as
        // no offer.
        assertEquals("من فضلك اختر الباقة المطلوبة", text(paid, R.id.txtResponsebaga));
        type(paid, R.id.amount, "0");
        click(paid, "تسديد رصيد");
        assertEquals("المبلغ غير صحيح", text(paid, R.id.txtResponsebaga));
        type(paid, R.id.numbertel, "7712345678");
        click(paid, "تسديد رصيد");
        // Both eight and ten digits are refused, while the nine-digit numbers above pass.
        assertEquals("قم بكتابة رقم التلفون بشكل صحيح", text(paid, R.id.txtResponsebaga));
        // Null after the reset shows that none of these refusals opened a dialog.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void sabafonStopsAMissingAmountOrNumberAndTheServerAWrongAmount() {
        SabaActivity saba = open(SabaActivity.class);
        click(saba, "تسديد");
        // This message has a double space, unlike the AdslActivity one.
        assertEquals("من فضلك اكتب المبلغ  !", dialogText());
        type(saba, R.id.amount, "100");
        click(saba, "تسديد");
        assertEquals("اكتب رقم الهاتف من فضلك!", dialogText());
        ShadowDialog.reset();
        click(saba, "استعلام");
        assertEquals("اكتب رقم الهاتف من فضلك!", dialogText());
        type(saba, R.id.numbertel, "123");
        click(saba, "استعلام");
        waitFor(() -> text(saba, R.id.txtresult).equals("الرقم غير صحيح"));
        type(saba, R.id.numbertel, "712345678");
        // The amount holds a letter O in place of a zero. It gets through to the confirm step, and
        // the server's refusal appears in txtresult with no charge.
        billSaba(saba, "1O0");
        waitFor(() -> text(saba, R.id.txtresult).equals("من فضلك اكتب مبلغاً صحيحاً"));
        assertEquals(FULL, text(saba, R.id.txtbalance));
    }

    private static <T extends Activity> T open(Class<T> screen) {
        // Waiting for FULL guarantees that the balance has loaded before any typing, but it only
        // succeeds while the balance is untouched.
        T activity = Robolectric.buildActivity(screen).setup().get();
        waitFor(() -> text(activity, R.id.txtbalance).equals(FULL));
        return activity;
    }

    private static void billSaba(SabaActivity saba, String amount) {
        // Types, clicks pay, and accepts the confirm prompt in one step.
        type(saba, R.id.amount, amount);
        click(saba, "تسديد");
        confirm();
    }


    private static BigDecimal amountAfter(String text, String prefix) {
        // Takes the text from the end of the prefix up to the next space, so "prefix 1234.50 ريال"
        // gives 1234.50. With no space after the number, indexOf returns -1 and substring throws.
        return new BigDecimal(text.substring(prefix.length(), text.indexOf(' ', prefix.length())));
    }
}
