package brilerex.net.serafa;

import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.ResponseListener;
import brilerex.net.serafa.support.SessionStore;

import android.os.AsyncTask;
import android.os.Bundle;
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

public class ChngCurrActivity extends AppCompatActivity implements ResponseListener {

    private ArrayList<LinkedHashMap<String, Object>> currencyList;
    private Spinner currencySpinner;
    private EditText amountEdit;
    private TextView balanceText;
    private Button sendButton;
    private String serviceId = "0";
    private String title = "";
    private SessionStore session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chng_curr);
        session = new SessionStore(this);
        if (!session.isLoggedIn())
            return;
        title = getIntent().getExtras().getString("title");
        serviceId = getIntent().getExtras().getString("serviceId");
        AppUtils.setPageTitle(this, title);

        amountEdit = findViewById(R.id.amount);
        balanceText = findViewById(R.id.txtbalance);
        sendButton = findViewById(R.id.btnsend);
        currencySpinner = findViewById(R.id.listcurrency);
        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i > 0) {
                    fetchBalance(currencyList.get(i - 1).get("id").toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        fetchCurrencies();
    }

    public void fetchCurrencies() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("isserver", "");
        String[] urlAndMethod = AppUtils.buildRequest("getcurrencies", "POST");
        ApiTask apiTask = new ApiTask(this, params, null, null, "getcurrencies");
        apiTask.listener = this;
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlAndMethod);
    }

    public void fetchBalance(String currencyId) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("curid", currencyId);
        String[] urlAndMethod = AppUtils.buildRequest("getbalancebycurid", "POST");
        ApiTask apiTask = new ApiTask(this, params, null, null, "getbalance");
        apiTask.listener = this;
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlAndMethod);
    }

    public void send(View v) {
        if (currencySpinner.getSelectedItemPosition() <= 0) {
            AppUtils.showMessage(this, "", "من فضلك اختر العملة");
            return;
        }
        String amount = amountEdit.getText().toString();
        if (amount.equals("") || !AppUtils.isNumeric(amount)) {
            AppUtils.showMessage(this, "", "من فضلك اكتب المبلغ ");
            return;
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("srvcid", serviceId);
        params.put("curid", currencyList.get(currencySpinner.getSelectedItemPosition() - 1).get("id").toString());
        params.put("amount", amount);
        String[] urlAndMethod = AppUtils.buildRequest("submit", "POST");
        ApiTask apiTask = new ApiTask(this, params, null, null, "submit");
        apiTask.listener = this;
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlAndMethod);
        sendButton.setEnabled(false);
    }

    private void populateCurrencies(ArrayList<LinkedHashMap<String, Object>> list) {
        currencyList = list;
        ArrayList<String> names = new ArrayList<>();
        names.add("اختر العملة");
        for (LinkedHashMap<String, Object> row : list) {
            names.add(row.get("curr_name").toString());
        }
        currencySpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
    }

    @Override
    public void onResponse(String response, String tag, String... args) {
        if (tag.equals("submit")) sendButton.setEnabled(true);
        try {
            JSONObject json = new JSONObject(response);
            String resultCode = json.getString("resultCode");
            String resultDesc = json.getString("resultDesc");
            if (resultCode.equals("0")) {
                if (tag.equals("getbalance")) {
                    balanceText.setText(resultDesc);
                } else if (tag.equals("getcurrencies")) {
                    populateCurrencies(AppUtils.jsonToList(json));
                } else if (tag.equals("submit")) {
                    balanceText.setText(json.getString("balance"));
                    amountEdit.setText("");
                    session.put("isserversubmit", "1");
                    AppUtils.showMessage(this, title, resultDesc);
                }
            } else if (tag.equals("submit")) {
                AppUtils.showMessage(this, title, resultDesc);
            } else {
                Toast.makeText(this, "" + resultDesc, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
