/*
 * Lets a logged-in user pay an invoice from their balance to another account. It loads the
 * currency list and the balance for the chosen currency, and fills in the client name from a typed
 * or scanned account id. After the user confirms, it sends a transfer request. Every server call
 * runs an ApiTask with this activity as listener, and each reply comes back to onResponse, which
 * branches on the request type string. serverFlag is used once: each load method sends it and then
 * resets it to "0".
 */
package brilerex.net.serafa;

import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.LocalDatabase;
import brilerex.net.serafa.support.NumberToWords;
import brilerex.net.serafa.support.ResponseListener;
import brilerex.net.serafa.support.SessionStore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the replies of all four request types ("getbalance", "getclient", "getcurrencies",
 * "transferinside") through the single onResponse callback.
 */
public class PayOneline extends AppCompatActivity  implements ResponseListener {
    private TextView amountWordsView,balanceView,clientNameView;
    private EditText clientIdInput,invoiceNumberInput,amountInput;
    private Button payButton;
    private ProgressBar progressBar;
    private SessionStore session;
    /**
     * Rows from the last currencies reply. They line up with spinner positions shifted by one,
     * because position 0 is the placeholder.
     */
    private ArrayList<LinkedHashMap<String, Object>> currencyList;
    private Spinner currencySpinner;
    private LocalDatabase localDb;
    // pendingScanTarget: tag of the field that receives the next scan result
    private String pendingScanTarget = "", serverFlag = "0",selectedCurrencyId = "0";
    /**
     * Extra arguments of the most recent reply. Their first element decides whether successful
     * data is also cached in localDb.
     */
    private String[] lastRequestArgs;

