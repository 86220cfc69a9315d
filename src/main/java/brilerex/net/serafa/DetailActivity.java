/*
 * Shows the fields of one record as a vertical list of selectable text rows. onCreate reads the
 * section, id and title extras and calls loadDetails, whose "getdatagallarydetail" reply reaches
 * onResponse. onResponse parses the rows, the header string and two lookup tables, and showDetails
 * caches them and renders the first row. isServerRequest is one-shot state: refreshFromServer sets
 * it, and loadDetails sends it and clears it.
 */
package brilerex.net.serafa;

import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.LocalDatabase;
import brilerex.net.serafa.support.ResponseListener;
import brilerex.net.serafa.support.SessionStore;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity implements ResponseListener {

    private LinearLayout detailLayout;
    /**
     * section and itemId come from the intent extras; isServerRequest is sent as "isserver" and
     * reset after each request.
     */
    private String section ="-1", isServerRequest = "0", itemId = "";
    private SessionStore prefs;
    private LocalDatabase dbHelper;
    private String[] resultArgs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        prefs = new SessionStore(this);
        // Without a login the screen stays empty: no database, title or request is set up.
        if (!prefs.isLoggedIn())
            return;
        dbHelper = new LocalDatabase(this, AppUtils.dbPrefix + "db" + prefs.getString("client_id"));

        Bundle bundle = getIntent().getExtras();
        String title = bundle.getString("title");
        AppUtils.setPageTitle(this, title, "detail");

        detailLayout = findViewById(R.id.lindetail);
        section = getIntent().getExtras().getString("section");
        itemId = getIntent().getExtras().getString("id");
        loadDetails();
    }

    private void addDetailRow(String d_txt) {
        TextView txv = new TextView(this);
        txv.setText(d_txt);
        txv.setBackgroundResource(R.drawable.txtlines);
        txv.setPadding(10, 25, 10, 25);
        txv.setTextIsSelectable(true);
        detailLayout.addView(txv);
    }

    /**
     * Forces exactly one server fetch, since loadDetails resets the flag to "0" right after
     * putting it in the request.
     */
    public void refreshFromServer() {
        isServerRequest = "1";
        loadDetails();
    }

    @Override
    public void onResponse(String strResult, String rType, String... args) {
        resultArgs = args;

        try {
            JSONObject json = new JSONObject(strResult);

            String resultCode = json.getString("resultCode");
            String resultDesc = json.getString("resultDesc");

            if (resultCode.equals("0")) {

                // The rows, the header string and both lookup tables come from one response.
                // listtypevalues and listcolumnstomoney are parsed into rows and also kept as raw
                // JSON for caching.
                if (rType.equals("getdatagallarydetail")) {
                    ArrayList<LinkedHashMap<String, Object>> values = AppUtils.jsonToList(json);
                    String headers = json.get("headers").toString();
                    ArrayList<LinkedHashMap<String, Object>> typevalues = AppUtils.rowsFromArray(new JSONArray(json.getString("listtypevalues")));
                    String typevaluesjson = json.getString("listtypevalues");
                    ArrayList<LinkedHashMap<String, Object>> columnstomoney = AppUtils.rowsFromArray(new JSONArray(json.getString("listcolumnstomoney")));
                    String columnstomoneyjson = json.getString("listcolumnstomoney");
                    showDetails(values, headers, typevalues, typevaluesjson, columnstomoney, columnstomoneyjson);
                }
            } else {
                Toast.makeText(DetailActivity.this,
                        "" + resultDesc, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(DetailActivity.this,
                    "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
    }

    public void showDetails(ArrayList<LinkedHashMap<String, Object>> Rows, String headers,
                            ArrayList<LinkedHashMap<String, Object>> typevalues, String typevaluesjson,
                            ArrayList<LinkedHashMap<String, Object>> columnstomoney,
                            String columnstomoneyjson) {
        if (Rows != null && Rows.size() > 0) {
            // Caching happens only when the first extra argument of the response is "0". Rows go
            // to a table named by section and headers to a preference keyed by section, while the
            // two lookup tables use shared keys that every section overwrites.
            if (resultArgs != null && resultArgs[0].equals("0")) {
                dbHelper.saveRows("getdatagallarydetail" + section, Rows);
                dbHelper.close();
                prefs.put("gallary_headers" + section, headers);
                prefs.put("listtypevalues", typevaluesjson);
                prefs.put("listcolumnstomoney", columnstomoneyjson);
            }
            detailLayout.removeAllViews();
            // Only the first row is displayed.
            LinkedHashMap<String, Object> item = Rows.get(0);
            // headers are "key@label" pairs separated by "&&&"
            final String[] items_keys = headers.split("&&&");
            for (String item_key : items_keys) {
                if (!item_key.equals("")) {
                    String[] data = item_key.split("@");
                    String key = data[0];
                    // Each pair splits into the row key and its label. For example, "amt@Amount"
                    // reads item.get("amt") and labels it "Amount".
                    String key_head = data[1];
                    Object value = item.get(key);
                    if (value != null) {
                        // The type table is used only when it holds exactly two maps: per key, the
                        // first gives the text for a stored "1" and the second for a stored "0".
                        // equals matches only when the stored value is the string "1" or "0".
                        if (typevalues != null && typevalues.size() == 2) {
                            if (value.equals("1")) {
                                if (typevalues.get(0).containsKey(key))
                                    value = typevalues.get(0).get(key);
                            } else if (value.equals("0")) {
                                if (typevalues.get(1).containsKey(key))
                                    value = typevalues.get(1).get(key);
                            }
                        }
                        // Keys present in the first money-columns map are formatted as amounts,
                        // after any type substitution.
                        if (columnstomoney != null && columnstomoney.size() > 0 && columnstomoney.get(0).containsKey(key))
                            value = AppUtils.formatAmount(value.toString());

                        // Fields whose text is "null", empty or "0.00" are left out, so no row is
                        // added for them.
                        if (!value.toString().equals("null") && !value.toString().equals("") && !value.toString().equals("0.00"))
                            addDetailRow(key_head + ": " + value.toString());
                    }
                }
            }
        } else {
            Toast.makeText(DetailActivity.this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }

    public void loadDetails() {
        String[] res;
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("section", section);
        params.put("typeselect", "all");
        params.put("id", itemId);
        params.put("isserver", isServerRequest);
        isServerRequest = "0";
        res = AppUtils.buildRequest("getdatagallary", "POST");

        ApiTask task = new ApiTask(this, params, null, null, "getdatagallarydetail");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, res);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

}
