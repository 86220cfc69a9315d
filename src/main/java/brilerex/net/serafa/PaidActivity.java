/*
 * Drives a screen that checks a phone number's account and offers, tops the number up, and adds,
 * renews or removes offers through server requests. Most actions check the number typed in
 * phoneInput, disable their button and start an ApiTask tagged with a response type. onResponse
 * later branches on that tag to update the views and re-enable the buttons. A successful
 * querybalance reply fills the parallel offerNames, offerKeys and offerPrices arrays through
 * populateOffers. paidOffer, activeOffer, clickSolfa and the spinner listener all index into those
 * arrays by spinner position, so that query must succeed before they run. The price field,
 * lookedUpName and serverFlag are shared between the user actions and the replies that change
 * them.
 */
package brilerex.net.serafa;

import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.SessionStore;
import brilerex.net.serafa.support.LocalDatabase;
import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.ResponseListener;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every ApiTask started here sets this activity as its listener, so all server replies arrive in
 * onResponse.
 */
public class PaidActivity extends AppCompatActivity implements ResponseListener {
public TextView balanceText;
public EditText phoneInput;
public TextView priceNote;
public CheckBox solfaCheckBox;
public EditText amountInput;
/**
 * Parallel arrays indexed by spinner position. Index 0 is the placeholder with key "0" and price
 * "0", and entry i+1 comes from the i-th item of the last querybalance data array.
 */
public String[] offerNames;
public String[] offerKeys;
public String[] offerPrices;
public  Spinner offerSpinner;
/**
 * Set from the "typepaid" field of querybalance and querybagat replies.
 */
public String paymentType ="";
public  LinearLayout bagatList;
public Button billBalanceButton;
public Button confirmButton;
public Button queryButton;
public Button activeButton;
public Button checkSolfaButton;
public TextView statusText;
public TextView mobileStatus;
    public TextView nameText;
    private LocalDatabase db;
/**
 * Amount last computed from the selected offer's price, plus 120 when the solfa box is checked. It
 * is shown in priceNote and copied into amountInput.
 */
public double price = 0;
    SessionStore session;
/**
 * Offer id of the last Remove or Renew button pressed in the bagat list, set together with
 * selectedRow.
 */
public String selectedOfferId = "";
public LinearLayout selectedRow;
    String lookedUpName = ""; // last name resolved for the number
@Override
protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paid);

        session = new SessionStore(this);
        // Without a logged-in session the views are never looked up and no balance is fetched.
        if (!session.isLoggedIn()) return;

        initViews();
        AppUtils.setPageTitle(this, "\u0631\u0635\u064a\u062f \u0648\u0628\u0627\u0642\u0627\u062a \u064a\u0645\u0646 \u0645\u0648\u0628\u0627\u064a\u0644", "paid");
        fetchBalance();
    }
    public void initViews() {
        // The database name joins the app prefix with the session client_id, so each client gets
        // its own local store for balance rows.
        db = new LocalDatabase(this, AppUtils.dbPrefix+"db"+session.getString("client_id"));
        balanceText = findViewById(R.id.txtbalance);
        phoneInput = findViewById(R.id.numbertel);
        queryButton = findViewById(R.id.btnQuery);
        statusText = findViewById(R.id.txtResponsebaga);
        offerSpinner = findViewById(R.id.listOffers);
        priceNote = findViewById(R.id.txtnoteprice);
        amountInput = findViewById(R.id.amount);
        solfaCheckBox = findViewById(R.id.checksolfa);
        confirmButton = findViewById(R.id.btnConfirmpaid);
        mobileStatus = findViewById(R.id.txtStatusMobile);
        activeButton = findViewById(R.id.btnActive);
        bagatList = findViewById(R.id.listQueryBagat);
        billBalanceButton = findViewById(R.id.btnBillBalance);
        checkSolfaButton = findViewById(R.id.btnCheckSolfa);
        nameText = findViewById(R.id.txtnametel);

    }
    /* -------------------- Contact Picker -------------------- */

    public static int contactPickRequest = 409;

    /**
     * Opens the system picker limited to phone-number rows; the choice comes back in
     * onActivityResult.
     */
    public void selectContactNumber(View view) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(pickIntent, contactPickRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == contactPickRequest) {
            // Reads the first row of the contact-phone URI returned by the picker.
            Cursor cursor = managedQuery(data.getData(), null, null, null, null);
            cursor.moveToFirst();
            // Separators and the country prefix are stripped so the result can pass the nine-digit
            // check used by the actions. For example, "(+967) 123-456-789" loses "-", ")", "(" and
            // "+967", leaving " 123456789", and removing spaces last gives "123456789".
            String number = cursor.getString(
                    cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER))
                .replace("-", "").replace(")", "").replace("(", "").replace("+967", "").replace("00967", "").replace(" ","");

            phoneInput.setText(number);

            // The name is also kept in lookedUpName, so the confirmation dialogs can still show it
            // when a later contact lookup for the typed number finds nothing.
            String name = AppUtils.getContactName(number,this);
            nameText.setText(name);
            lookedUpName = name;

        }
    }

    /* -------------------- Actions -------------------- */
    public void queryBalance(View view) {
        // Requests the number's account state and offers; the querybalance reply fills the spinner
        // and the bagat list. Only queryButton is disabled meanwhile, and onResponse re-enables
        // it.
        String mobile = phoneInput.getText().toString();

        // Each action uses this same check: the text must be non-empty, numeric per
        // AppUtils.isNumeric and exactly nine characters long.
        if (mobile.equals("") || !AppUtils.isNumeric(mobile) || mobile.length() != 9) {
            statusText.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }

        queryButton.setEnabled(false);
        statusText.setText("جاري التحميل...");

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("mobile", mobile);

        String[] api = AppUtils.buildRequest("mobilequerybalance", "POST");
        ApiTask querybalance = new ApiTask(this,params,null,null,"querybalance");
        querybalance.listener = this; // register listener
        querybalance.execute(api);


    }
    /**
     * Sends serverFlag as isserver and then resets it to "0", so a "1" set by refreshBalance
     * applies to this one request only; the reply is tagged getbalance.
     */
    public  void  fetchBalance() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("isserver", serverFlag );
        serverFlag="0";
        String[] api = AppUtils.buildRequest("getbalancebycurid", "POST");
        ApiTask balanceTask = new ApiTask(this,params,null,null,"getbalance");
        balanceTask.listener = this; // register this activity as listener
        // executeOnExecutor with the thread pool lets this request run alongside other tasks. The
        // plain execute calls elsewhere run one after another on AsyncTask's default serial
        // executor.
        balanceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, api);
    }
    public void queryBagat(View view) {
        // Fetches only the number's current offers; unlike queryBalance it disables no button, and
        // the reply is tagged querybagat.
        String mobile = phoneInput.getText().toString();

        if (mobile.equals("") || !AppUtils.isNumeric(mobile) || mobile.length() != 9) {
            statusText.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }

        statusText.setText("جاري التحميل...");

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("mobile", mobile);

        String[] api = AppUtils.buildRequest("android/queryBagat", "POST");
        ApiTask queryBagat = new ApiTask(this,params,null,null,"querybagat");
        queryBagat.listener = this;
        queryBagat.execute(api);
    }
    /**
     * One-shot flag: it is "1" only for the request that follows refreshBalance.
     */
    private String serverFlag="0";
    public void refreshBalance(){
        serverFlag ="1";
        fetchBalance();
    }
    /**
     * Inserts separators by character position into a compact timestamp: a dash after indexes 3
     * and 5, a space after 7 and colons after 9 and 11. So "12345678901234" becomes "1234-56-78
     * 90:12:34", a shorter "1234567" gets only "1234-56-7", and an empty string returns empty.
     */
    public String formatDate(String date) {
        String formatted = "";

        if (!date.equals("")) {
            char[] chars = date.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                String part = String.valueOf(chars[i]);

                if (i == 3 || i == 5) part += "-";    // yyyy-MM-dd
                if (i == 7) part += " ";              // dd + space + time
                if (i == 9 || i == 11) part += ":";    // HH:mm:ss

                formatted += part;
            }
        }

        return formatted;
    }
    public void paidOffer(View view) {
        String mobile = phoneInput.getText().toString();
        String amount = amountInput.getText().toString();

        // The index is read before validation, so offerKeys must already be filled by
        // populateOffers. Position 0 yields the placeholder key "0", which the check below
        // rejects.
        int selectedIndex = offerSpinner.getSelectedItemPosition();
        String offerKey = offerKeys[selectedIndex];
        if (mobile.equals("") || !AppUtils.isNumeric(mobile) || mobile.length() != 9) {
            statusText.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }

        if (offerKey.equals("0") || offerKey.equals("")) {
            statusText.setText("من فضلك اختر الباقة المطلوبة");
            return;
        }

        String title = offerNames[selectedIndex];
        // The contact name for the typed number takes priority; lookedUpName, from the picker or
        // the getnametel reply, is used only when the contacts give an empty name.
        String name = AppUtils.getContactName(mobile,this);
String name_data ="";
        if (name.isEmpty()&&!lookedUpName.isEmpty()){
            name_data=lookedUpName;
        }else {
            name_data=name;
        }
        // ✅ تجهيز رسالة التأكيد
        String msg = "سيتم تسديد الرقم:" + mobile + ". بمبلغ: " + amount + " ريال يمني \n"
                +name_data+"\n"+
                "هل توافق؟";

        // Nothing is sent until the user confirms. The positive button disables confirmButton and
        // sends mobile, amount and offer_key, with the reply tagged paidoffer.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(msg);
        alert.setIcon(R.drawable.ic_info);
        alert.setPositiveButton("موافق", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                confirmButton.setEnabled(false);
                statusText.setText("جاري التنفيذ...");


                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                params.put("mobile", mobile);
                // amount is the amountInput text captured when the dialog was built, either the
                // value set from the spinner, such as "620.0", or the user's edit.
                params.put("amount", amount);
                params.put("offer_key", offerKey);

                String[] api = AppUtils.buildRequest("billwactive", "POST");
                ApiTask paidoffer = new ApiTask(PaidActivity.this, params,null,null,"paidoffer");
                paidoffer.listener = PaidActivity.this;
                paidoffer.execute(api);
            }
        });
        alert.setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // cancel action
            }
        });
        // The builder keeps the last icon it is given, so this icon replaces ic_info set above.
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.show();
    }
    public  void  billBalance(View view)
    {
// Tops up the typed amount without choosing an offer. Besides the number check, the amount must
// pass isNumeric and must not be exactly "0".
String mobile = phoneInput.getText().toString();
String amount= amountInput.getText().toString();
if(mobile.equals("")||!AppUtils.isNumeric(mobile) || mobile.length() != 9)
{
    statusText.setText("قم بكتابة رقم التلفون بشكل صحيح");
    return;
}
        if(!AppUtils.isNumeric(amount) || amount.equals("0"))
        {
            statusText.setText("المبلغ غير صحيح");
            return;
        }
        String name = AppUtils.getContactName(mobile, this);
        String name_data ="";
        if (name.isEmpty()&&!lookedUpName.isEmpty()){
            name_data=lookedUpName;
        }else {
            name_data=name;
        }
        // ✅ تجهيز رسالة التأكيد
        String msg = "سيتم تسديد الرقم:" + mobile + ". بمبلغ: " + amount + "\n" +
                name_data+"\n"+
                "هل توافق؟";

        // After confirmation, billBalanceButton is disabled and mobile and amount go to
        // mobilebillbalance, with the reply tagged billbalance.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("تسديد رصيد يمن موبايل");
        alert.setMessage(msg)
                .setIcon(R.drawable.ic_info)
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        statusText.setText("جاري التحميل...");

                        billBalanceButton.setEnabled(false);
                        LinkedHashMap<String, String> params = new LinkedHashMap<>();
                        params.put("mobile", mobile);
                        params.put("amount", amount);

                        String[] api = AppUtils.buildRequest("mobilebillbalance", "POST");
                        ApiTask balancebill = new ApiTask(PaidActivity.this,params,null,null,"billbalance");
                        balancebill.listener=PaidActivity.this;
                        balancebill.execute(api);

                    }
                })
                .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
                )

                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }


    public void checkSolfa(View view) {
        // Asks the server for the number's solfa state; the checksolfa branch of onResponse shows
        // the answer and may tick solfaCheckBox and raise price.
        String mobile = phoneInput.getText().toString();

        if (mobile.equals("") || !AppUtils.isNumeric(mobile) || mobile.length() != 9) {
            statusText.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }

        statusText.setText("جاري التحميل...");
        checkSolfaButton.setEnabled(false);

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("mobile", mobile);

        String[] api = AppUtils.buildRequest("checksolfa", "POST");
        ApiTask task = new ApiTask(this,params,null,null,"checksolfa");
        task.listener = this;
        task.execute(api);
    }
    public void activeOffer(View view) {
        // Sends the spinner's selected offer key with action "New" through sendOfferAction.
        int selectedIndex = offerSpinner.getSelectedItemPosition();
        String offerKey = offerKeys[selectedIndex];
        String Action = "New";
        sendOfferAction(Action,offerKey);
    }
    public void sendOfferAction(String Action,String offerKey) {
            // Shared by activeOffer and the Remove and Renew buttons of the bagat list. For Remove
            // and Renew the key passed is the row's offerId rather than a spinner key.
            // activeButton stays disabled until the actionbaga reply re-enables it.
            String mobile = phoneInput.getText().toString();
            if(mobile.equals("")||!AppUtils.isNumeric(mobile) || mobile.length() != 9)
            {
                statusText.setText("قم بكتابة رقم التلفون بشكل صحيح");
                return;
            }
            statusText.setText("جاري تنفيذ العملية...");
            activeButton.setEnabled(false);

// Parameters
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("action", Action);
        params.put("bagakey", offerKey);
        params.put("mobile", mobile);

// API endpoint
        String[] api = AppUtils.buildRequest("actionoffermobile", "POST");

// Call server
        ApiTask task = new ApiTask(this,params,null,null,"actionbaga");
        task.listener = this;
        task.execute(api);

    }
