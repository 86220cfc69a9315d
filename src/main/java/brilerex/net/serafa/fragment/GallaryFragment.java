package brilerex.net.serafa.fragment;

import brilerex.net.serafa.DetailActivity;
import brilerex.net.serafa.GallaryActivity;
import brilerex.net.serafa.R;
import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.ResponseListener;
import brilerex.net.serafa.support.SessionStore;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class GallaryFragment extends Fragment implements ResponseListener {

    public String section = "0";
    private LinearLayout detailLayout;
    private SessionStore session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AppUtils.setPageTitle(getActivity(), sectionTitle());
        session = new SessionStore(getActivity());
        detailLayout = view.findViewById(R.id.lindetail);
        loadRecords();
    }

    private String sectionTitle() {
        if (section.equals("0")) return "العمليات";
        if (section.equals("1")) return "المدفوعات";
        if (section.equals("2")) return "القيود اليومية";
        if (section.equals("3")) return "الاشعارات";
        if (section.equals("4")) return "الحوالات";
        if (section.equals("9")) return "الفواتير";
        if (section.equals("10")) return "الدفع اون لاين";
        return "البيانات";
    }

    // the session flags that the screens set to "1" after an operation of this section
    private String[] serverFlags() {
        if (section.equals("0")) return new String[]{"isserversubmit"};
        if (section.equals("2")) return new String[]{"isserverdaily"};
        if (section.equals("3")) return new String[]{"isservernote"};
        if (section.equals("4")) return new String[]{"isserversendmoney", "isserverreceivemoney"};
        if (section.equals("10")) return new String[]{"isserverpay"};
        return new String[0];
    }

    public void loadRecords() {
        String isServer = "0";
        Intent intent = getActivity().getIntent();
        if ("1".equals(intent.getStringExtra("isserver"))) {
            isServer = "1";
            intent.removeExtra("isserver");
        }
        for (String flag : serverFlags()) {
            if (session.getString(flag).equals("1")) {
                isServer = "1";
                session.put(flag, "0");
            }
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("section", section);
        params.put("typeselect", "all");
        params.put("isserver", isServer);
        String[] request = AppUtils.buildRequest("getdatagallary", "POST");
        ApiTask task = new ApiTask(getActivity(), params, null, null, "getdatagallary");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    @Override
    public void onResponse(String response, String tag, String... args) {
        if (getActivity() == null) return; // another section was chosen meanwhile
        try {
            JSONObject json = new JSONObject(response);
            String resultCode = json.getString("resultCode");
            String resultDesc = json.getString("resultDesc");
            if (resultCode.equals("0")) {
                if (tag.equals("getdatagallary")) {
                    showRecords(AppUtils.jsonToList(json), json.getString("headers"));
                }
            } else {
                Toast.makeText(getActivity(), "" + resultDesc, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
    }

    public void showRecords(ArrayList<LinkedHashMap<String, Object>> rows, String headers) {
        detailLayout.removeAllViews();
        if (rows == null || rows.size() <= 0) {
            Toast.makeText(getActivity(), "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
            return;
        }
        for (LinkedHashMap<String, Object> row : rows) {
            addRecordView(row, headers);
        }
    }

    // a record: the first three filled columns of the headers ("col@Label&&&col@Label"), then the two print buttons
    private void addRecordView(LinkedHashMap<String, Object> row, String headers) {
        final String id = row.get("id").toString();
        String text = "";
        int shown = 0;
        for (String header : headers.split("&&&")) {
            String[] pair = header.split("@");
            if (pair.length < 2 || shown == 3) continue;
            Object value = row.get(pair[0]);
            if (value == null || value.toString().equals("") || value.toString().equals("null")) continue;
            text += (shown > 0 ? "\n" : "") + pair[1] + ": " + value.toString();
            shown++;
        }

        LinearLayout recordLayout = new LinearLayout(getActivity());
        recordLayout.setOrientation(LinearLayout.VERTICAL);
        recordLayout.setBackgroundResource(R.drawable.txtlines);
        recordLayout.setPadding(10, 15, 10, 15);

        TextView textView = new TextView(getActivity());
        textView.setText(text);
        textView.setTextSize(16.0f);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), DetailActivity.class);
                intent.putExtra("title", sectionTitle());
                intent.putExtra("section", section);
                intent.putExtra("id", id);
                startActivity(intent);
            }
        });
        recordLayout.addView(textView);

        String tagEnd = "@" + id + "@" + section;
        if (section.equals("4")) { // remittances print by transfer number and direction
            tagEnd += "@" + row.get("trnum").toString() + "@" + row.get("direction").toString();
        }
        LinearLayout buttonsLayout = new LinearLayout(getActivity());
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonsLayout.addView(printButton("طباعة مختصرة", "small" + tagEnd));
        buttonsLayout.addView(printButton("طباعة", "full" + tagEnd));
        recordLayout.addView(buttonsLayout);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 5, 10, 10);
        recordLayout.setLayoutParams(params);
        detailLayout.addView(recordLayout);
    }

    private Button printButton(String label, String tag) {
        Button button = new Button(getActivity());
        button.setText(label);
        button.setTag(tag);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((GallaryActivity) getActivity()).print(view);
            }
        });
        return button;
    }
}
