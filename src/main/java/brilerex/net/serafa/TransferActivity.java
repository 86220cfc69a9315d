/*
 * Runs a screen for moving balance from the logged-in client to another account in a chosen
 * currency. Each request goes out as an ApiTask tagged with a form code, and onResponse branches
 * on that same code to update the views. The fields bound in onCreate, the currency list and the
 * last response args are shared between these requests and their responses. Balance and currency
 * replies may also be stored in a per-client local database. The transfer button is disabled while
 * a transfer is pending and is enabled again on every response path.
 */
package brilerex.net.serafa;

import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.LocalDatabase;
import brilerex.net.serafa.support.NumberToWords;
import brilerex.net.serafa.support.ResponseListener;
import brilerex.net.serafa.support.SessionStore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferActivity extends AppCompatActivity implements ResponseListener {

    /**
     * Name last returned by the account lookup, shown in the confirmation dialog; reset to empty
     * when a lookup fails.
     */
    public String selectedClientName = "";
    public EditText clientIdInput;
    public EditText amountInput;
    public EditText balanceInput;
    public TextView accountNameView;
    public TextView resultView;
    public TextView balanceView;
    public Button transferButton;
    private LinearLayout clientsLayout;
    private Spinner currencySpinner;
    /**
     * Rows behind the currency spinner, where spinner position p maps to row p - 1 because
     * position 0 is a placeholder label.
     */
    private ArrayList<LinkedHashMap<String, Object>> currencyList;
    private TextView arNumberView;
    private SessionStore prefs;
    /**
     * Sent as "isserver" with the next currency or balance request only, since each of those
     * methods resets it to "0" after reading it.
     */
    private String serverFlag = "0";
    private LocalDatabase database;
    /**
     * Currency id used for balance reloads; it comes from the "curid" extra and is then updated by
     * every spinner selection past the placeholder.
     */
    private String currentCurrencyId = "0";
    private EditText payanInput;
    /**
     * Extra args of the most recent response; a first value of "0" is the condition for writing
     * returned rows into the local database.
     */
    private String[] lastResponseArgs;
    /**
     * Static handle to the application context, set at the end of onCreate.
     */
    public static Context appContext;

    /**
     * Both assignments are needed because loadCurrencies resets the flag to "0", so without the
     * second one the balance request would go out with "0".
     */
    public void reloadBalance() {
        serverFlag = "1";
        loadCurrencies();
        serverFlag = "1";
        loadBalanceForCurrency(currentCurrencyId);
    }

    /**
     * Asks the server for the name of the account id; the reply arrives in onResponse under
     * "getclient" and fills the name view and selectedClientName.
     */
    public void loadClientName(String txtclientid) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("tocid", txtclientid);
        String[] url = AppUtils.buildRequest("getclientnamebyid", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "getclient");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Checks that a currency is selected and the amount is numeric, then sends the transfer
     * through AppUtils.withSession with the id of the selected currency row; the result arrives
     * under "daily".
     */
    public void submitTransfer(String txtclientid, String txtamount) {
        int spinnerPos = currencySpinner.getSelectedItemPosition();
        if (spinnerPos <= 0) {
            AppUtils.showMessage(this, "تحويل الى حساب",
                    "يجب اختيار العملة");
            return;
        }
        if (!AppUtils.isNumeric(txtamount)) {
            AppUtils.showMessage(this, "تحويل الى حساب",
                    "يجب كتابة المبلغ");
            return;
        }
        // Position 1 maps to row 0 because position 0 is the placeholder label.
        String curid = currencyList.get(spinnerPos - 1).get("id").toString();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("tocid", txtclientid);
        params.put("amount", txtamount);
        params.put("curid", curid);
        params.put("payan", payanInput.getText().toString());
        final String[] url = AppUtils.buildRequest("transferinside", "POST");
        AppUtils.withSession(this, params, () -> {
            // Runs only inside the session callback, so the progress text and disabled button
            // appear only when the request is actually sent; onResponse re-enables the button.
            resultView.setText("جاري التنفيذ...");
            transferButton.setEnabled(false);
            ApiTask task = new ApiTask(TransferActivity.this, params, null, null, "daily");
            task.listener = TransferActivity.this;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            return null;
        });
    }

    /**
     * Replaces every option in the group with one checked button. Once a client is picked this
     * way, the search results collapse to that choice.
     */
    public void addRadioOption(String text, String tag, RadioGroup radioGroup) {
        radioGroup.removeAllViews();
        RadioButton radioButton = new RadioButton(this);
        radioButton.setText(text);
        radioButton.setTag(tag);
        radioGroup.addView(radioButton);
        radioButton.setChecked(true);
    }

    /**
     * Parses the JSON reply and treats resultCode "0" as success. It then routes on the form code
     * the request was created with. A reply that cannot be parsed, or that lacks resultCode or
     * resultDesc, lands in the catch, which shows an error text. Any path that does not return,
     * such as an unknown form code, ends by enabling the transfer button.
     */
    @Override
    public void onResponse(String result, String formcode, String... args) {
        lastResponseArgs = args;
        String resultcode = "";
        String resultdesc = "";
        String balance = "";
        try {
            JSONObject jsonObj = new JSONObject(result);
            resultcode = jsonObj.getString("resultCode");
            resultdesc = jsonObj.getString("resultDesc");
            if (resultcode.equals("0")) {
                if (formcode.equals("daily")) {
                    resultView.setText(resultdesc);
                    transferButton.setEnabled(true);

                    // opt returns null when the key is absent, so the balance view is only updated
                    // when the transfer reply carries a balance.
                    if (jsonObj.opt("balance") != null) {
                        balance = jsonObj.getString("balance");
                        balanceView.setText(balance);

                        if (lastResponseArgs != null && lastResponseArgs[0].equals("0")) {
                            database.saveRows(database.balanceTable, AppUtils.jsonToList(jsonObj));
                            database.close();
                        }
                    }
                    // Stored under "isserverdaily" only after a successful transfer.
                    prefs.put("isserverdaily", "1");
                    return;
                } else if (formcode.equals("getclient")) {
                    accountNameView.setText(resultdesc);
                    selectedClientName = resultdesc;
                    return;
                } else if (formcode.equals("getbalance")) {
                    balanceInput.setText(resultdesc);
                    transferButton.setEnabled(true);
                    balanceView.setText(resultdesc);

                    if (lastResponseArgs != null && lastResponseArgs[0].equals("0")) {
                        database.saveRows(database.balanceTable, AppUtils.jsonToList(jsonObj));
                        database.close();
                    }
                    return;
                } else if (formcode.equals("getclientbyname")) {
                    // Turns each object in "data" into a map of its keys with every value turned
                    // into a string, then renders the list as radio options.
                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject c = jsonArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator<String> keys = c.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                map.put(key, c.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }
                        list.add(map);
                    }
                    showClientList(list);
                    return;
                } else if (formcode.equals("getcurrencies")) {
                    // Builds the currency rows the same way; the ids become strings, which
                    // populateCurrencySpinner depends on when it compares them with the "curid"
                    // extra.
                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                    ArrayList<LinkedHashMap<String, Object>> currencies = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject c = jsonArray.getJSONObject(i);
                        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                        Iterator<String> keys = c.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                map.put(key, c.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }
                        currencies.add(map);
                    }
                    populateCurrencySpinner(currencies);
                    return;
                }
            } else {
                // A failed lookup clears the remembered name so the confirmation dialog does not
                // show a stale account.
                if (formcode.equals("getclient") || formcode.equals("getclientbyname")) {
                    accountNameView.setText(resultdesc);
                    selectedClientName = "";
                    transferButton.setEnabled(true);
                    return;
                } else if (formcode.equals("daily")) {
                    resultView.setText(resultdesc);
                    transferButton.setEnabled(true);
                    return;
                } else if (formcode.equals("getbalance")) {
                    balanceInput.setText(resultdesc);
                    transferButton.setEnabled(true);
                    return;
                }
            }
        } catch (Exception e) {
            resultView.setText("خطأ اثناء قراءة البيانات");
        }
        transferButton.setEnabled(true);
    }

    /**
     * Rebuilds the search results as one radio group. A null or empty list leaves an empty group
     * in the layout, which clears the earlier results.
     */
    public void showClientList(ArrayList<HashMap<String, String>> list) {
        clientsLayout.removeAllViews();
        final RadioGroup clientGroup = new RadioGroup(this);
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                RadioButton rb = new RadioButton(this);
                // The label joins full_name and trade_name; id travels as the button tag and in
                // the click handler.
                final String clientname = list.get(i).get("full_name") + "/ " + list.get(i).get("trade_name");
                rb.setText(clientname);
                final String clientid = list.get(i).get("id");
                rb.setTag(clientid);
                clientGroup.addView(rb);
                rb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Picking a result fills the id field with the numeric id. Because that
                        // text is numeric, the id field's text watcher does not start another name
                        // search.
                        clientIdInput.setText(clientid);
                        accountNameView.setText(clientname);
                        addRadioOption(clientname, clientid, clientGroup);
                    }
                });
            }
        }
        clientsLayout.addView(clientGroup);
    }

    public void loadCurrencies() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("isserver", serverFlag);
        // Resets the flag right after use, so only this one request carries a previously set "1".
        serverFlag = "0";
        String[] url = AppUtils.buildRequest("getcurrencies", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "getcurrencies");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Called on each text change of the id field while the text is non-numeric; results arrive
     * under "getclientbyname".
     */
    public void searchClientsByName(String txtnameclient) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("txtnameclient", txtnameclient);
        String[] url = AppUtils.buildRequest("getclientsbyname", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "getclientbyname");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Fills the spinner with a placeholder at position 0 followed by each curr_name. If the
     * "curid" extra is numeric and matches a row id, that row is preselected: a matching row at
     * index 1 gives sel = 2.
     */
    public void populateCurrencySpinner(ArrayList<LinkedHashMap<String, Object>> list) {
        currencyList = list;
        if (list != null) {
            if (list.size() > 0) {
                // Rows are written to the local database only when the response args begin with
                // "0".
                if (lastResponseArgs != null && lastResponseArgs[0].equals("0")) {
                    database.saveRows(database.currenciesTable, list);
                    database.close();
                }
            }
        }
        List<String> labels = new ArrayList<String>();
        labels.add("اختر العملة");
        Bundle passedData = getIntent().getExtras();
        String pcurid = passedData != null ? passedData.getString("curid") : null;
        int sel = 0;
        for (int i = 0; i < list.size(); i++) {
            labels.add(list.get(i).get("curr_name").toString());
            if (pcurid != null && AppUtils.isNumeric(pcurid)) {
                if (list.get(i).get("id").equals(pcurid)) {
                    sel = i + 1;
                }
            }
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, labels);
        currencySpinner.setAdapter(dataAdapter);
        if (sel > 0) {
            // Setting a selection fires the spinner listener, which loads the balance for that
            // currency.
            this.currencySpinner.setSelection(sel);
        }
    }

    /**
     * Results arrive under "getbalance"; the flag is reset after use just as in loadCurrencies.
     */
    public void loadBalanceForCurrency(String curid) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("curid", curid);
        params.put("isserver", serverFlag);
        serverFlag = "0";
        String[] url = AppUtils.buildRequest("getbalancebycurid", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "getbalance");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    // Hides the keyboard when the user touches outside the focused text field
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Works in view coordinates: with the field on screen at x = 100, getLeft() = 20 and a
        // touch at raw x 50, x = 50 + 20 - 100 = -30, which is left of 20 and so outside the
        // field. Web views are excluded by class name.
        View v = getCurrentFocus();
        if (v != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
            int[] l = new int[2];
            v.getLocationOnScreen(l);
            float x = event.getRawX() + v.getLeft() - l[0];
            float y = event.getRawY() + v.getTop() - l[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                AppUtils.hideKeyboard(this);
            }
        }
        // The event is always passed on, so touches still reach their targets whether or not the
        // keyboard was hidden.
        return super.dispatchTouchEvent(event);
    }

    public void gotoContacts(View v) {
        Intent myIntent = new Intent();
        // Passes this activity's class as the "transferClass" extra to the contacts screen.
        myIntent.putExtra("transferClass", TransferActivity.class);
        myIntent.setClass(this, ContactsActivity.class);
        startActivity(myIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);
        // Without a login the layout is shown but no views are bound and no requests are sent.
        if (!new SessionStore(this).isLoggedIn()) {
            return;
        }
        prefs = new SessionStore(this);
        // The database name includes the stored client id, so each client has its own local
        // database.
        String dbname = AppUtils.dbPrefix + "db" + prefs.getString("client_id");
        database = new LocalDatabase(this, dbname);

        AppUtils.setPageTitle(this, "تحويل الى حساب", "transfer");

        accountNameView = (TextView) findViewById(R.id.txtname);
        resultView = (TextView) findViewById(R.id.txtresult);
        transferButton = (Button) findViewById(R.id.btntransfer);
        clientIdInput = (EditText) findViewById(R.id.toclient_id);
        amountInput = (EditText) findViewById(R.id.amount);
        balanceInput = (EditText) findViewById(R.id.balance);
        balanceView = (TextView) findViewById(R.id.txtbalance);
        clientsLayout = (LinearLayout) findViewById(R.id.linclients);
        currencySpinner = (Spinner) findViewById(R.id.listcurrency);
        arNumberView = (TextView) findViewById(R.id.txtarnumber);
        payanInput = (EditText) findViewById(R.id.payan);

        Bundle passedData = getIntent().getExtras();
        // A "curid" extra sets the currency for the first balance load and, through
        // populateCurrencySpinner, the preselected spinner row.
        if (passedData != null && passedData.containsKey("curid")) {
            currentCurrencyId = passedData.getString("curid");
        }
        // An "accountNumber" extra prefills the id field and starts the name lookup at once.
        if (passedData != null && passedData.getString("accountNumber") != null) {
            clientIdInput.setText(passedData.getString("accountNumber"));
            loadClientName(passedData.getString("accountNumber"));
        }

        // The two requests run in parallel on the thread pool, so their replies can arrive in
        // either order.
        loadCurrencies();
        loadBalanceForCurrency(currentCurrencyId);

        clientIdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Numeric ids are looked up only when focus leaves the field, not on every
                // keystroke.
                if (!hasFocus) {
                    String txtclientid = clientIdInput.getText().toString();
                    if (!txtclientid.isEmpty()) {
                        loadClientName(txtclientid);
                    }
                }
            }
        });
        clientIdInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String txtclientid = clientIdInput.getText().toString();
                if (!txtclientid.equals("")) {
                    // Non-numeric text is treated as a name and searched on each change.
                    if (!AppUtils.isNumeric(txtclientid)) {
                        searchClientsByName(txtclientid);
                    }
                }
            }
        });

        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int sel, long id) {
                // Position 0 is the placeholder and triggers nothing.
                if (sel > 0) {
                    String curid = currencyList.get(sel - 1).get("id").toString();
                    currentCurrencyId = curid;
                    loadBalanceForCurrency(curid);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        amountInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String amount = amountInput.getText().toString();
                // At most 18 digits keeps the value inside the range of a long, so parseLong
                // cannot overflow. Empty or non-digit text leaves the previous words text
                // unchanged.
                if (amount.matches("\\d{1,18}")) {
                    long num = Long.parseLong(amount);
                    String arabicnumber = NumberToWords.convert(num);
                    arNumberView.setText(arabicnumber);
                }
            }
        });
        appContext = getApplicationContext();
    }

    /**
     * Validates the id and amount in order and shows the first failure message. If both pass, it
     * asks for confirmation before calling submitTransfer, which checks the currency again. When
     * no currency is selected, the dialog uses the fixed default currency text.
     */
    public void transfer(View aview) {
        String msg = "";
        String title = "خطأ";
        String txtclientid = clientIdInput.getText().toString();
        String txtamount = amountInput.getText().toString();
        String currencyName = "ريال يمني";
        boolean done = false;
        if (txtclientid.isEmpty()) {
            msg = "من فضلك اكتب رقم العميل!";
        } else if (txtamount.isEmpty()) {
            msg = "من فضلك اكتب المبلغ المراد تحويله!";
        } else if (!AppUtils.isNumeric(txtamount)) {
            msg = "المبلغ غير صحيح!";
        } else done = true;

        if (done) {
            int spinnerPos = currencySpinner.getSelectedItemPosition();
            if (spinnerPos > 0) {
                currencyName = currencySpinner.getSelectedItem().toString();
            }

            new AlertDialog.Builder(this)
                    .setTitle("تحويل رصيد")
                    .setMessage("سيتم تحويل من رصيدك مبلغ وقدره:" + txtamount + currencyName + " الى حساب الوكيل: " + selectedClientName + ".\n هل توافق؟")
                    .setIcon(R.drawable.ic_info)
                    .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            submitTransfer(txtclientid, txtamount);
                        }
                    })
                    .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else
            AppUtils.showMessage(this, title, msg);
    }
}
