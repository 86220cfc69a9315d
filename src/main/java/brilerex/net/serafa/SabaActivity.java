/*
 * Runs a payment screen that reads a mobile number and an amount, sends bill or query requests and
 * a balance request through ApiTask, and shows the replies. Each request is tagged with a key and
 * this activity is the listener, so every reply arrives in onResponse, which branches on that key.
 * Depending on the key, it updates the name, result or balance text, or rebuilds the unit radio
 * buttons. Buttons are disabled before a request is sent and re-enabled once a reply for any key
 * except getnametel has been handled. A contact picker fills the number field, and touches outside
 * a focused text field hide the keyboard.
 */
package brilerex.net.serafa;

import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.LocalDatabase;
import brilerex.net.serafa.support.ResponseListener;
import brilerex.net.serafa.support.SessionStore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SabaActivity extends AppCompatActivity implements ResponseListener {
    public EditText amountInput;
    public TextView balanceText;
    public Button billButton;
    public EditText mobileInput;
    public TextView nameText;
    public Button queryButton;
    public TextView resultText;
    private LocalDatabase db;
    /**
     * Sent as the isserver parameter by loadBalance, which sets it back to "0" right after reading
     * it, so any other value applies to one balance request only.
     */
    private String isServerFlag = "0";
    /**
     * Last owner name shown for the entered number; it comes from the server reply or the contact
     * lookup, or it is empty.
     */
    String contactName = "";
    /**
     * Extra values from the most recent ApiTask reply; a first value of "0" makes onResponse cache
     * the balance rows in the local database.
     */
    private String[] resultArgs;
    private SessionStore prefs;
    private RadioGroup unitsGroup;
    /**
     * Request code passed to startActivityForResult so that onActivityResult can tell the
     * contact-picker result apart from other results.
     */
    public static int contactRequestCode = 409;

    /**
     * Asks the getbalancebycurid endpoint for the balance; the reply comes back to onResponse
     * under the key getbalance.
     */
    public void loadBalance() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("isserver", isServerFlag);
        isServerFlag = "0";
        String[] urls = AppUtils.buildRequest("getbalancebycurid", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "getbalance");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Posts the current mobile and amount fields to the sabaphone endpoint, with purpose as action
     * and prevError as num. Both bill and query call it with an empty num, and the reply reaches
     * onResponse under the key saba.
     */
    public void sendPayment(String purpose, String prevError) {
        String amount = amountInput.getText().toString();
        String mobile = mobileInput.getText().toString();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("action", purpose);
        params.put("mobile", mobile);
        params.put("amount", amount);
        params.put("num", prevError);
        String[] urls = AppUtils.buildRequest("sabaphone", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "saba");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    @Override
    public void onResponse(String response, String key, String... extras) {
        // Kept for the caching checks below; extras may be null.
        this.resultArgs = extras;
        if (key.equals("getnametel")) {
            String ownerName = "";
            try {
                JSONObject jsonObject = new JSONObject(response);
                String serverName = jsonObject.getString("Name");
                // A name containing "!" is treated as no match, so the name is looked up in the
                // device contacts instead.
                if (!serverName.contains("!")) {
                    ownerName = serverName;
                    nameText.setText(ownerName);
                } else {
                    ownerName = AppUtils.getContactName(mobileInput.getText().toString().trim(), this);
                    if (!ownerName.isEmpty()) {
                        nameText.setText(ownerName);
                    } else {
                        nameText.setText("");
                        ownerName = "";
                    }
                }
                contactName = ownerName;
                return;
            } catch (Exception e) {
                ownerName = AppUtils.getContactName(mobileInput.getText().toString().trim(), this);
                if (!ownerName.isEmpty()) {
                    nameText.setText(ownerName);
                } else {
                    nameText.setText("");
                    ownerName = "";
                }
                contactName = ownerName;
                return;
            }
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            String resultCode = jsonObject.getString("resultCode");
            String resultDesc = jsonObject.getString("resultDesc");
            // A nonzero resultCode shows the description in the text tied to the request key: the
            // result text for saba and the balance text for getbalance.
            if (!resultCode.equals("0")) {
                if (key.equals("saba")) {
                    resultText.setText(resultDesc);
                }
                if (key.equals("getbalance")) {
                    balanceText.setText(resultDesc);
                }
            } else {
                if (key.equals("saba")) {
                    resultText.setText(resultDesc);
                    // opt returns null when balance is absent, so the balance label and the cache
                    // are only touched when the reply includes it.
                    if (jsonObject.opt("balance") != null) {
                        balanceText.setText(jsonObject.getString("balance"));
                        // Rows are saved only when the first extra is "0", and the database is
                        // closed after each save.
                        if (resultArgs != null && resultArgs[0].equals("0")) {
                            db.saveRows(LocalDatabase.balanceTable, AppUtils.jsonToList(jsonObject));
                            db.close();
                        }
                    }
                }
                if (key.equals("getsaba")) {
                    // Flattens each object in data into a string map by calling toString on every
                    // value, so showUnits gets plain key-value rows; for example,
                    // {"saba_id":7,"saba_price":500} becomes saba_id=7 and saba_price=500.
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject row = jsonArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator<String> it = row.keys();
                        while (it.hasNext()) {
                            String k = it.next();
                            try {
                                map.put(k, row.get(k).toString());
                            } catch (JSONException ignored) {
                            }
                        }
                        list.add(map);
                    }
                    // Runs inside the try, so an exception thrown by showUnits, such as a bad unit
                    // id, ends in the error toast below.
                    showUnits(list);
                }
                if (key.equals("getbalance")) {
                    balanceText.setText(resultDesc);
                    if (resultArgs != null && resultArgs[0].equals("0")) {
                        db.saveRows(LocalDatabase.balanceTable, AppUtils.jsonToList(jsonObject));
                        db.close();
                    }
                }
            }
        } catch (Exception e) {
            // Any parse failure shows a short error toast, and control still reaches the button
            // re-enable below.
            Toast.makeText(this, "خطأ اثناء قراءة البيانات", Toast.LENGTH_SHORT).show();
        }
        // Re-enables both buttons whatever the key or outcome, undoing the disable done in bill
        // and query.
        billButton.setEnabled(true);
        queryButton.setEnabled(true);
    }

    /**
     * Replaces all radio buttons with one per unit. The text is the name, a dash and the price
     * with a YER suffix; the tag is that same price text; the view id is saba_id parsed as an int.
     * A null or non-numeric saba_id makes parseInt throw.
     */
    public void showUnits(ArrayList<HashMap<String, String>> units) {
        unitsGroup.removeAllViews();
        for (HashMap<String, String> unit : units) {
            String id = unit.get("saba_id");
            String name = unit.get("saba_unit");
            String price = unit.get("saba_price") + "YER";
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(name + "-" + price);
            radioButton.setTag(price);
            radioButton.setId(Integer.parseInt(id));
            unitsGroup.addView(radioButton);
        }
    }

    /**
     * Checks the amount first, then the mobile number. Only when both are filled does it ask for
     * confirmation, and the payment is sent only from the positive button.
     */
    public void bill(View view) {
        String amount = amountInput.getText().toString();
        String mobile = mobileInput.getText().toString();
        String msg;
        if (amount.equals("")) {
            msg = "من فضلك اكتب المبلغ  !";
        } else if (mobile.isEmpty()) {
            msg = "اكتب رقم الهاتف من فضلك!";
        } else {
            new AlertDialog.Builder(this).setTitle("تسديد سبأفون").setMessage("سيتم تسديد مبلغ: " + amount + " ريال من رصيدك! هل توافق؟").setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    billButton.setEnabled(false);
                    resultText.setText("جاري التنفيذ...");
                    sendPayment("bill", "");
                }
            }).setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
            // Returns so that the error dialog below is shown only when a check fails.
            return;
        }
        AppUtils.showMessage(this, "خطأ", msg);
    }

    public void selectContactNumber(View view) {
        Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(pickContact, contactRequestCode);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View view = getCurrentFocus();
        // Applies only to a focused EditText outside android.webkit views, and only on move or
        // release events.
        if (view != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && (view instanceof EditText) && !view.getClass().getName().startsWith("android.webkit.")) {
            int[] scrcoords = new int[2];
            view.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the parent's coordinates. With rawX 50, left 20
            // and a screen x of 100, x is 50 + 20 - 100 = -30, which is left of the view, so the
            // keyboard is hidden.
            float x = event.getRawX() + view.getLeft() - scrcoords[0];
            float y = event.getRawY() + view.getTop() - scrcoords[1];
            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom()) {
                AppUtils.hideKeyboard(this);
            }
        }
        // The event is always passed on, so hiding the keyboard never consumes the touch.
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == contactRequestCode) {
            Cursor cursor = managedQuery(data.getData(), null, null, null, null);
            cursor.moveToFirst();
            // Strips dashes, brackets, spaces and the listed prefixes from the picked number
            // before it is put in the mobile field and used for the name lookup.
            String number = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("-", "").replace(")", "").replace("(", "").replace("+967", "").replace("00967", "").replace(" ", "");
            mobileInput.setText(number);
            String name = AppUtils.getContactName(number, this);
            nameText.setText(name);
            contactName = name;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saba);
        prefs = new SessionStore(this);
        // The database name includes the stored client_id, so each client gets a separate local
        // store.
        db = new LocalDatabase(this, AppUtils.dbPrefix + "db" + prefs.getString("client_id"));
        AppUtils.setPageTitle(this, "سبأفون", "saba");
        resultText = findViewById(R.id.txtresult);
        mobileInput = findViewById(R.id.numbertel);
        amountInput = findViewById(R.id.amount);
        queryButton = findViewById(R.id.btnquery);
        billButton = findViewById(R.id.btnbill);
        balanceText = findViewById(R.id.txtbalance);
        unitsGroup = findViewById(R.id.radiounits);
        nameText = findViewById(R.id.txtnametel);
        // The views must be bound before this call, because the reply writes to balanceText and
        // the buttons.
        loadBalance();
    }

    /**
     * Only the mobile number is checked; sendPayment still sends the amount field as it is, even
     * if it is empty.
     */
    public void query(View view) {
        if (mobileInput.getText().toString().isEmpty()) {
            AppUtils.showMessage(this, "خطأ", "اكتب رقم الهاتف من فضلك!");
            return;
        }
        queryButton.setEnabled(false);
        resultText.setText("جاري التنفيذ...");
        sendPayment("query", "");
    }
}
