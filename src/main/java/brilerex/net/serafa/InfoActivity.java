/*
 * Shows one read-only text page chosen by the "type" intent extra. The "dev" and "update" pages
 * are built locally in onCreate. Any other type calls loadSiteInfo, which posts a "getsiteinfo"
 * request through ApiTask. ApiTask calls back onResponse, which converts the JSON and passes it to
 * showSiteInfo to set the title and add one row. Rows go into detailLayout, so onCreate must bind
 * the views before any row is added.
 */
package brilerex.net.serafa;

import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.ResponseListener;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class InfoActivity extends AppCompatActivity implements ResponseListener {
    /**
     * Read from the intent in onCreate; it selects both which local content is built and which key
     * of the site-info record is displayed.
     */
    private String pageType = "";
    private LinearLayout detailLayout;
    private ImageView logoView, devView;
    private TextView updateText;

    /**
     * Appends one centered, black, padded row to detailLayout; each call adds a new row rather
     * than replacing an earlier one.
     */
    private void addRow(String text) {
        TextView txt = new TextView(this);
        txt.setText(text);
        txt.setBackgroundResource(R.drawable.txtlines);
        txt.setPadding(10, 25, 10, 25);
        txt.setGravity(Gravity.CENTER);
        txt.setTextColor(Color.parseColor("#000000"));
        detailLayout.addView(txt);
    }


    /**
     * Sends an empty parameter map on the shared thread pool; the result reaches onResponse
     * because listener is set before the task is executed.
     */
    public void loadSiteInfo() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String[] request = AppUtils.buildRequest("getsiteinfo", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "getsiteinfo");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    @Override
    public void onResponse(String response, String action, String... args) {
        try {
            JSONObject jo = new JSONObject(response);
            String resultCode = jo.getString("resultCode");
            String resultDesc = jo.getString("resultDesc");
            if (resultCode.equals("0")) {
                if (action.equals("getsiteinfo")) {
                    ArrayList<LinkedHashMap<String, Object>> dataArray = AppUtils.jsonToList(jo);
                    showSiteInfo(dataArray);
                }
            } else {
                Toast.makeText(InfoActivity.this, "" + resultDesc, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Toast.makeText(InfoActivity.this, "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the first record is used: for pageType "bank" it sets the bank title and shows
     * item.get("bank"). A type other than terms, info, contact or bank adds nothing, and a null or
     * empty list shows a not-found toast instead.
     */
    public void showSiteInfo(ArrayList<LinkedHashMap<String, Object>> dataArray) {
        if (dataArray != null && dataArray.size() > 0) {
            if (pageType == null) return;

            LinkedHashMap<String, Object> item = dataArray.get(0);

            if (pageType.equals("terms")) {
                AppUtils.setPageTitle(this, "الشروط");
                addRow(item.get("terms").toString());
            } else if (pageType.equals("info")) {
                AppUtils.setPageTitle(this, "التعليمات");
                addRow(item.get("info").toString());
            } else if (pageType.equals("contact")) {
                AppUtils.setPageTitle(this, "بيانات التواصل");
                addRow(item.get("contact").toString());
            } else if (pageType.equals("bank")) {
                AppUtils.setPageTitle(this, "معلومات التحويل");
                addRow(item.get("bank").toString());
            }

        } else {
            Toast.makeText(InfoActivity.this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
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
        setContentView(R.layout.activity_info);

        // getExtras() is dereferenced directly, so the activity expects a "type" extra, as
        // LoginActivity.menu supplies.
        pageType = this.getIntent().getExtras().getString("type");

        // Generic title first; the dev branch replaces it at once, and showSiteInfo replaces it
        // when data arrives.
        AppUtils.setPageTitle(this, "البيانات");

        detailLayout = (LinearLayout) findViewById(R.id.lindetail);
        logoView = (ImageView) findViewById(R.id.imglogo);
        devView = (ImageView) findViewById(R.id.imgdev);
        updateText = (TextView) findViewById(R.id.txtupdate);


        if (pageType.equals("dev")) {
            logoView.setVisibility(View.GONE);
            devView.setVisibility(View.VISIBLE);
            AppUtils.setPageTitle(this, "برمجة وتطوير");
            addRow(getResources().getString(R.string.developer));
        } else if (pageType.equals("update")) {
            // The installed version name is appended to the update prompt. Tapping the text opens
            // the store page for AppUtils.packageName through a market: URI.
            String text = "يمكنك الذهاب للمتجر لتحديث التطبيق والحصول على ميزات واضافات جديدة تسهل من الاستخدام وتحسن الاداء،" +
                    " والتمتع بالخدمات الجديدة التي يتم اضافتها" + " انقر هنا للذهاب للمتجر\n" + "\n  " + "اصدار التطبيق  " + AppUtils.getVersionName(this);
            updateText.setText(text);
            updateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent goMarket = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + AppUtils.packageName));
                    startActivity(goMarket);

                }
            });
            updateText.setVisibility(View.VISIBLE);
        } else {
            // Site-info pages show the logo instead of the developer image and stay empty until
            // the network response fills the layout.
            logoView.setVisibility(View.VISIBLE);
            devView.setVisibility(View.GONE);
            loadSiteInfo();
        }


    }
}