    private void initViews() {
        amountWordsView = (TextView) findViewById(R.id.txtnumarabic);
        currencySpinner = (Spinner) findViewById(R.id.listcurrency);
        balanceView = (TextView) findViewById(R.id.txtbalance);
        clientIdInput = (EditText) findViewById(R.id.tocid);
        invoiceNumberInput = (EditText) findViewById(R.id.invoicenumber);
        amountInput = (EditText) findViewById(R.id.amount);
        payButton = (Button) findViewById(R.id.btnpay);
        clientNameView = (TextView) findViewById(R.id.txtclientname);
        // Looks up the client name only when the id field loses focus and is not empty, so nothing
        // is requested while the user is typing.
        clientIdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    String id = clientIdInput.getText().toString();
                    if (!id.isEmpty()) {
                        loadClientName(id);
                    }
                }
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder entry, so position p maps to currencyList index
                // p-1. For example, position 2 reads the row at index 1 and requests that
                // currency's balance.
                if (position > 0) {
                    String curid = currencyList.get(position - 1).get("id").toString();
                    selectedCurrencyId = curid;
                    loadBalance(curid);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        amountInput.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String val = amountInput.getText().toString();
                // Allowing at most 18 digits keeps Long.parseLong from overflowing, since a long
                // holds up to 9223372036854775807 (19 digits). Input such as "12.5", an empty
                // field or a 19-digit value clears the words instead.
                if(val.matches("\\d{1,18}")) {
                    String text = NumberToWords.convert(Long.parseLong(val));
                    // The currency name is added to the words only when a real currency is
                    // selected.
                    if (currencySpinner.getSelectedItemPosition() > 0) {
                        text = text + " " + currencySpinner.getSelectedItem();
                    }
                    amountWordsView.setText(text);
                } else amountWordsView.setText("");
            }
        });
    }

    public void refreshAll(){
        // The flag must be set again before loadBalance, because loadCurrencies resets it to "0"
        // right after reading it.
        this.serverFlag = "1";
        loadCurrencies();
        this.serverFlag = "1";
        loadBalance(selectedCurrencyId);
    }

    public void loadBalance(String curid) {
        LinkedHashMap<String, String> connParam = new LinkedHashMap<>();
        connParam.put("curid", curid);
        connParam.put("isserver", this.serverFlag);
        // Reset right after being read, so any later load sends "0" unless serverFlag is set again
        // first.
        this.serverFlag = "0";
        String[] strarr = AppUtils.buildRequest("getbalancebycurid", "POST");
        ApiTask newTask = new ApiTask(this, connParam, null, null,"getbalance");
        newTask.listener = this;
        newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strarr);
    }

    @Override
    public void onResponse(String result, String type, String... args) {
        this.lastRequestArgs = args;
        try {
            JSONObject jsObj = new JSONObject(result);
            String resultCode = jsObj.getString("resultCode"), resultDesc = jsObj.getString("resultDesc");
            if (resultCode.equals("0")) {
                if (type.equals("getbalance")) {
                    balanceView.setText(resultDesc);
                    // Caches the balance row only when the first reply argument is "0". The
                    // database is closed right after each write.
                    if (lastRequestArgs != null && lastRequestArgs[0].equals("0")) {
                        this.localDb.saveRows(this.localDb.balanceTable, AppUtils.jsonToList(jsObj));
                        this.localDb.close();
                    }
                }else if (type.equals("getclient")) {
                    clientNameView.setText(resultDesc);
                }
                if (type.equals("getcurrencies")) {
                    JSONArray arrObj = jsObj.getJSONArray("data");
                    ArrayList<LinkedHashMap<String, Object>> data = new ArrayList<LinkedHashMap<String, Object>>();
                    for (int index = 0; index < arrObj.length(); index++) {
                        JSONObject row = arrObj.getJSONObject(index);
                        LinkedHashMap<String, Object> dataRow = new LinkedHashMap<String, Object>();
                        Iterator<String> jsonIt = row.keys();
                        while(jsonIt.hasNext()) {
                            String key = jsonIt.next();
                            try {
                                // Each value is stored as its string form, so later code can call
                                // toString() on "id" and "curr_name" without any casts.
                                dataRow.put(key, row.get(key).toString());
                            } catch (JSONException e) {}
                        }
                        data.add(dataRow);
                    }
                    showCurrencies(data);
                    // Returns early, so the button and progress-bar reset at the end of this
                    // method does not run for currency replies.
                    return;
                } else if (type.equals("transferinside")) {
                    // The reply may carry an updated balance. When it does, the balance is shown
                    // and cached under the same first-argument rule as for getbalance.
                    if(jsObj.opt("balance") != null) {
                        balanceView.setText(jsObj.getString("balance"));
                        if (lastRequestArgs != null && lastRequestArgs[0].equals("0")) {
                            this.localDb.saveRows(this.localDb.balanceTable, AppUtils.jsonToList(jsObj));
                            this.localDb.close();
                        }
                    }
                    androidx.appcompat.app.AlertDialog.Builder altDialog = new androidx.appcompat.app.AlertDialog.Builder(PayOneline.this);
                    altDialog.setMessage(resultDesc).setCancelable(false).setTitle("" + getResources().getString(R.string.mobilepay))
                                    .setPositiveButton("تم", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent i = new Intent();
                                            i.setClass(PayOneline.this, GallaryActivity.class);
                                            i.putExtra("section", "10");
                                            // Sets the session flag before GallaryActivity opens
                                            // with section "10". This screen then finishes, so
                                            // back navigation does not return to it.
                                            session.put("isserverpay", "1");
                                            startActivity(i);
                                            finish();
                                        }
                                    });
                    androidx.appcompat.app.AlertDialog alertObj = altDialog.create();
                    alertObj.show();
                }
            } else {
                // A failed transfer gets a dialog, while other failed requests only get a short
                // toast.
                if (type.equals("transferinside")) {
                    AppUtils.showMessage(this, "" + getResources().getString(R.string.mobilepay), resultDesc);
                } else {
                    Toast.makeText(this, "" + resultDesc, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
        // Reached after success, after failure and after the catch block, so the pay button turned
        // off in pay() is always turned back on for transfer replies.
        this.payButton.setEnabled(true);
        this.progressBar.setVisibility(View.GONE);
    }

    public void showCurrencies(ArrayList<LinkedHashMap<String, Object>> list) {
        currencyList = list;
        if(list != null && list.size() > 0) {
            // The currency list is written to the local table only when it is non-empty and the
            // first reply argument is "0".
            if (lastRequestArgs != null && lastRequestArgs[0].equals("0")) {
                this.localDb.saveRows(this.localDb.currenciesTable, list);
                this.localDb.close();
            }
        }
        ArrayList<String> names = new ArrayList<String>();
        // The placeholder goes first so that the spinner positions stay one ahead of currencyList
        // indices.
        names.add("اختر العملة");
        for(int i=0;i<list.size();i++) {
            names.add(list.get(i).get("curr_name").toString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, names);
        currencySpinner.setAdapter(adapter);
    }

    public void loadCurrencies() {
        LinkedHashMap<String, String> connParam = new LinkedHashMap<>();
        connParam.put("isserver",this.serverFlag);
        this.serverFlag = "0";
        String[] strarr = AppUtils.buildRequest("getcurrencies", "POST");
        ApiTask newTask = new ApiTask(this, connParam, null, null,"getcurrencies");
        newTask.listener = this;
        newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strarr);
    }

    public void loadClientName(String clientId) {
        LinkedHashMap<String, String> connParam = new LinkedHashMap<>();
        connParam.put("tocid",clientId);
        String strarr[] = AppUtils.buildRequest("getclientnamebyid", "POST");
        ApiTask newTask = new ApiTask(this, connParam, null, null, "getclient");
        newTask.listener = this;
        newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strarr);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan is parsed only for RESULT_OK. A cancelled scan leaves every field unchanged.
        if (resultCode == RESULT_OK) {
            com.google.zxing.integration.android.IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null) {
                String barcode = scanResult.getContents();
                // The stored tag picks the field to fill. For the account id, the name is loaded
                // directly, because setText does not trigger the focus-loss listener.
                if(this.pendingScanTarget.equals("tocid")) {
                    this.clientIdInput.setText(barcode);
                    loadClientName(barcode);
                }else if(this.pendingScanTarget.equals("invoicenumber")) {
                    this.invoiceNumberInput.setText(barcode);
                }else if(this.pendingScanTarget.equals("amount")) {
                    this.amountInput.setText(barcode);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.session = new SessionStore(this);
        // When no user is logged in, the method returns before the layout, the views and localDb
        // are set up.
        if(!this.session.isLoggedIn()){return;}
        setContentView(R.layout.activity_pay_oneline);
        // Each client id gets its own local database name.
        this.localDb = new LocalDatabase(this, AppUtils.dbPrefix + "db" + this.session.getString("client_id"));
        AppUtils.setPageTitle(this, getResources().getString(R.string.mobilepay),"payonline");
        this.initViews();
        // The first balance is requested with currency id "0", before any currency has been
        // chosen.
        loadBalance("0");
        loadCurrencies();
    }

    public void pay(View v) {
        String tocidval = this.clientIdInput.getText().toString();
        String invoiceval = this.invoiceNumberInput.getText().toString();
        String amountval = this.amountInput.getText().toString();
        String sname = "ريال يمني";
        int sposition = this.currencySpinner.getSelectedItemPosition();
        // The checks run in a fixed order: currency, account id, invoice, then amount. The first
        // one that fails shows its message and stops the payment.
        if(sposition  <= 0)
        {
            AppUtils.showMessage(this, "" + getResources().getString(R.string.mobilepay), "يجب اختيار العملة");

            return;
        }
        // The currency id is read before the other checks, using the same p-1 offset as the
        // spinner listener.
        String curid = currencyList.get(sposition-1).get("id").toString();
        if(tocidval.equals("") || !AppUtils.isNumeric(tocidval)){
            AppUtils.showMessage(this, "" + getResources().getString(R.string.mobilepay), "يجب التقاط او كتابة رقم حساب المركز");
            return;
        }
        if(invoiceval.equals("") || !AppUtils.isNumeric(invoiceval)){
            AppUtils.showMessage(this, "" + getResources().getString(R.string.mobilepay), "يجب التقاط او كتابة رقم الفاتورة");
        return;
    }
        if(amountval.equals("") || !AppUtils.isNumeric(amountval)){
        AppUtils.showMessage(this, "" + getResources().getString(R.string.mobilepay), "يجب التقاط او كتابة مبلغ الفاتورة");
        return;
    }
        if (this.currencySpinner.getSelectedItemPosition() > 0) {
            sname = this.currencySpinner.getSelectedItem().toString();
        }
        // Final copies of the values are needed because the confirm listener is an anonymous
        // class.
        final String tocid = tocidval;
        final String invoice = invoiceval;
        final String amount = amountval;
        final String curidval = curid;
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.mobilepay))
                .setMessage("سيتم خصم من رصيدك مبلغ وقدره:" +amount+sname+" الى حساب الوكيل: "+clientNameView.getText()+"  لدفع قيمة الفاتورة رقم  "+invoice+"  .\n هل توافق؟")
                .setIcon(R.drawable.ic_info)
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The button is disabled before sending so the transfer cannot be
                        // submitted twice. onResponse enables it again.
                        PayOneline.this.payButton.setEnabled(false);
                        PayOneline.this.progressBar.setVisibility(View.VISIBLE);
                        LinkedHashMap<String, String> connParam = new LinkedHashMap<>();
                        connParam.put("tocid", tocid);
                        connParam.put("amount", amount);
                        connParam.put("invoice", invoice);
                        connParam.put("curid", curidval);
                        String[] strarr = AppUtils.buildRequest("transferinside", "POST");
                        ApiTask newTask = new ApiTask(PayOneline.this, connParam, null, null,"transferinside");
                        newTask.listener = PayOneline.this;
                        newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strarr);
                    }
                })
                .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                    // Cancelling only closes the dialog, and no request is sent.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    public void scanToReader(View v) {
        // Records the pressed view's tag, for example "amount", so that onActivityResult knows
        // which field gets the scanned value.
        this.pendingScanTarget = v.getTag().toString();
        com.google.zxing.integration.android.IntentIntegrator mScanIntegrator = new com.google.zxing.integration.android.IntentIntegrator(this);
        mScanIntegrator.initiateScan();
    }
}
