/*
 * Builds the "more" menu as a list of titled, icon-marked entries and turns a tap into navigation
 * or logout. setupMenu fills two maps that share the same integer keys in the same insertion
 * order: one holds titles and the other holds icon names. Their values, in that order, feed
 * MenuAdapter. On a tap, the row position is mapped back to its key, and the key chooses an
 * InfoActivity page type, a settings, account or store screen, or logout.
 */
package brilerex.net.serafa.fragment;

import brilerex.net.serafa.AccountActivity;
import brilerex.net.serafa.InfoActivity;
import brilerex.net.serafa.R;
import brilerex.net.serafa.SettingsActivity;
import brilerex.net.serafa.adapters.MenuAdapter;
import brilerex.net.serafa.store.MyPaidProductsActivity;
import brilerex.net.serafa.store.MyProductsActivity;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.SessionStore;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class MoreFragment extends Fragment {

    private ListView listView;
    /**
     * Maps an action id to its label. The insertion order of the keys is the on-screen order, and
     * the click handler reads the keys to find which action a row stands for.
     */
    private LinkedHashMap<Object, String> titles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_layout, container, false); // inflate layout
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AppUtils.setPageTitle(getActivity(), "المزيد"); // set screen title

        listView = getView().findViewById(R.id.listview); // initialize views
        setupMenu(); // populate list view
    }

    private void setupMenu() {
        titles = new LinkedHashMap<>();

        titles.put(0, "الاعدادات");
        titles.put(1, "بيانات الحساب");
        titles.put(2, "التعليمات");
        titles.put(3, "الشروط ");
        titles.put(4, "بيانات التواصل");
        titles.put(5, "بيانات التحويل");
        // Keys 9 to 11 are inserted before 6 to 8, so the display order is
        // 0,1,2,3,4,5,9,10,11,6,7,8. Row positions therefore do not equal keys from row 6 onward.
        titles.put(9, "متجري");
        titles.put(10, "مبيعاتي");
        titles.put(11, "مشترياتي");
        titles.put(6, "تحديث التطبيق");
        titles.put(7, "برمجة وتصميم");
        titles.put(8, "خروج");

        Object[] listTitles = titles.values().toArray(); // convert titles map to object array
        // Icons must be inserted in the same key order as the titles, because the adapter pairs
        // the two arrays by index. A new item has to go into both maps at the same place.
        LinkedHashMap<Object, String> preIcons = new LinkedHashMap<>(); // a temp map to hold icons names
        preIcons.put(0, "fa_cogs");
        preIcons.put(1, "fa_user");
        preIcons.put(2, "fa_sort_alpha_asc");
        preIcons.put(3, "fa_sort_numeric_asc");
        preIcons.put(4, "fa_phone_square");
        preIcons.put(5, "fa_dedent");
        preIcons.put(9, "fa_table");
        preIcons.put(10, "fa_table");
        preIcons.put(11, "fa_table");
        preIcons.put(6, "fa_tablet");
        preIcons.put(7, "fa_laptop");
        preIcons.put(8, "fa_long_arrow_right");
        Object[] listIcons = preIcons.values().toArray(); // convert icons names map to object array

        MenuAdapter adapter = new MenuAdapter(getActivity(), R.layout.item_menu, new ArrayList<Object>(Arrays.asList(listTitles)), listIcons);
        listView.setAdapter(adapter); // send adapter to view
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // Translates the row position into its key through the titles map's insertion
                // order. For example, position 6 gives key 9 (MyProductsActivity), and position 9
                // gives key 6 (InfoActivity with type "update").
                int clickedItem = Integer.parseInt(titles.keySet().toArray()[position].toString());
                if (clickedItem == 0) { // إفتح صفحة الإعدادات
                    intent = new Intent();
                    intent.setClass(getActivity(), SettingsActivity.class);
                } else if (clickedItem == 1) { // إفتح صفحة بيانات الحساب
                    intent = new Intent();
                    intent.setClass(getActivity(), AccountActivity.class);
                } else if (clickedItem == 2) { // إفتح صفحة التعليمات
                    intent = new Intent();
                    intent.putExtra("type", "info");
                    intent.setClass(getActivity(), InfoActivity.class);
                } else if (clickedItem == 3) { // إفتح صفحة الشروط
                    intent = new Intent();
                    intent.putExtra("type", "terms");
                    intent.setClass(getActivity(), InfoActivity.class);
                } else if (clickedItem == 4) { // إفتح صفحة الاتصال
                    intent = new Intent();
                    intent.putExtra("type", "contact");
                    intent.setClass(getActivity(), InfoActivity.class);
                } else if (clickedItem == 5) { // إفتح صفحة بيانات التحويل
                    intent = new Intent();
                    intent.putExtra("type", "bank");
                    intent.setClass(getActivity(), InfoActivity.class);
                } else if (clickedItem == 6) { // إفتح صفحة تحديث التطبيق
                    intent = new Intent();
                    intent.putExtra("type", "update");
                    intent.setClass(getActivity(), InfoActivity.class);
                } else if (clickedItem == 7) { //إفتح صفحة البرمجة
                    intent = new Intent();
                    intent.putExtra("type", "dev");
                    intent.setClass(getActivity(), InfoActivity.class);
                } else if (clickedItem == 8) { //قم بعملية تسجبل الخروج
                    // Logout ends the handler with return, so no activity is started for this
                    // item.
                    SessionStore session = new SessionStore(getActivity());
                    session.logout();
                    return;
                } else if (clickedItem == 9) { //إفتح صفحة متجري
                    intent = new Intent();
                    intent.setClass(getActivity(), MyProductsActivity.class);
                } else { // open paid products activity for sales or purchases
                    // Keys other than 10 and 11 reaching this branch return without navigating.
                    if (clickedItem != 10 && clickedItem != 11) {
                        return;
                    }
                    intent = new Intent();
                    // Both sales (key 10) and purchases (key 11) open MyPaidProductsActivity. Key
                    // 10 sends type "dev" and key 11 sends clnt "1".
                    if (clickedItem == 10) {
                        intent.putExtra("type", "dev");
                    } else {
                        intent.putExtra("clnt", "1");
                    }
                    intent.setClass(getActivity(), MyPaidProductsActivity.class);
                }
                startActivity(intent);
            }
        });
    }
}
