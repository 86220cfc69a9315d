package brilerex.net.serafa;

import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.ResponseListener;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ContactsActivity extends AppCompatActivity implements ResponseListener {

    private EditText searchEdit;
    private ListView clientsList;
    private ArrayList<LinkedHashMap<String, Object>> clients;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        AppUtils.setPageTitle(this, "الوكلاء");
        searchEdit = findViewById(R.id.txtsearch);
        clientsList = findViewById(R.id.listclients);
        clientsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(ContactsActivity.this, (Class<?>) getIntent().getSerializableExtra("transferClass"));
                intent.putExtra("accountNumber", clients.get(position).get("id").toString());
                startActivity(intent);
                finish();
            }
        });
    }

    public void search(View view) {
        String name = searchEdit.getText().toString();
        if (name.equals("")) {
            AppUtils.showMessage(this, "", "من فضلك اكتب اسم الوكيل");
            return;
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("txtnameclient", name);
        String[] url = AppUtils.buildRequest("getclientsbyname", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "getclientbyname");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    @Override
    public void onResponse(String response, String tag, String... args) {
        try {
            JSONObject json = new JSONObject(response);
            String resultCode = json.getString("resultCode");
            String resultDesc = json.getString("resultDesc");
            if (resultCode.equals("0")) {
                if (tag.equals("getclientbyname")) {
                    showClients(AppUtils.jsonToList(json));
                }
            } else {
                Toast.makeText(this, "" + resultDesc, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
    }

    private void showClients(ArrayList<LinkedHashMap<String, Object>> rows) {
        clients = rows;
        ArrayList<String> names = new ArrayList<>();
        for (LinkedHashMap<String, Object> row : rows) {
            names.add(row.get("full_name").toString() + " / " + row.get("trade_name").toString());
        }
        clientsList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        if (rows.size() == 0) {
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
