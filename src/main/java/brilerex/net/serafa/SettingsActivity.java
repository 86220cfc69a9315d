/*
 * Shows two toggles that mirror stored settings and writes each change straight back to
 * SessionStore, along with a button that opens the pass code change screen.
 */
package brilerex.net.serafa;

import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.SessionStore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {

    private ToggleButton lwPassToggle;
    private SessionStore prefs;
    private ToggleButton fingerToggle;

    /**
     * Sets prefs before any toggle handler can use it. lwpass shows as on only for "yes" and
     * isfinger only for "1"; any other stored value shows as off.
     */
    private void initToggles() {
        lwPassToggle = findViewById(R.id.lwptgl);
        prefs = new SessionStore(this);
        fingerToggle = findViewById(R.id.finger);
        if (prefs.getString("lwpass").equals("yes")) {
            lwPassToggle.setChecked(true);
        } else {
            lwPassToggle.setChecked(false);
        }
        if (prefs.getString("isfinger").equals("1")) {
            fingerToggle.setChecked(true);
        } else {
            fingerToggle.setChecked(false);
        }
    }

    public void changePassCode(View view) {
        Intent intent = new Intent();
        intent.setClass(this, ChangePassCodeActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        AppUtils.setPageTitle(this, "الاعدادات");
        initToggles();
    }

    /**
     * Stores "yes" or "no" from the toggle state after the click, matching the value initToggles
     * checks.
     */
    public void onToggleLwpClicked(View view) {
        if (((ToggleButton) view).isChecked()) {
            prefs.put("lwpass", "yes");
        } else {
            prefs.put("lwpass", "no");
        }
    }

    /**
     * Stores "1" or "0", the values initToggles reads back on the next start.
     */
    public void onToggleFingerClicked(View view) {
        if (((ToggleButton) view).isChecked()) {
            prefs.put("isfinger", "1");
        } else {
            prefs.put("isfinger", "0");
        }
    }
}
