/*
 * Hosts a section list fragment under a bottom navigation bar and opens printable pages in a
 * WebActivity. Each navigation item creates a new GallaryFragment with a section code and swaps it
 * into rootLayout. onCreate shows section "0" or the section given in the "section" extra. print
 * builds a print URL from the clicked view's tag and a hash of the stored session token.
 */
package brilerex.net.serafa;

import brilerex.net.serafa.fragment.GallaryFragment;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.SessionStore;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class GallaryActivity extends AppCompatActivity {

    private SessionStore prefs;
    /**
     * Last fragment passed to switchFragment.
     */
    public Fragment currentFragment;

    protected void switchFragment(Fragment newFragment) {
        if (newFragment == null)
            return;
        FragmentManager man = getFragmentManager();
        if (man != null) {
            FragmentTransaction transaction = man.beginTransaction();
            if (transaction != null) {
                transaction.replace(R.id.rootLayout, newFragment);
                transaction.commit();
            }
            // currentFragment is updated even when no transaction could be started.
            currentFragment = newFragment;
        }
    }

    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            GallaryFragment fragment = new GallaryFragment();
            // Menu items map to section codes "0", "1", "2", "4" and "9". An unknown item returns
            // false, so the bar does not mark it selected.
            switch (item.getItemId()) {
                case R.id.navigation_ops:
                    fragment.section = "0";
                    break;
                case R.id.navigation_paids:
                    fragment.section = "1";
                    break;
                case R.id.navigation_daily:
                    fragment.section = "2";
                    break;
                case R.id.navigation_money_data:
                    fragment.section = "4";
                    break;
                case R.id.navigation_invoes:
                    fragment.section = "9";
                    break;
                default:
                    return false;
            }
            switchFragment(fragment);
            return true;
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallary);

        prefs = new SessionStore(this);
        // Without a login no navigation listener or fragment is set up.
        if (!prefs.isLoggedIn())
            return;

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(navigationListener);

        GallaryFragment fragment = new GallaryFragment();
        fragment.section = "0";
        if (getIntent().hasExtra("section")) {
            fragment.section = getIntent().getExtras().getString("section");
        }
        switchFragment(fragment);
    }

    // The view tag holds "printType@id@section", followed by "@trnum@type" for section 5
    public void print(View v) {
        // Example: tag "small@17@0" gives sm "1", id "17" and s=1, since the page number is the
        // section plus one. The section part must parse as an integer.
        String[] vArr = v.getTag().toString().split("@");
        String printType = vArr[0];
        String sm = "0";
        if (printType.equals("small"))
            sm = "1";
        String id = vArr[1];
        String sec = vArr[2];
        String post = String.valueOf(Integer.parseInt(sec) + 1);
        String token = prefs.getString("token");
        // A fresh 8-character key is sent with the MD5 of the key plus the stored token, so the
        // raw token stays out of the URL.
        String key = AppUtils.randomString(8);
        String token_md5 = AppUtils.md5(key + token);
        String client_id = prefs.getString("client_id");
        String lnk = AppUtils.baseUrl + "page/print?id=" + id + "&s=" + post + "&j=1&uid=" + client_id + "&token=" + token_md5 + "&key=" + key + "&sap=1&sm=" + sm;
        // Section "4" maps to page "5", which uses a different print path. That path needs the
        // trnum and type fields from the tag, and sm is forced to "0".
        if (post.equals("5")) {
            String trnum = vArr[3];
            String type = vArr[4];
            sm = "0";
            lnk = AppUtils.baseUrl + "app/mexp/print?trnum=" + trnum + "&s=5&t=" + type + "&uid=" + client_id + "&token=" + token_md5 + "&key=" + key + "&sap=1&sm=";
        }
        Intent intent = new Intent();
        intent.setClass(this, WebActivity.class);
        intent.putExtra("url", lnk);
        intent.putExtra("sm", sm);
        startActivity(intent);
    }
}
