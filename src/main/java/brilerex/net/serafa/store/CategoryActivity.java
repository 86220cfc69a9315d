package brilerex.net.serafa.store;

import brilerex.net.serafa.R;
import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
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

import org.json.JSONObject;

public class CategoryActivity extends AppCompatActivity implements ResponseListener {
    private LinearLayout detailLayout;

    private void addRowView(String text) {
        TextView rowView = new TextView(this);
        rowView.setText(text);
        rowView.setBackgroundResource(R.drawable.txtlines_1);
        rowView.setPadding(10, 25, 10, 25);
        rowView.setTextIsSelectable(true);
        rowView.setTextSize(18.0f);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.setMargins(10, 5, 10, 10);
        rowView.setLayoutParams(rowParams);
        detailLayout.addView(rowView);
    }

    private void loadRows() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String[] url = AppUtils.buildRequest("getcategories", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "getcategories");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private void showRows(ArrayList<LinkedHashMap<String, Object>> rows) {
        if (rows == null || rows.size() <= 0) {
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
            return;
        }
        for (LinkedHashMap<String, Object> row : rows) {
            addRowView(row.get("category_name").toString());
        }
    }

    @Override
    public void onResponse(String result, String tag, String... args) {
        try {
            JSONObject jsonObj = new JSONObject(result);
            String resultcode = jsonObj.getString("resultCode");
            String resultdesc = jsonObj.getString("resultDesc");
            if (resultcode.equals("0")) {
                if (tag.equals("getcategories")) {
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_list);
        if (!new SessionStore(this).isLoggedIn())
            return;
        String title = getIntent().getStringExtra("title");
        AppUtils.setPageTitle(this, title != null ? title : "المتجر");
        detailLayout = (LinearLayout) findViewById(R.id.lindetail);
        loadRows();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
