/*
 * Runs a currency buy-or-sell form. The "opt" intent extra decides which of the two price fields
 * feeds the local-currency total, and the form posts the deal to the server. onCreate reads the
 * option, wires the views and fires the balance and currency-list requests. Each ApiTask reports
 * back through onResponse, which dispatches on the request type string. The currencies list is
 * shared state: showCurrencies stores it and puts a placeholder first in the spinner, so every
 * lookup by spinner position subtracts one.
 */
package brilerex.net.serafa;

import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.LocalDatabase;
import brilerex.net.serafa.support.ResponseListener;
import brilerex.net.serafa.support.SessionStore;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class CurrBSActivity extends AppCompatActivity implements ResponseListener {

    private EditText amountYerField, amountField, salePriceField, buyPriceField;
    private Spinner currencySpinner;
    /**
     * Currency id sent with a submission; it is reset to "0" when the list is reloaded and set
     * from the spinner position in submit.
     */
    private String selectedCurrencyId = "0";
    private Button submitButton;
    /**
     * option holds the "opt" extra: "0" makes the buy price the active price, and any other value
     * uses the sale price. dialogTitle is set from it in onCreate and titles every message dialog.
     */
    private String option = "", dialogTitle = "";
    private ArrayList<LinkedHashMap<String, Object>> currencies;
    private SessionStore prefs;
    private LocalDatabase dbHelper;
    private TextView balanceText;
    /**
     * Extra arguments of the latest response; showCurrencies caches rows locally only when the
     * first one is "0".
     */
    private String[] resultArgs;

    public void initViews() {

        prefs = new SessionStore(this);
        // The local database name is built from the client id, so each logged-in client gets its
        // own cache.
        dbHelper = new LocalDatabase(this, AppUtils.dbPrefix + "db" + prefs.getString("client_id"));

        balanceText = findViewById(R.id.txtbalance);
        currencySpinner = findViewById(R.id.listcurrency);
        amountField = findViewById(R.id.amount);
        amountYerField = findViewById(R.id.amountyer);
        // The local-currency amount is only ever computed by the watchers and calculateTotal,
        // never typed.
        amountYerField.setEnabled(false);
        salePriceField = findViewById(R.id.ps);
        buyPriceField = findViewById(R.id.pb);

        // Each price watcher multiplies its own field by the amount, whatever the option is. A
        // change to the hidden price field can therefore overwrite the total.
        salePriceField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String amountPriceString = salePriceField.getText().toString();
                String amountString = amountField.getText().toString();
                // Nothing is written when either field is not numeric, so the previous total stays
                // visible. Example: price "250" and amount "100" give "25000.0", the Double's
                // string form.
                if (AppUtils.isNumeric(amountPriceString) && AppUtils.isNumeric(amountString)) {
                    Double amountPrice = Double.parseDouble(amountPriceString);
                    Double itemAmount = Double.parseDouble(amountString);
                    Double total = amountPrice * itemAmount;
                    amountYerField.setText(String.valueOf(total));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        buyPriceField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String amountPriceString = buyPriceField.getText().toString();
                String amountString = amountField.getText().toString();
                if (AppUtils.isNumeric(amountPriceString) && AppUtils.isNumeric(amountString)) {
                    Double amountPrice = Double.parseDouble(amountPriceString);
                    Double itemAmount = Double.parseDouble(amountString);
                    Double total = amountPrice * itemAmount;
                    amountYerField.setText(String.valueOf(total));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Picks the price the same way as calculateTotal: "0" uses the buy price, and any
                // other option uses the sale price.
                EditText etAmountPrice;
                if (option.equals("0"))
                    etAmountPrice = buyPriceField;
                else
                    etAmountPrice = salePriceField;
                String amountPriceString = etAmountPrice.getText().toString();
                String amountString = amountField.getText().toString();
                if (AppUtils.isNumeric(amountPriceString) && AppUtils.isNumeric(amountString)) {
                    Double amountPrice = Double.parseDouble(amountPriceString);
                    Double itemAmount = Double.parseDouble(amountString);
                    Double total = amountPrice * itemAmount;
                    amountYerField.setText(String.valueOf(total));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Position 0 is the placeholder entry, so selecting it changes nothing. Real
                // currencies start at 1 and map to index position - 1 in currencies.
                if (position > 0) {
                    amountYerField.setVisibility(View.VISIBLE);

                    // Only the price for the option is shown; for an option other than "0" or "1"
                    // both fields keep their layout visibility.
                    if (option.equals("0")) {
                        salePriceField.setVisibility(View.GONE);
                        buyPriceField.setVisibility(View.VISIBLE);
                    } else if (option.equals("1")) {
                        buyPriceField.setVisibility(View.GONE);
                        salePriceField.setVisibility(View.VISIBLE);
                    }

                    String currencyId = currencies.get(position - 1).get("id").toString();
                    // Requests the balance for the chosen currency; the reply arrives
                    // asynchronously as "getbalance".
                    loadBalance(currencyId);

                    String currencyPriceString, currencyBuyString;
                    currencyPriceString = currencies.get(position - 1).get("curr_price").toString();
                    currencyBuyString = currencies.get(position - 1).get("curr_buy").toString();
                    // Setting both texts fires both price watchers, the buy one last, so the total
                    // briefly reflects the buy price. calculateTotal then recomputes it with the
                    // option's price.
                    salePriceField.setText(currencyPriceString);
                    buyPriceField.setText(currencyBuyString);

                    calculateTotal();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

    }

    public void loadBalance(String curID) {
        String[] res;
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("curid", curID);

        res = AppUtils.buildRequest("getbalancebycurid", "POST");

        // The rType "getbalance" is what onResponse uses to route the reply into balanceText.
        ApiTask task = new ApiTask(this, params, null, null, "getbalance");
        task.listener = this;
        // Runs on the thread pool, so this request and the currency-list request from onCreate can
        // finish in either order.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, res);
    }

    @Override
    public void onResponse(String strResult, String rType, String... args) {
        resultArgs = args;

        try {
            JSONObject json = new JSONObject(strResult);

            String resultCode = json.getString("resultCode");
            String resultDesc = json.getString("resultDesc");

            // A resultCode other than "0" shows resultDesc in a dialog whatever the request type.
            // On success resultDesc carries the balance text for "getbalance" and the confirmation
            // for "currbsat".
            if (resultCode.equals("0")) {

                if (rType.equals("getbalance")) {
                    balanceText.setText(resultDesc);
                } else if (rType.equals("getcurrencies")) {
                    ArrayList<LinkedHashMap<String, Object>> currs = AppUtils.jsonToList(json);
                    showCurrencies(currs);
                } else if (rType.equals("currbsat")) {
                    AppUtils.showMessage(this, dialogTitle, resultDesc,
                            1, null, null);

                    // After a successful deal the form is cleared and the spinner returns to the
                    // placeholder, whose selection handler does nothing.
                    amountYerField.setText("");
                    amountField.setText("");
                    salePriceField.setText("");
                    buyPriceField.setText("");
                    currencySpinner.setSelection(0);
                }
            } else {
                AppUtils.showMessage(this, dialogTitle, resultDesc,
                        1, null, null);
            }
        } catch (Exception e) {
            // Any parse failure, including a missing resultCode or resultDesc, ends here with a
            // toast instead of a dialog.
            Toast.makeText(CurrBSActivity.this,
                    "خطأ اثناء قراءة البيانات", Toast.LENGTH_SHORT).show();
        }
        // The button is re-enabled after every response, not only after "currbsat". It stays null
        // until submit is first called.
        if (submitButton != null)
            submitButton.setEnabled(true);
    }

    public void showCurrencies(ArrayList<LinkedHashMap<String, Object>> Rows) {
        // The list is stored before the cache step so spinner positions can later index into it.
        currencies = Rows;
        if (Rows != null && Rows.size() > 0) {
            // Rows are saved to the local currencies table only when the response's first extra
            // argument is "0", and the database is closed right after.
            if (resultArgs != null && resultArgs[0].equals("0")) {
                dbHelper.saveRows(dbHelper.currenciesTable, Rows);
                dbHelper.close();
            }
        }

        ArrayList<String> desc_list = new ArrayList<>();

        // The placeholder occupies index 0, which is why every spinner position is reduced by one
        // before indexing currencies.
        desc_list.add("اختر العملة");
        for (int i = 0; i < Rows.size(); i++) {
            desc_list.add(Rows.get(i).get("curr_name").toString());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                this, R.layout.support_simple_spinner_dropdown_item, desc_list);
        currencySpinner.setAdapter(dataAdapter);
    }

    public void calculateTotal() {
        EditText etAmountPrice;
        // Uses the same price choice as the amount watcher. It runs after a currency is picked so
        // the total follows the option even though both price fields were just refilled.
        if (option.equals("0"))
            etAmountPrice = buyPriceField;
        else
            etAmountPrice = salePriceField;
        String amountPriceString = etAmountPrice.getText().toString();
        String amountString = amountField.getText().toString();
        if (AppUtils.isNumeric(amountPriceString) && AppUtils.isNumeric(amountString)) {
            Double amountPrice = Double.parseDouble(amountPriceString);
            Double itemAmount = Double.parseDouble(amountString);
            Double total = amountPrice * itemAmount;
            amountYerField.setText(String.valueOf(total));
        }
    }

    public void loadCurrencies() {
        String[] res;
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // isserver "1" is sent with the list request. selectedCurrencyId is reset because the
        // spinner adapter will be replaced.
        params.put("isserver", "1");
        selectedCurrencyId = "0";

        res = AppUtils.buildRequest("getcurrencies", "POST");

        ApiTask task = new ApiTask(this, params, null, null, "getcurrencies");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, res);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_curr_bs);

        // Without an "opt" extra, option stays "", so the sale price drives the total and
        // dialogTitle stays empty.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.get("opt") != null) {
                option = bundle.getString("opt");
            }
        }

        // initViews must run before the requests below, since their responses write into the views
        // it looks up.
        initViews();

        if (option.equals("0")) {
            dialogTitle = "بيع عملة مباشر";
        } else if (option.equals("1")) {
            dialogTitle = "شراء عملة مباشر";
        }

        AppUtils.setPageTitle(this, dialogTitle, "currbs");
        // The balance for id "0" is requested before any currency is chosen.
        loadBalance("0");
        loadCurrencies();
    }

    public void submit(View v) {
        // The button is kept so onResponse can re-enable it when the request returns.
        submitButton = (Button) v;
        String amount, amountYer,salePrice, buyPrice;

        amount = amountField.getText().toString();
        amountYer = amountYerField.getText().toString();
        salePrice = salePriceField.getText().toString();
        buyPrice = buyPriceField.getText().toString();

        // A placeholder or empty selection stops here with a dialog. Otherwise the selected
        // currency id is looked up at position - 1.
        if (currencySpinner.getSelectedItemPosition() <= 0) {
            AppUtils.showMessage(this, dialogTitle, "من فضلك اختر العملة",
                    1, null, null);
            return;
        } else {
            selectedCurrencyId = currencies.get(currencySpinner.getSelectedItemPosition() - 1).get("id").toString();
        }

        // Checks run in order and only the first failure is reported. The amount checks reject "",
        // "0" and non-numeric text, while the price checks also reject "0.00". Both prices are
        // checked whatever the option is.
        if (amount.equals("") || amount.equals("0") || !AppUtils.isNumeric(amount)) {
            AppUtils.showMessage(this, dialogTitle, "المبلغ في العملة الاجنبية غير صحيح",
                    1, null, null);
        } else if (amountYer.equals("") || amountYer.equals("0") || !AppUtils.isNumeric(amountYer)) {
            AppUtils.showMessage(this, dialogTitle, "المبلغ في العملة المحلية غير صحيح",
                    1, null, null);
        } else if (salePrice.equals("") || salePrice.equals("0") || salePrice.equals("0.00") || !AppUtils.isNumeric(salePrice)) {
            AppUtils.showMessage(this, dialogTitle, "سعر البيع غير صحيح",
                    1, null, null);
        } else if (buyPrice.equals("") || buyPrice.equals("0") || buyPrice.equals("0.00") || !AppUtils.isNumeric(buyPrice)) {
            AppUtils.showMessage(this, dialogTitle, "سعر الشراء غير صحيح",
                    1, null, null);
        } else {
            // The button stays disabled until onResponse runs, so the deal cannot be posted twice
            // while the request is pending.
            submitButton.setEnabled(false);
            String[] res;
            LinkedHashMap<String, String> params = new LinkedHashMap<>();

            params.put("crid", selectedCurrencyId);
            params.put("amt", amount);
            params.put("amtyer", amountYer);
            params.put("psale", salePrice);
            params.put("pbuy", buyPrice);
            // The option the screen was opened with is sent along with both prices.
            params.put("opt", option);

            res = AppUtils.buildRequest("currbsat", "POST");
            ApiTask task = new ApiTask(this, params, null, null, "currbsat");
            task.listener = this;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, res);
        }
    }

}
