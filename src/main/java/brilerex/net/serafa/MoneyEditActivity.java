/*
 * Provides a form for editing a money transfer. The user enters a transfer number, and find sends
 * "getinfotrnumtoedit" so fillForm can load the sender, receiver and note fields. After editing,
 * update checks the fields and sends "updatetrnumexp" through a Callable handed to
 * AppUtils.withSession. Both requests send "isserver" as "1", and onResponse routes each reply by
 * its request tag.
 */
package brilerex.net.serafa;

import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.LocalDatabase;
import brilerex.net.serafa.support.ResponseListener;
import brilerex.net.serafa.support.SessionStore;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class MoneyEditActivity extends AppCompatActivity implements ResponseListener {

    private SessionStore prefs;
    private EditText transferNumField;
    private EditText senderNameField;
    private EditText senderMobileField;
    private EditText receiverNameField;
    private EditText receiverMobileField;
    private EditText noteField;

    private String[] lastArgs;
    private LocalDatabase localDb;
    private String serverFlag="0";

    /**
     * A transfer number shorter than five characters, including an empty one, shows a message
     * dialog and sends nothing.
     */
    public void loadTransfer() {
        String num = transferNumField.getText().toString();
        if (!num.equals("") && num.length() >= 5) {
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("isserver", "1");
            params.put("transfno",num);
            String[] urls = AppUtils.buildRequest("getinfotrnumtoedit", "POST");
            ApiTask task = new ApiTask(MoneyEditActivity.this, params, null, null, "getinfotrnumtoedit");
            task.listener = MoneyEditActivity.this;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
        } else {
            AppUtils.showMessage(MoneyEditActivity.this, "", "رقم الحوالة غير صحيح", 1, null, null);
        }
    }

    /**
     * Code "0" means success: a lookup fills the form, and a successful update shows the server's
     * description in a message dialog. Any other code shows that description as a toast.
     */
    @Override
    public void onResponse(String result, String request, String... options) {
        this.lastArgs = options;
        try {
            JSONObject j = new JSONObject(result);
            String code = j.getString("resultCode");
            String resultdesc = j.getString("resultDesc");
            if (code.equals("0")) {
                if (request.equals("getinfotrnumtoedit")) {
                    ArrayList<LinkedHashMap<String, Object>> data = AppUtils.jsonToList(j);
                    fillForm(data);
                } else if (request.equals("updatetrnumexp")) {
                    AppUtils.showMessage(MoneyEditActivity.this, "", resultdesc, 1, null, null);
                }
            } else {
                Toast.makeText(this, "" + resultdesc, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Toast.makeText(this, "خطأ اثناء قراءة البيانات", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the first row is used. Each key must be present, because toString on a missing value
     * throws inside onResponse's try. Fields filled before the failing key keep their new text.
     */
    public void fillForm(ArrayList<LinkedHashMap<String,Object>> data){
        if(data!=null&&data.size()>0){
            senderMobileField.setText(data.get(0).get("tr_sender_mobile").toString());
            senderNameField.setText(data.get(0).get("tr_sender_name").toString());
            receiverNameField.setText(data.get(0).get("tr_reciever_name").toString());
            receiverMobileField.setText(data.get(0).get("tr_reciever_mobile").toString());
            noteField.setText(data.get(0).get("tr_note").toString());
        }else AppUtils.showMessage(MoneyEditActivity.this, "", "لم يتم العثور على بيانات", 1, null, null);
    }

    /**
     * Checks run in order, and the first failure shows its own message: transfer number at least 5
     * characters, sender and receiver names at least 10, and both mobiles exactly 9. A 9-character
     * name fails and a 10-character one passes. The note may be empty.
     */
    public void saveEdits() {
        String sender = senderNameField.getText().toString();
        String senderMobile = senderMobileField.getText().toString();
        String receiver = receiverNameField.getText().toString();
        String receiverMobile = receiverMobileField.getText().toString();
        String note=noteField.getText().toString();
        String trnum=transferNumField.getText().toString();
        if (!trnum.equals("")&&trnum.length()>=5) {
            if (!sender.equals("") && sender.length() >= 10) {
                if (!receiver.equals("") && receiver.length() >= 10) {
                    if (!senderMobile.equals("") && senderMobile.length() == 9) {
                        if (!receiverMobile.equals("") && receiverMobile.length() == 9) {
                            // Declared final because the Callable below captures both the params
                            // and the urls.
                            final LinkedHashMap<String, String> params = new LinkedHashMap<>();
                            params.put("isserver", "1");
                            params.put("transfno", trnum);
                            params.put("sender", sender);
                            params.put("sendermobile", senderMobile);
                            params.put("rcvr", receiver);
                            params.put("rcvrmobile", receiverMobile);
                            params.put("note", note);
                            final String[] urls = AppUtils.buildRequest("updatetrnumexp", "POST");
                            // The ApiTask is built inside the Callable, so the update is sent only
                            // if and when AppUtils.withSession calls it, after that method has
                            // been given the same params map.
                            AppUtils.withSession(this, params, new Callable<Void>() {
                                @Override
                                public Void call() {
                                    ApiTask task = new ApiTask(MoneyEditActivity.this, params, null, null, "updatetrnumexp");
                                    task.listener = MoneyEditActivity.this;
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
                                    return null;
                                }
                            });
                        } else
                            AppUtils.showMessage(MoneyEditActivity.this, "", "رقم موبايل المستلم يجب ان يكون تسعة ارقام", 1, null, null);
                    } else
                        AppUtils.showMessage(MoneyEditActivity.this, "", "رقم موبايل المرسل يجب ان يكون تسعة ارقام", 1, null, null);
                } else
                    AppUtils.showMessage(MoneyEditActivity.this, "", "اسم المستلم قصير جدا", 1, null, null);
            } else
                AppUtils.showMessage(MoneyEditActivity.this, "", "اسم المرسل قصير جدا", 1, null, null);
        }else AppUtils.showMessage(MoneyEditActivity.this, "", "رقم الحوالة غير صحيح", 1, null, null);
    }

    /**
     * Must run before find or update, since those read the fields set here; onCreate calls it only
     * after the login check.
     */
    public void initViews() {
        prefs = new SessionStore(this);
        localDb = new LocalDatabase(this, AppUtils.dbPrefix + "db" + prefs.getString("client_id"));
        transferNumField = findViewById(R.id.trnum);
        senderNameField = findViewById(R.id.sendername);
        senderMobileField = findViewById(R.id.sendermobile);
        receiverNameField = findViewById(R.id.rcv);
        receiverMobileField = findViewById(R.id.rcvmobile);
        noteField = findViewById(R.id.note);
    }

    /**
     * Click handler for the lookup button.
     */
    public void find(View v) {
        loadTransfer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_edit);
        SessionStore pref = new SessionStore(this);
        if (!pref.isLoggedIn()) {
            return;
        }
        initViews();
        // Sets the screen title through AppUtils, with "moneyeditmanually" as the third argument.
        AppUtils.setPageTitle(this, "تعديل حوالة \u0627\u0625\u0643\u0633\u0628\u0631\u0633", "moneyeditmanually");
    }

    /**
     * Click handler for the save button.
     */
    public void update(View v) {
        saveEdits();
    }
}
