/*
 * Runs the main screen: a bottom navigation bar swaps fragments into the root layout or starts
 * other activities, and a scrolling ad text is filled from a "getads" server request. onCreate
 * asks for any missing permissions and wires the navigation bar, then stops early if the session
 * is not logged in. Otherwise it shows the bank-account fragment, forwards a notification launch
 * to the gallery screen, requests ads and starts OnClearFromRecentService. On API 23 and later it
 * may also offer a fingerprint opt-in, whose choice is kept in the session under "isfinger".
 * ApiTask results come back through onResponse, because this activity sets itself as each task's
 * listener, and selectDate is a click handler that writes a picked date into the clicked TextView.
 */
package brilerex.net.serafa;

import brilerex.net.serafa.Services.OnClearFromRecentService;
import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.ResponseListener;
import brilerex.net.serafa.support.SessionStore;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.fragment.BankAccountFragment;
import brilerex.net.serafa.fragment.GroupsFragment;
import brilerex.net.serafa.fragment.MoreFragment;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ResponseListener {
    /**
     * The fragment most recently passed to showFragment; it is public so other code can read which
     * screen is shown.
     */
    public Fragment currentFragment;
    /**
     * Home, dashboard and more replace the fragment in the root layout, while data and map start
     * GallaryActivity and WakeelsActivity and leave the current fragment in place; returning true
     * marks the tapped item as selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {

                @Override
                public boolean onNavigationItemSelected(MenuItem item) {

                    switch (item.getItemId()) {
                        case R.id.navigation_home:

                            showFragment(new BankAccountFragment());

                            return true;
                        case R.id.navigation_dashboard:

                            showFragment(new GroupsFragment());

                            return true;
                        case R.id.navigation_data:
                            // Opened without a "section" extra, unlike the notification path in
                            // onCreate, which passes section "3".
                            Intent galleryIntent = new Intent();
                            galleryIntent.setClass(MainActivity.this,GallaryActivity.class);
                            MainActivity.this.startActivity(galleryIntent);

                            return true;
                        case R.id.navigation_map:
                            Intent agentsIntent = new Intent();
                            agentsIntent.setClass(MainActivity.this, WakeelsActivity.class);
                            MainActivity.this.startActivity(agentsIntent);
                            return true;
                        case R.id.navigation_more:

                            showFragment(new MoreFragment());

                            return true;
                    }
                    // An unknown item id returns false, so the bar keeps its previous selection.
                    return false;
                }
            };
    /**
     * Assigned only in onCreate after the login check; onResponse writes the ad text into it.
     */
    private TextView adsText;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;

    /**
     * Gathers each of the three permissions not yet granted and asks for them all in one system
     * dialog with request code 1; returns false when a request had to be made and true when all
     * were already granted.
     */
    private boolean checkPermissions() {
        int res = 0;
        List<String> permissions = new ArrayList<>();
        res = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (res != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        res = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        if (res != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.INTERNET);
        }
        res = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
        if (res != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (!permissions.isEmpty()) {
            // The user's answer arrives asynchronously, so this method cannot report the outcome,
            // only whether a request was sent.
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 1);
            return false;
        }
        return true;
    }

    /**
     * Sends an empty parameter map; the tag "getads" is what onResponse matches to route the
     * reply, and the thread-pool executor runs the task in parallel instead of queuing it behind
     * other AsyncTasks.
     */
    public void loadAds() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String[] urls = AppUtils.buildRequest("getads", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "getads");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * A null fragment is ignored; replace removes whatever fragment is in rootLayout, and commit
     * only schedules the change, so the new fragment is attached a little later.
     */
    protected void showFragment(Fragment fragment) {

        if (fragment == null) {
            return;
        }

        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();
            if (ft != null) {
                ft.replace(R.id.rootLayout, fragment);
                ft.commit();
            }

            // Set even if no transaction was created, as long as a FragmentManager exists.
            currentFragment = fragment;
        }
    }

    @Override
    public void onResponse(String result, String request, String... options) {
        try {
            JSONObject j = new JSONObject(result);
            String code = j.getString("resultCode");
            String resultdesc = j.getString("resultDesc");
            if (code.equals("0")) {
                if (request.equals("getads")) {
                    adsText.setText(resultdesc);
                }
            } else {
                Toast.makeText(this, "" + resultdesc, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Toast.makeText(this, "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The return value is ignored; setup carries on before the user answers the permission
        // dialog.
        checkPermissions();

        BottomNavigationView navView = findViewById(R.id.navigation);
        navView.setOnNavigationItemSelectedListener(navListener);
        final SessionStore session = new SessionStore(this);
        // When not logged in, the navigation bar is still wired, but no fragment, ads, service or
        // fingerprint offer is set up.
        if (!session.isLoggedIn()) {
            return;
        }
        adsText=findViewById(R.id.adswidget);
        // A TextView only runs marquee scrolling while it is selected, which lets a long ad line
        // scroll.
        adsText.setSelected(true);
        Bundle extras = getIntent().getExtras();
        boolean isNotification=false;
        // Any value under "isnote", whatever its type or content, counts as a notification launch.
        if (extras != null) {
            Object isnote=extras.get("isnote");
            if (isnote!=null)
                isNotification=true;
        }
        // The home fragment is placed first, so leaving the gallery after a notification launch
        // returns to it.
        showFragment(new BankAccountFragment());
        if(isNotification) {
            Intent inotes = new Intent();
            inotes.putExtra("section", "3");
            inotes.setClass(this, GallaryActivity.class);
            startActivity(inotes);
        }

        loadAds();

        startService(new Intent(getBaseContext(), OnClearFromRecentService.class));

        // Offer fingerprint login once, right after a login with user name and password
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both "un" and "up" being present marks a launch straight after a user-name and
            // password login.
            extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("un") && extras.containsKey("up")) {
                    // An empty "isfinger" means no choice is stored yet; once the toggle is tapped
                    // the value becomes "1" or "0" and the dialog is not offered again.
                    if (session.getString("isfinger").equals("")) {
                        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                        fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
                        // Every check must pass (hardware present, permission granted, at least
                        // one fingerprint enrolled, secure lock screen); any failure skips the
                        // offer silently.
                        if (fingerprintManager != null) {
                            if (fingerprintManager.isHardwareDetected()) {

                                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                                    if (fingerprintManager.hasEnrolledFingerprints()) {
                                        if (keyguardManager.isKeyguardSecure()) {
                                            Dialog dialog = new Dialog(this);
                                            dialog.setContentView(R.layout.conf_finger_layout);
                                            ToggleButton btnfinger = dialog.findViewById(R.id.btnswitchfinger);
                                            // Each tap stores the toggle's current state; closing
                                            // the dialog without tapping stores nothing, so the
                                            // offer returns on the next such login.
                                            btnfinger.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    boolean ischecked = ((ToggleButton) view).isChecked();
                                                    if (ischecked) {
                                                        session.put("isfinger", "1");
                                                    } else {
                                                        session.put("isfinger", "0");
                                                    }
                                                }
                                            });
                                            dialog.show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Opens a picker on today's date and writes the choice as year-MM-dd. DatePicker months are
     * zero-based, so month index 2 becomes 3 and is padded to "03", and day 5 becomes "05".
     */
    public void selectDate(final View view) {
        // The clicked view must be a TextView, or the cast throws.
        final TextView target = (TextView) view;
        Calendar calendar = Calendar.getInstance();
        int yy = calendar.get(Calendar.YEAR);
        int mm = calendar.get(Calendar.MONTH);
        int dd = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog picker = new DatePickerDialog(MainActivity.this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        month = month + 1;
                        String formattedMonth = "" + month;
                        String formattedDayOfMonth = "" + day;

                        if (month < 10) {
                            formattedMonth = "0" + month;
                        }
                        if (day < 10) {
                            formattedDayOfMonth = "0" + day;
                        }

                        target.setText(year + "-" + formattedMonth + "-" + formattedDayOfMonth);
                    }
                }, yy, mm, dd);
        picker.show();
    }

}
