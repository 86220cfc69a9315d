/*
 * Shows the agents and branches of a chosen city. onCreate loads the city list, which fills a
 * spinner whose first entry is a placeholder. Picking any later entry requests that city's agents.
 * Each agent is rendered as a selectable text block in the detail layout. Both replies come back
 * through onResponse, keyed by form code.
 */
package brilerex.net.serafa;

import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.ResponseListener;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class WakeelsActivity extends AppCompatActivity implements ResponseListener {
    private LinearLayout detailLayout;
    private Spinner citySpinner;
    /**
     * Rows behind the spinner; spinner position p maps to row p - 1.
     */
    private ArrayList<LinkedHashMap<String, Object>> cityList;
    private String cityIdText = "";
    private String[] responseArgs;
    private String serverFlag = "0";

    private void bindViews() {
        detailLayout = (LinearLayout) findViewById(R.id.lindetail);
        citySpinner = (Spinner) findViewById(R.id.cityid);
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Position 0 is the placeholder and loads nothing.
            public void onItemSelected(AdapterView adapterView, View view, int spinnerPos, long id) {
                if (spinnerPos > 0) {
                    String cityid =  cityList.get(spinnerPos - 1).get("id").toString();
                    loadWakeels(cityid);
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Appends one full-width block with padding and margins in pixels; the text is selectable so
     * address and contact lines can be copied.
     */
    private void addAgentView(String text) {
        TextView childTextView = new TextView(this);
        childTextView.setText(text);
        childTextView.setBackgroundResource(R.drawable.txtlines_1);
        childTextView.setPadding(10, 25, 10, 25);
        childTextView.setTextIsSelectable(true);
        childTextView.setTextSize(18.0f);
        LinearLayout.LayoutParams childTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        childTextViewParams.setMargins(10, 5, 10, 10);
        childTextView.setLayoutParams(childTextViewParams);
        detailLayout.addView(childTextView);
    }

    private void showCities(ArrayList<LinkedHashMap<String, Object>> cities) {
        // An empty or null list shows a toast and leaves the spinner without an adapter, so no
        // city can be picked.
        if (cities == null || cities.size() <= 0) {
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
            return;
        }
        cityList = cities;
        List<String> cityNames = new ArrayList<>();
        cityNames.add("اختر المدينة");
        for (int i = 0; i < cities.size(); i++) {
            cityNames.add(cities.get(i).get("city_name").toString());
        }
        ArrayAdapter<String> dataAdapter =
        new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, cityNames);
        citySpinner.setAdapter(dataAdapter);
    }

    private void loadCities() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String url[] = AppUtils.buildRequest("getcities", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "getcities");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private void loadWakeels(String cityid) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("cityid", cityid);
        String url[] = AppUtils.buildRequest("getwakeels", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "getwakeels");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Clears the detail area and adds one block per agent. Each block holds names, an admin line
     * only when admin_name is non-empty, then address and contacts. An empty list also clears the
     * area.
     */
    private void showWakeels(ArrayList<LinkedHashMap<String, Object>> wakeels) {
        if (wakeels == null || wakeels.size() <= 0) {
            Toast.makeText(this, "لم يتم العثور على وكلاء وفروع في المدينة التي اخترتها!", Toast.LENGTH_SHORT).show();
            detailLayout.removeAllViews();
            return;
        }
        detailLayout.removeAllViews();
        for (int i = 0; i < wakeels.size(); i++) {
            String fullName = wakeels.get(i).get("full_name").toString();
            String tradeName = wakeels.get(i).get("trade_name").toString();
            String adminName = wakeels.get(i).get("admin_name").toString();
            String address = wakeels.get(i).get("address").toString();
            String contacts = wakeels.get(i).get("contacts").toString();

            String name = fullName + " / " + tradeName;
            if (!adminName.equals("")) {
                name += "\nالمدير: " + adminName;
            }
            name += "\nالعنوان: " + address;
            name += "\nبيانات التواصل: " + contacts;
            addAgentView(name);
        }
    }

    @Override
    public void onResponse(String result, String formcode, String... args) {
        responseArgs = args;
        String resultcode = "";
        String resultdesc = "";
        try {
            JSONObject jsonObj = new JSONObject(result);
            resultcode = jsonObj.getString("resultCode");
            resultdesc = jsonObj.getString("resultDesc");
            // resultCode "0" means success. For other codes, a "getwakeels" reply shows a fixed
            // message in place of the server's description.
            if (resultcode.equals("0")) {
                if (formcode.equals("getcities")) {
                    showCities(AppUtils.jsonToList(jsonObj));
                } else if (formcode.equals("getwakeels")) {
                    showWakeels(AppUtils.jsonToList(jsonObj));
                }
            } else {
                if (formcode.equals("getwakeels")) {
                    resultdesc = "لم يتم العثور على وكلاء وفروع في المدينة التي اخترتها!";
                }
                Toast.makeText(this, resultdesc, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Covers JSON that cannot be parsed and replies without resultCode or resultDesc.
            Toast.makeText(this, "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wakeels);
        AppUtils.setPageTitle(this, "الوكلاء والفروع", "");
        // Views and the spinner listener must be bound before loadCities, because the reply fills
        // citySpinner.
        bindViews();
        loadCities();
    }
}
