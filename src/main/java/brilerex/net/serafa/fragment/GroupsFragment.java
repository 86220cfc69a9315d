/*
 * Shows the service groups in a grid and opens a different screen for each group according to its
 * network code. When the view is created, initViews sets up the session, a per-client local
 * database, the grid and an online-payment button, and then loadGroups sends a "getgroups" request
 * through ApiTask. The task reports back to onResponse, which parses the JSON and, on result code
 * "0", passes the group list to showGroups. showGroups may cache the list in the database, binds
 * it to the grid and routes taps to an activity. forceServerRefresh re-runs the request with the
 * "isserver" flag set to "1".
 */
package brilerex.net.serafa.fragment;

import brilerex.net.serafa.AdslActivity;
import brilerex.net.serafa.ChngCurrActivity;
import brilerex.net.serafa.CurrBSActivity;
import brilerex.net.serafa.MoneyEditActivity;
import brilerex.net.serafa.MoneySendActivity;
import brilerex.net.serafa.PaidActivity;
import brilerex.net.serafa.PayOneline;
import brilerex.net.serafa.R;
import brilerex.net.serafa.ReceiveMoneyActivity;
import brilerex.net.serafa.SabaActivity;
import brilerex.net.serafa.ServicesActivity;
import brilerex.net.serafa.TransferActivity;
import brilerex.net.serafa.adapters.GroupAdapter;
import brilerex.net.serafa.store.CategoryActivity;
import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.LocalDatabase;
import brilerex.net.serafa.support.ResponseListener;
import brilerex.net.serafa.support.SessionStore;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class GroupsFragment extends Fragment implements ResponseListener{

    private LayoutInflater inflater;
    private LocalDatabase dbHelper;
    private SessionStore session;

    private GridView gridView;
    private FloatingActionButton onlinePayButton;

    /**
     * Value sent as "isserver" on the next load. forceServerRefresh sets it to "1" and loadGroups
     * resets it to "0" right after reading it, so "1" goes out with one request only.
     */
    private String serverFlag = "0";
    /**
     * Extra arguments that ApiTask passed with its last response. showGroups reads the first
     * element to decide whether to cache the groups.
     */
    private String[] resultArgs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.groups_layout, container, false);
        this.inflater = inflater;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AppUtils.setPageTitle(getActivity(), "الخدمات", "groups");

        // initViews must run first because the response path through showGroups uses the gridView
        // and dbHelper that it assigns.
        initViews(); // create views
        loadGroups(); // fetch data
    }

    public void initViews() {

        session = new SessionStore(getActivity()); // session object
        // The database name ends with the session's client_id, so each client gets its own local
        // database.
        dbHelper = new LocalDatabase(getActivity(), AppUtils.dbPrefix + "db" + session.getString("client_id")); // database object

        // getView() returns the view only after onCreateView has returned, which is why this runs
        // from onViewCreated and not earlier.
        gridView = getView().findViewById(R.id.gridview); // view
        onlinePayButton = getView().findViewById(R.id.onlinepay); // view
        onlinePayButton.setOnClickListener(new View.OnClickListener() { //إفتح صفحة الدفع أون لاين
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), PayOneline.class);
                getActivity().startActivity(intent);
            }
        });
    }

    public void loadGroups() { // prepare & call api task
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("isserver", serverFlag);
        // The flag is reset only after it has been copied into params, so this request still
        // carries the earlier value, for example "1" after forceServerRefresh.
        serverFlag = "0";

        String[] urls = AppUtils.buildRequest("getgroups", "POST"); // get urls
        ApiTask apiTask = new ApiTask(getActivity(), params, null, null, "getgroups");
        apiTask.listener = this;
        // The request runs on the shared thread-pool executor, and its result comes back through
        // onResponse because this fragment is the task's listener.
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * A null or empty list does nothing here, so the grid keeps whatever adapter it had before.
     */
    public void showGroups(final ArrayList<LinkedHashMap<String, Object>> groups) {
        if (groups != null) {
            if (groups.size() > 0) {

                // The groups are saved to the groups table only when the first response argument
                // is "0". A null resultArgs skips caching but still shows the grid.
                if (resultArgs != null && resultArgs[0].equals("0")) {
                    dbHelper.saveRows(dbHelper.groupsTable, groups); // store groups in database
                    // The helper is closed after each save, yet the same dbHelper object is reused
                    // for the next successful response.
                    dbHelper.close();
                }

                GroupAdapter adapter = new GroupAdapter(getActivity(), R.layout.item_group_new, groups, "groups"); // prepare adapter
                gridView.setAdapter(adapter); // send adapter to view

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() { //listener to take action on selected group
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Each group map must hold non-null group_network, group_ids and
                        // group_name values, because toString is called on them when the item is
                        // tapped.
                        String ext = groups.get(position).get("group_network").toString(); // get network code
                        Intent intent = new Intent(); // declare intent

                        intent.putExtra("ids", groups.get(position).get("group_ids").toString()); // send ids to get services
                        intent.putExtra("title", groups.get(position).get("group_name").toString()); // send title to display

                        // pick the target screen by the group's network code
                        if (ext.equals("01")) {
                            intent.setClass(getActivity(), AdslActivity.class);
                        } else if (ext.equals("77")) {
                            intent.setClass(getActivity(), PaidActivity.class);
                        } else if (ext.equals("11")) {
                            intent.setClass(getActivity(), TransferActivity.class);
                        } else if (ext.equals("22")) {
                            intent.setClass(getActivity(), MoneySendActivity.class);
                        } else if (ext.equals("33")) {
                            intent.setClass(getActivity(), ReceiveMoneyActivity.class);
                        } else if (ext.equals("44")) { // صفحة الدفع أون لاين
                            intent.setClass(getActivity(), PayOneline.class);
                        } else if (ext.equals("71")) {
                            intent.setClass(getActivity(), SabaActivity.class);
                        } else if (ext.equals("00")) {
                            // Code "00" goes to the same AdslActivity as "01".
                            intent.setClass(getActivity(), AdslActivity.class);
                        } else if (ext.equals("53")) {
                            // Codes "53" and "54" share CurrBSActivity and differ only in the
                            // "opt" extra: "0" for 53, "1" for 54.
                            intent.putExtra("opt", "0");
                            intent.setClass(getActivity(), CurrBSActivity.class);
                        } else if (ext.equals("54")) {
                            intent.putExtra("opt", "1");
                            intent.setClass(getActivity(), CurrBSActivity.class);
                        } else if (ext.equals("store")) {
                            intent.setClass(getActivity(), CategoryActivity.class);
                        } else if (ext.equals("83")) {
                            intent.setClass(getActivity(), MoneyEditActivity.class);
                        } else if (ext.equals("94")) {
                            // This replaces the "title" extra set above, so ChngCurrActivity
                            // receives the network code "94" instead of the group name.
                            intent.putExtra("title", groups.get(position).get("group_network").toString()); // send network code as title
                            intent.putExtra("serviceId", groups.get(position).get("id").toString()); // send service id in case of currencies
                            intent.setClass(getActivity(), ChngCurrActivity.class); // send to currency change activity
                        } else {
                            // Any code not listed, including an empty one, falls through to
                            // ServicesActivity together with the group's ids.
                            intent.setClass(getActivity(), ServicesActivity.class); // send to services activity
                        }
                        startActivity(intent); // fire intent
                    }
                });
            }
        }
    }

    @Override
    public void onResponse(String response, String taskCaller, String... params) {

        // Stored before parsing, so a failed or unparsable response still replaces the previous
        // arguments.
        resultArgs = params;
        try {
            JSONObject jsonObject = new JSONObject(response); // parse json from response string
            String resultCode = jsonObject.getString("resultCode"); // retrieve result code
            // resultDesc is read before the code is checked, so a success response with no
            // resultDesc key ends in the generic error toast and the groups are not shown.
            String resultDesc = jsonObject.getString("resultDesc"); // retrieve result description

            if (resultCode.equals("0")) { // operation success
                if (taskCaller.equals("getgroups")) { // in case of loading groups
                    showGroups(AppUtils.jsonToList(jsonObject)); // call show groups function
                }
            } else { // operation failed
                Toast.makeText(getActivity(), "" + resultDesc, Toast.LENGTH_SHORT).show(); // show error message
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show(); // show common error
        }
    }

    public void forceServerRefresh() {
        // The request that loadGroups sends carries "1", and the flag is already back at "0" for
        // any later load.
        serverFlag = "1";
        loadGroups();
    }
}
