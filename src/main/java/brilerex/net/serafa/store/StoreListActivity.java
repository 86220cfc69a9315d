package brilerex.net.serafa.store;

import brilerex.net.serafa.R;
import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.ResponseListener;
import brilerex.net.serafa.support.SessionStore;

import android.os.AsyncTask;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

// The store's list screens: one endpoint's rows shown the way WakeelsActivity shows its agents
public abstract class StoreListActivity extends AppCompatActivity implements ResponseListener {
    private LinearLayout detailLayout;
    private String endpoint;

    protected abstract String rowText(LinkedHashMap<String, Object> row);

    private void addRowView(String text) {
        TextView rowView = new TextView(this);
        rowView.setText(text);
        rowView.setBackgroundResource(R.drawable.txtlines_1);
        rowView.setPadding(10, 25, 10, 25);
        rowView.setTextIsSelectable(true);
        rowView.setTextSize(18.0f);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(10, 5, 10, 10);
        rowView.setLayoutParams(rowParams);
        detailLayout.addView(rowView);
    }

    protected void loadRows(String title, String endpoint, LinkedHashMap<String, String> params) {
        setContentView(R.layout.activity_store_list);
        if (!new SessionStore(this).isLoggedIn())
            return;
        AppUtils.setPageTitle(this, title);
        detailLayout = (LinearLayout) findViewById(R.id.lindetail);
        this.endpoint = endpoint;
        String[] url = AppUtils.buildRequest(endpoint, "POST");
        ApiTask task = new ApiTask(this, params, null, null, endpoint);
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private void showRows(ArrayList<LinkedHashMap<String, Object>> rows) {
        if (rows == null || rows.size() <= 0) {
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
            return;
        }
        for (LinkedHashMap<String, Object> row : rows) {
            addRowView(rowText(row));
        }
    }

    @Override
    public void onResponse(String result, String tag, String... args) {
        try {
            JSONObject jsonObj = new JSONObject(result);
            String resultcode = jsonObj.getString("resultCode");
            String resultdesc = jsonObj.getString("resultDesc");
            if (resultcode.equals("0")) {
                if (tag.equals(endpoint)) {
                    showRows(AppUtils.jsonToList(jsonObj));
                }
            } else {
                Toast.makeText(this, resultdesc, Toast.LENGTH_SHORT).show();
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
