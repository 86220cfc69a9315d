package brilerex.net.serafa;

import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.Crypter;
import brilerex.net.serafa.support.SessionStore;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class ChangePassCodeActivity extends AppCompatActivity {

    private SessionStore prefs;
    private EditText currentCode, newCode, confirmCode;
    private String savedCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass_code);
        AppUtils.setPageTitle(this, "رمز المرور");
        prefs = new SessionStore(this);
        currentCode = findViewById(R.id.currcode);
        newCode = findViewById(R.id.newcode);
        confirmCode = findViewById(R.id.cnewcode);
        if (!prefs.getString("passcode").equals("")) { // a code is set: ask for it first
            savedCode = new Crypter().decrypt(prefs.getString("passcode"));
            currentCode.setVisibility(View.VISIBLE);
        }
    }

    public void saveCode(View view) {
        String current = currentCode.getText().toString();
        String code = newCode.getText().toString();
        String confirm = confirmCode.getText().toString();
        if (!savedCode.equals("") && !current.equals(savedCode)) {
            AppUtils.showMessage(this, "رمز المرور", "رمز المرور الحالي غير صحيح");
            return;
        }
        if (!code.matches("[0-9]{4,6}")) {
            AppUtils.showMessage(this, "رمز المرور", "رمز المرور الجديد يجب ان يكون من 4 الى 6 ارقام");
            return;
        }
        if (!code.equals(confirm)) {
            AppUtils.showMessage(this, "رمز المرور", "تأكيد رمز المرور غير مطابق");
            return;
        }
        prefs.put("passcode", new Crypter().encrypt(code));
        savedCode = code;
        currentCode.setText("");
        newCode.setText("");
        confirmCode.setText("");
        currentCode.setVisibility(View.VISIBLE);
        AppUtils.showMessage(this, "رمز المرور", "تم حفظ رمز المرور");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