public  void clickSolfa(View view){
    // Recomputes price from the selected offer's base price each time, so toggling the box never
    // adds 120 twice. With an offer priced "500", a checked box gives 620.0 and an unchecked one
    // 500.0; at the placeholder the base is "0", giving 120.0 or 0.0.
    int selectedIndex = offerSpinner.getSelectedItemPosition();
    price = Double.parseDouble(offerPrices[selectedIndex]);
    if(solfaCheckBox.isChecked()){
        price+=120;
    }
    priceNote.setText("سيتم تسديد الرقم بمبلغ:" + price + ". يمكنك تعديل المبلغ!");
    amountInput.setText(String.valueOf(price));
}
    /**
     * Extra arguments of the latest reply. When the first one is "0", balance replies are also
     * saved to the local database.
     */
    private String[] lastArgs;
    @Override
    public void onResponse(String response,String responseType, String... args) {
        // getnametel is handled first and returns. Every other reply is parsed for resultCode and
        // resultDesc, with "0" taken as success.
        lastArgs = args;

        /* ---------- Store name ---------- */
        if (responseType.equals("getnametel")) {
            // If the name contains "!", or the reply fails to parse, the code falls back to the
            // contact name for the typed number. lookedUpName ends up empty when neither source
            // gives a name.
            try {
                JSONObject nameObj = new JSONObject(response);
                String name = nameObj.getString("Name");

                if (!name.contains("!")) {
                    nameText.setText(name);
                } else {
                    String target= phoneInput.getText().toString().trim();
                    name = AppUtils.getContactName(target,this);
                    if(!name.isEmpty()){
                        nameText.setText(name);
                    }else{
                        name = "";
                        nameText.setText("");
                    }

                }
                lookedUpName = name;
            } catch (Exception e) {
                String target= phoneInput.getText().toString().trim();
                String name = AppUtils.getContactName(target,this);
                if(!name.isEmpty()){
                    nameText.setText(name);
                }else{
                    name = "";
                    nameText.setText("");
                }
                lookedUpName = name;
            }
            return;
        }

        // Any JSON error from here on, including a missing resultCode or resultDesc, jumps to the
        // catch that shows a read error. The buttons are re-enabled after that catch.
        try {
            JSONObject obj = new JSONObject(response);
            String resultCode = obj.getString("resultCode");
            String resultDesc = obj.getString("resultDesc");

            if (resultCode.equals("0")) {

                /* ---------- Query balance ---------- */
                if (responseType.equals("querybalance")) {
                    // Each data item is flattened into a string map so populateOffers can read
                    // baga_key, baga_arname and baga_price.
                    JSONArray jsonArray = obj.getJSONArray("data");

                    // Store in ArrayList
                    ArrayList<HashMap<String, String>> paidlist = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);

                        HashMap<String, String> map = new HashMap<>();
                        Iterator<String> keys = item.keys();

                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                Object val = item.get(key);
                                String v = val == null ? "" : val.toString();
                                map.put(key, v);
                            } catch (JSONException e) { }
                        }

                        paidlist.add(map);
                    }
                    // Call UI update function (an empty list leaves the placeholder alone)
                    populateOffers(paidlist);

                    // typepaid and offers are read after the spinner is filled, so if either key
                    // is missing the spinner is already updated when the read-error message
                    // appears.
                    paymentType = obj.getString("typepaid");
                    mobileStatus.setText(resultDesc);
                    statusText.setText("");

                    // Reveals the payment inputs at once, before any offer is picked in the
                    // spinner.
                    showPaymentFields();

                    // Bagat list
                    jsonArray = obj.getJSONArray("offers");

                    // Store in ArrayList
                     paidlist = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);

                        HashMap<String, String> map = new HashMap<>();
                        Iterator<String> keys = item.keys();

                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                Object val = item.get(key);
                                String v = val == null ? "" : val.toString();
                                map.put(key, v);
                            } catch (JSONException e) { }
                        }

                        paidlist.add(map);
                    }

                    // Call UI update function ONLY if not empty
                    if (paidlist.size() > 0) {
                        // An empty offers array leaves the previous bagat rows in place, since
                        // only showBagatList clears them.
                        showBagatList(paidlist);
                    }





                }

                /* ---------- Paid offer ---------- */
                if (responseType.equals("paidoffer")) {
                    statusText.setText(resultDesc);
                    amountInput.setText("");

                    // opt returns null for an absent key, so the balance is updated only when the
                    // reply carries one. The row is saved only when the first reply argument is
                    // "0", and db is closed after each save.
                    if (obj.opt("balance") != null) {
                        balanceText.setText(obj.getString("balance"));

                        if (lastArgs != null && lastArgs[0].equals("0")) {
                            db.saveRows(LocalDatabase.balanceTable,
                                    AppUtils.jsonToList(obj));
                            db.close();
                        }
                    }
                }

                /* ---------- Action bagat ---------- */
                if (responseType.equals("actionbaga")) {
                    // Reports the outcome of New, Remove and Renew alike.
                    statusText.setText(resultDesc);
                }

                /* ---------- Bill balance ---------- */
                if (responseType.equals("billbalance")) {
                    statusText.setText(resultDesc);
                    amountInput.setText("");

                    if (obj.opt("balance") != null) {
                        balanceText.setText(obj.getString("balance"));

                        if (lastArgs != null && lastArgs[0].equals("0")) {
                            db.saveRows(LocalDatabase.balanceTable,
                                    AppUtils.jsonToList(obj));
                            db.close();
                        }
                    }
                }
                // Uses the same flattening as the querybalance offers but leaves the spinner
                // untouched.
                if (responseType.equals("querybagat")) {
                    JSONArray jsonArray = obj.getJSONArray("data");

                    // Store in ArrayList
                    ArrayList<HashMap<String, String>> paidlist = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);

                        HashMap<String, String> map = new HashMap<>();
                        Iterator<String> keys = item.keys();

                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                Object val = item.get(key);
                                String v = val == null ? "" : val.toString();
                                map.put(key, v);
                            } catch (JSONException e) { }
                        }

                        paidlist.add(map);
                    }

                    // Call UI update function ONLY if not empty
                    if (paidlist.size() > 0) {
                        showBagatList(paidlist);
                    }

                    paymentType = obj.getString("typepaid");
                    mobileStatus.setText(resultDesc);
                    statusText.setText("");
                }
                /* ---------- Async balance ---------- */
                if (responseType.equals("getbalance")) {
                    // For getbalance, resultDesc carries the balance text itself.
                    balanceText.setText(resultDesc);

                    if (lastArgs != null && lastArgs[0].equals("0")) {
                        db.saveRows(LocalDatabase.balanceTable,
                                AppUtils.jsonToList(obj));
                        db.close();
                    }
                    // Returning here skips the button re-enabling below; fetchBalance never
                    // disabled any button.
                    return;
                }

            }

            /* ---------- Error cases ---------- */
            else {
                // Failures of querybagat and getbalance show no text; a failed getbalance then
                // falls through to re-enable the buttons.
                if (responseType.equals("paidoffer")) statusText.setText(resultDesc);
                if (responseType.equals("actionbaga")) statusText.setText(resultDesc);
                if (responseType.equals("billbalance")) statusText.setText(resultDesc);
                if (responseType.equals("querybalance")) statusText.setText(resultDesc);
            }

            /* ---------- Check solfa ---------- */
            if (responseType.equals("checksolfa")) {
                // "2" marks the number as having solfa. The box is ticked and 120 added only if it
                // was unchecked, so a repeated check adds nothing more. Unlike clickSolfa, this
                // adds to price as it stands rather than recomputing from the offer.
                if (obj.getString("solfa").equals("2")) {
                    AppUtils.showMessage(this, "فحص السلفة", "الرقم متسلف");
                    if (!solfaCheckBox.isChecked()) {
                        solfaCheckBox.setChecked(true);
                        price+=120.0;
                        priceNote.setText("سيتم تسديد الرقم بمبلغ:" + price + ". يمكنك تعديل المبلغ!");
                        amountInput.setText(String.valueOf(price));
                    }
                } else {
                    AppUtils.showMessage(this, "فحص السلفة", "الرقم غير متسلف");
                }
            }

        } catch (Exception ex) { statusText.setText("خطأ اثناء قراءة البيانات"); }

        // Reached after every reply except getnametel and a successful getbalance. It re-enables
        // all five action buttons, whichever one started the request.
        queryButton.setEnabled(true);
        confirmButton.setEnabled(true);
        activeButton.setEnabled(true);
        billBalanceButton.setEnabled(true);
        checkSolfaButton.setEnabled(true);
    }


    public void populateOffers(ArrayList<HashMap<String, String>> paidlist) {
        // The arrays are one longer than the list so index 0 can hold the placeholder. Two offers
        // give arrays of length 3, with entries 1 and 2 named "name / price".
        String[] finalOffername = new String[paidlist.size() + 1];
        String[] finalOfferkey = new String[paidlist.size() + 1];
        String[] finalOfferPrice = new String[paidlist.size() + 1];

        finalOfferPrice[0] = "0";
        finalOffername[0] = "اختر الباقة";
        finalOfferkey[0] = "0";
        String BagaKey;
        String BagaName;
        String BagaPrice;
        String finalBagaName;
        int currentIndex = 1;
        if (paidlist.size() > 0) {
            for (int b = 0; b < paidlist.size(); b++) {
                HashMap<String, String> list = paidlist.get(b);
                BagaKey = list.get("baga_key");
                BagaName = list.get("baga_arname");
                BagaPrice = list.get("baga_price");
                finalBagaName = BagaName + " / " + BagaPrice;
                finalOffername[currentIndex] = finalBagaName;
                finalOfferkey[currentIndex] = BagaKey;
                finalOfferPrice[currentIndex] = BagaPrice;
                currentIndex++;
            }
        }


        // The adapter shows finalOffername, so spinner positions line up with offerKeys and
        // offerPrices.
        ArrayAdapter adapter = new ArrayAdapter(PaidActivity.this, android.R.layout.simple_expandable_list_item_1, finalOffername);


        offerNames = finalOffername;
        offerKeys = finalOfferkey;
        offerPrices = finalOfferPrice;

        offerSpinner.setAdapter(adapter); // set the adapter to provide layout of rows and content
        offerSpinner.setVisibility(View.VISIBLE);
        // Each fill installs a new listener. Choosing a real offer sets price from its price
        // string, adds 120 if the solfa box is checked, writes the amount and reveals the payment
        // inputs; position 0 changes nothing.
        offerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    price = Double.parseDouble(offerPrices[position]);
                    if(solfaCheckBox.isChecked()){
                        price+=120;
                    }
                    priceNote.setText("سيتم تسديد الرقم بمبلغ:" + price + ". يمكنك تعديل المبلغ!");
                    amountInput.setText(String.valueOf(price));
                    priceNote.setVisibility(View.VISIBLE);
                    solfaCheckBox.setVisibility(View.VISIBLE);
                    confirmButton.setVisibility(View.VISIBLE);
                    amountInput.setVisibility(View.VISIBLE);
                    activeButton.setVisibility(View.VISIBLE);
                    billBalanceButton.setVisibility(View.VISIBLE);
                    checkSolfaButton.setVisibility(View.VISIBLE);
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }
    public void showBagatList(ArrayList<HashMap<String, String>> paidlist) {
        bagatList.removeAllViews(); // clear old list if refreshed

        // rowParams and a single btnParams instance are shared by every row built below.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                0, // width = 0
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        btnParams.weight = 50; // both buttons take all available width equally

        for (final HashMap<String, String> currentps : paidlist) {
            // offerId becomes the bagakey for Remove and Renew. Both dates go through formatDate,
            // which calls equals on its argument and so needs non-null strings.
            final String offerId = currentps.get("offerId");
            String offerName = currentps.get("offerName");
            final String offerStartDate = formatDate(currentps.get("offerStartDate"));
            final String offerEndDate = formatDate(currentps.get("offerEndDate"));

            // Vertical parent
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            // A final copy of row, so the click handlers can record which row they belong to.
            final LinearLayout theRow= row;
            // First line
            TextView txtbaga = new TextView(this);

            // Inner horizontal layout for buttons
            Button btnDelete = new Button(this);
            Button btnResend = new Button(this);
            LinearLayout btnLayout = new LinearLayout(this);
            btnLayout.setOrientation(LinearLayout.HORIZONTAL);
            btnLayout.setLayoutParams(rowParams);

            // Apply equal-width params
            btnDelete.setLayoutParams(btnParams);
            btnResend.setLayoutParams(btnParams);

            // Optional: color
            btnDelete.setTextColor(Color.parseColor("#e20b4a"));
            btnResend.setTextColor(Color.parseColor("#1b5e72"));

            // Set text
            txtbaga.setText(offerName + "/ start date:" + offerStartDate + "/ end date: " + offerEndDate);
            btnDelete.setTag(offerId);
            btnDelete.setText("الغاء");
            btnResend.setText("تحديث");

            // Add to inner layout
            btnLayout.addView(btnDelete);
            btnLayout.addView(btnResend);

            // Add everything to parent row
            row.addView(txtbaga);
            row.addView(btnLayout);

            // Apply border
            row.setBackgroundResource(R.drawable.bordershape);

            // Delete button action
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A missing offerId shows an error instead of sending a request.
                    String id = offerId;
                    if (id != null) {
                        String Action = "Remove";
                        sendOfferAction(Action,id);
                        // These are set even when sendOfferAction returned early on an invalid
                        // number.
                        selectedOfferId=id;
                        selectedRow=theRow;
                    } else {
                        statusText.setText("خطاء" );
                    }
                }
            });

            // Renew button action
            btnResend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = offerId;
                    if (id != null) {
                        String Action = "Renew";
                        sendOfferAction(Action,id);
                        selectedOfferId=id;
                        selectedRow=theRow;
                    } else {
                        statusText.setText("خطاء" );
                    }
                }
            });

            // Add row to list container
            bagatList.addView(row);
        }
        // Clears any loading text once the rows are drawn.
        statusText.setText("");
    }

    public void showPaymentFields() {
        // Shows the same seven views that the spinner listener reveals when an offer is chosen.
        priceNote.setVisibility(View.VISIBLE);
        solfaCheckBox.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        amountInput.setVisibility(View.VISIBLE);
        activeButton.setVisibility(View.VISIBLE);
        billBalanceButton.setVisibility(View.VISIBLE);
        checkSolfaButton.setVisibility(View.VISIBLE);
    }




    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }    // ==================== Dispatch Touch - Hide Keyboard ====================
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Hides the keyboard when a finger lifts or moves outside the focused text field.
        View view = getCurrentFocus();
        if (view != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && view instanceof EditText && !view.getClass().getName().startsWith("android.webkit.")) {
            int[] scrcoords = new int[2];
            view.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the field's parent coordinates, the same space as
            // the bounds tested below. For a field at screen x 100 with left 20, a touch at raw x
            // 90 gives 90 + 20 - 100 = 10, which is left of 20 and so outside.
            float x = event.getRawX() + view.getLeft() - scrcoords[0];
            float y = event.getRawY() + view.getTop() - scrcoords[1];
            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom())
                AppUtils.hideKeyboard(this);
        }
        // The event is always passed on, so hiding the keyboard never swallows the touch.
        return super.dispatchTouchEvent(event);
    }}
