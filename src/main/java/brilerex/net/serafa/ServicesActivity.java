/*
 * Shows a grid of services whose ids come from the launching intent, and when one is tapped opens
 * a screen chosen by that service's network code. loadServices posts the ids to getservices
 * through ApiTask, and the reply returns to onResponse, which hands the parsed rows to
 * showServices. showServices either caches the rows locally or, when fewer rows came back than ids
 * were requested, repeats the request with the server flag set. Setup runs only for a logged-in
 * session, and prefs must be set before initViews because the database name is built from the
 * stored client id.
 */
package brilerex.net.serafa;

import brilerex.net.serafa.adapters.GroupAdapter;
import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.LocalDatabase;
import brilerex.net.serafa.support.ResponseListener;
import brilerex.net.serafa.support.SessionStore;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ServicesActivity extends AppCompatActivity implements ResponseListener {
    GridView gridView;
    /**
     * Comma-separated service ids taken from the intent extra; reused for reloads and for counting
     * how many rows are expected.
     */
    private String ids = "";


    /**
     * Sent as isserver on the next request only, since loadServices resets it to "0" after reading
     * it.
     */
    private String isServerFlag = "0";

    /**
     * Extras from the latest reply; a first value of "0" marks the rows to be cached, while any
     * other value or null triggers the count check in showServices.
     */
    private String[] resultArgs;
    SessionStore prefs;
    private LocalDatabase db;
    private FloatingActionButton onlinePayButton;

    /**
     * Forces the next load to carry isserver "1".
     */
    public void refreshServices() {
        isServerFlag = "1";
        loadServices(ids);
    }

    public void loadServices(String serviceIds) {
        LinkedHashMap<String, String> apiParams = new LinkedHashMap<>();
        apiParams.put("srids", serviceIds);
        apiParams.put("isserver", isServerFlag);
        isServerFlag = "0";
        String[] urls = AppUtils.buildRequest("getservices", "POST");
        ApiTask task = new ApiTask(this, apiParams, null, null, "getservices");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    @Override
    public void onResponse(String rawData, String action, String... params) {
        this.resultArgs = params;
        try {
            JSONObject res = new JSONObject(rawData);
            String resCode = res.getString("resultCode");
            String resDesc = res.getString("resultDesc");
            // Data is shown only for a zero code with the getservices action. A zero code with any
            // other action does nothing, and a nonzero code shows the description as a toast.
            if (resCode.equals("0")) {
                if (action.equals("getservices")) {
                    showServices(AppUtils.jsonToList(res));
                    return;
                }
                return;
            }
            Toast.makeText(this, "" + resDesc, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Also reached when jsonToList or showServices throws, since both run inside the try.
            Toast.makeText(this, "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
    }

    public void showServices(final ArrayList<LinkedHashMap<String, Object>> data) {
        // A null or empty list only shows a toast and leaves the grid as it was.
        if (data == null || data.size() <= 0) {
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
            return;
        }
        if (resultArgs == null || !resultArgs[0].equals("0")) {
            // For example, ids "3,5,9" gives three entries; if only two rows came back, the
            // request is repeated with isserver "1" and nothing is shown yet.
            String[] idsArray = ids.split(",");
            // Fewer services than requested ids: reload from the server
            if (data.size() < idsArray.length) {
                isServerFlag = "1";
                loadServices(ids);
                return;
            }
        } else {
            // Rows are saved to the services table, and the database closed, only when the first
            // extra is "0".
            db.saveRows(LocalDatabase.servicesTable, data);
            db.close();
        }
        GroupAdapter adapter = new GroupAdapter(this, R.layout.item_group_new, data, "services");
        gridView.setAdapter(adapter);
        // The listener reads from the same final data list that feeds the adapter, so the clicked
        // position indexes the row that was shown.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every intent carries fields, title, id and snetwork; the network code then picks
                // the target screen, and some branches add serviceId or opt.
                String snetwork = data.get(position).get("service_network").toString();
                Intent intent = new Intent();
                intent.putExtra("fields", data.get(position).get("service_fields").toString());
                intent.putExtra("title", data.get(position).get("service_name").toString());
                intent.putExtra("id", data.get(position).get("id").toString());
                intent.putExtra("snetwork", data.get(position).get("service_network").toString());
                // Codes 01 and 00 both open AdslActivity.
                if (snetwork.equals("01")) {
                    intent.setClass(ServicesActivity.this, AdslActivity.class);
                } else if (snetwork.equals("77")) {
                    intent.setClass(ServicesActivity.this, PaidActivity.class);
                } else if (snetwork.equals("11")) {
                    intent.setClass(ServicesActivity.this, TransferActivity.class);
                } else if (snetwork.equals("22")) {
                    intent.putExtra("title", data.get(position).get("service_name").toString());
                    intent.setClass(ServicesActivity.this, MoneySendActivity.class);
                } else if (snetwork.equals("33")) {
                    intent.putExtra("title", data.get(position).get("service_name").toString());
                    intent.setClass(ServicesActivity.this, ReceiveMoneyActivity.class);
                } else if (snetwork.equals("44")) {
                    intent.setClass(ServicesActivity.this, PayOneline.class);
                } else if (snetwork.equals("71")) {
                    intent.setClass(ServicesActivity.this, SabaActivity.class);
                } else if (snetwork.equals("00")) {
                    intent.setClass(ServicesActivity.this, AdslActivity.class);
                } else {
                    // Code 53 opens CurrBSActivity with opt "0" and code 54 opens it with opt "1";
                    // any code not matched by a branch opens SubmitActivity.
                    if (!snetwork.equals("53")) {
                        if (snetwork.equals("54")) {
                            intent.putExtra("opt", "1");
                            intent.setClass(ServicesActivity.this, CurrBSActivity.class);
                        } else if (snetwork.equals("83")) {
                            intent.setClass(ServicesActivity.this, MoneyEditActivity.class);
                        } else if (snetwork.equals("55")) {
                            intent.putExtra("title", data.get(position).get("service_name").toString());
                            intent.putExtra("serviceId", data.get(position).get("id").toString());
                            intent.setClass(ServicesActivity.this, MoneySendCmpActivity.class);
                        } else if (snetwork.equals("66")) {
                            intent.putExtra("title", data.get(position).get("service_name").toString());
                            intent.putExtra("serviceId", data.get(position).get("id").toString());
                            intent.setClass(ServicesActivity.this, MoneyRcvCmpActivity.class);
                        } else if (snetwork.equals("94")) {
                            intent.putExtra("title", data.get(position).get("service_name").toString());
                            intent.putExtra("serviceId", data.get(position).get("id").toString());
                            intent.setClass(ServicesActivity.this, ChngCurrActivity.class);
                        } else {
                            intent.setClass(ServicesActivity.this, SubmitActivity.class);
                        }
                    } else {
                        intent.putExtra("opt", "0");
                        intent.setClass(ServicesActivity.this, CurrBSActivity.class);
                    }
                }
                ServicesActivity.this.startActivity(intent);
            }
        });
    }

    public void initViews() {
        // Needs prefs to be set already, because the database name is built from its client_id.
        db = new LocalDatabase(this, AppUtils.dbPrefix + "db" + prefs.getString("client_id"));
        gridView = findViewById(R.id.gridview);
        onlinePayButton = findViewById(R.id.onlinepay);
        onlinePayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ServicesActivity.this, PayOneline.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services);
        prefs = new SessionStore(this);
        // Without a logged-in session, nothing is bound or loaded, and only the bare layout is
        // shown.
        if (prefs.isLoggedIn()) {
            AppUtils.setPageTitle(this, getIntent().getExtras().getString("title"), "services");
            ids = getIntent().getExtras().getString("ids");
            initViews();
            loadServices(ids);
        }
    }
}
