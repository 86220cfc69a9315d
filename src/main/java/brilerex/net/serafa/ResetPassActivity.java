/*
 * Runs a three-step password reset in which each server reply unlocks the next step. checkUsername
 * posts the username. On success it hides the username section, shows the code section and keeps
 * numid. requestRstPass posts the username, a six-character code and numid, and a reply carrying
 * token_reset reveals the password section. resetPass posts everything plus the token. numId and
 * resetToken carry values from earlier replies into later requests.
 */
package brilerex.net.serafa;

import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.ResponseListener;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ResetPassActivity extends AppCompatActivity implements ResponseListener {

    /**
     * Sections shown or hidden by onResponse as the steps advance.
     */
    private LinearLayout linUsername, linNumber, linPass;
    private EditText username, numCode, newPass, confirmPass;

    /**
     * Taken from the first step's reply if present. Otherwise it is sent as an empty string.
     */
    private String numId = "";
    /**
     * Set only by a successful requestrstpass reply. resetPass refuses to send until it is 32
     * characters long.
     */
    private String resetToken = "";

    private void initViews(){

        linNumber = (LinearLayout)findViewById(R.id.linnum);
        linUsername = (LinearLayout)findViewById(R.id.linuname);
        linPass = (LinearLayout)findViewById(R.id.linpass);

        username = (EditText)findViewById(R.id.username);
        newPass = (EditText)findViewById(R.id.pass);
        // The confirmation field is bound to R.id.currpass and posted under currpass.
        confirmPass = (EditText)findViewById(R.id.currpass);
        numCode = (EditText)findViewById(R.id.numcode);

    }

    @Override
    public void onResponse(String serverResponse, String requestTag, String... options) {
        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            String resultCode = jsonObject.getString("resultCode");
            String resultDesc = jsonObject.getString("resultDesc");
            // A success reply only moves the screen forward for the three known tags. Any other
            // tag is ignored on success.
            if(resultCode.equals("0")) {

                // CHECK USERNAME
                if(requestTag.equals("rstpasscheckuname")){

                    linUsername.setVisibility(View.GONE);
                    linNumber.setVisibility(View.VISIBLE);

                    // numid is optional in the reply, so a missing key keeps numId at its previous
                    // value.
                    if(jsonObject.has("numid"))
                        numId = jsonObject.getString("numid");

                    AppUtils.showMessage(this,"استعادة كلمة السر",resultDesc+"\n اكتب الرمز في الحقل المخصص لذالك ");

                }

                // REQUEST RESET TOKEN
                if(requestTag.equals("requestrstpass")){
                    // A success reply without token_reset leaves all sections unchanged, so the
                    // user stays on the code step.
                    if(jsonObject.has("token_reset")){
                        linUsername.setVisibility(View.GONE);
                        linNumber.setVisibility(View.GONE);
                        linPass.setVisibility(View.VISIBLE);
                        resetToken = jsonObject.getString("token_reset");
                    }
                }

                // UPDATE PASS
                if(requestTag.equals("rstpassupdate")){
                    AppUtils.showMessage(this,"استعادة كلمة السر",resultDesc);
                    // Only the password fields are cleared. The token, code and visible section
                    // remain, so a second submit reuses them.
                    newPass.setText("");
                    confirmPass.setText("");

                }


            }else{
                // Failures of the three reset steps get a dialog, while any other tag gets a
                // toast.
                if(requestTag.equals("rstpasscheckuname") || requestTag.equals("requestrstpass") || requestTag.equals("rstpassupdate"))
                    AppUtils.showMessage(this,"استعادة كلمة السر",resultDesc);
                else
                    Toast.makeText(this,""+resultDesc,Toast.LENGTH_SHORT).show();
            }

        }catch (Exception ex){
            Toast.makeText(this,"خطاء اثناء معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * First step. It only checks that the username is non-empty before posting.
     */
    public void checkUsername(View view){

        String usernameStr = username.getText().toString();

        // VALIDATION
        // USERNAME VALIDATION
        if(usernameStr.equals("")){
            AppUtils.showMessage(this,"استعادة كلمة السر","يجب كتابة اسم الدخول او رقم الموبايل");
            return;
        }

        LinkedHashMap<String,String> postedData = new LinkedHashMap<>();
        postedData.put("uname",usernameStr);
        // The same constant "1" is sent with every request from this screen.
        postedData.put("isblackaction","1");

        String[] urls = AppUtils.buildRequest("rstpasscheckuname", "POST");

        ApiTask at = new ApiTask(this,postedData,null,null,"rstpasscheckuname");
        at.listener = this;
        at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pass);
        setTitle("استعادة كلمة السر");
        AppUtils.setPageTitle(this,"استعادة كلمة السر");

        initViews();
    }

    /**
     * Second step. It checks that the code is non-empty, then exactly six characters long, then
     * that the username is non-empty. The length counts characters, so "12345" fails and "abc123"
     * passes.
     */
    public void requestRstPass(View view){

        String usernameStr = username.getText().toString();
        String numberStr = numCode.getText().toString();

        // VALIDATION

        if(numberStr.equals("")){
            AppUtils.showMessage(this,"استعادة كلمة السر","يجب كتابة الرمز");
            return;
        }
        if(numberStr.length() != 6){
            AppUtils.showMessage(this,"استعادة كلمة السر","الرمز غير صحيح");
            return;
        }
        // USERNAME VALIDATION
        if(usernameStr.equals("")){
            AppUtils.showMessage(this,"استعادة كلمة السر","يجب كتابة اسم الدخول او رقم الموبايل");
            return;
        }

        LinkedHashMap<String,String> postedData = new LinkedHashMap<>();
        postedData.put("uname",usernameStr);
        postedData.put("code",numberStr);
        postedData.put("numid",numId);
        postedData.put("isblackaction","1");

        String[] urls = AppUtils.buildRequest("requestrstpass", "POST");

        ApiTask at = new ApiTask(this,postedData,null,null,"requestrstpass");
        at.listener = this;
        at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);

    }

    /**
     * Final step. It repeats the code and username checks, then requires a 32-character token, two
     * non-empty passwords that match, and a length of at least 8. Example: "abc12345" has length 8
     * and passes.
     */
    public void resetPass(View view){

        String usernameStr = username.getText().toString();
        String numberStr = numCode.getText().toString();
        String newPassStr = newPass.getText().toString();
        String confirmPassStr = confirmPass.getText().toString();

        // VALIDATION

        if(numberStr.equals("")){
            AppUtils.showMessage(this,"استعادة كلمة السر","يجب كتابة الرمز");
            return;
        }
        if(numberStr.length() != 6){
            AppUtils.showMessage(this,"استعادة كلمة السر","الرمز غير صحيح");
            return;
        }
        // USERNAME VALIDATION
        if(usernameStr.equals("")){
            AppUtils.showMessage(this,"استعادة كلمة السر","يجب كتابة اسم الدخول او رقم الموبايل");
            return;
        }

        // TOKEN RESET VALIDATION
        if(resetToken.equals("") || resetToken.length() != 32){
            AppUtils.showMessage(this,"استعادة كلمة السر","البيانات المطلوبة غير صحيحة");
            return;
        }

        // PASS VALIDATION
        if(newPassStr.equals("") || confirmPassStr.equals("")){
            AppUtils.showMessage(this,"استعادة كلمة السر","يجب كتابة جميع الحقول");
            return;
        }

        // CHECK MATCH
        if(!newPassStr.equals(confirmPassStr)){
            AppUtils.showMessage(this,"استعادة كلمة السر","تاكيد كلمة السر غير مطابقة");
            return;
        }

        // CHECK LENGTH
        if(newPassStr.length() < 8){
            AppUtils.showMessage(this,"استعادة كلمة السر","كلمة السر يجب ان لا يقل طولها عن ثمانية");
            return;
        }

        LinkedHashMap<String,String> postedData = new LinkedHashMap<>();
        postedData.put("uname",usernameStr);
        postedData.put("code",numberStr);
        postedData.put("numid",numId);
        postedData.put("pass",newPassStr);
        postedData.put("currpass",confirmPassStr);
        // The token from the second step is sent together with the same numid and code, so the
        // earlier fields must not have changed since that step.
        postedData.put("token_reset",resetToken);
        postedData.put("isblackaction","1");

        String[] urls = AppUtils.buildRequest("rstpassupdate", "POST");

        ApiTask at = new ApiTask(this,postedData,null,null,"rstpassupdate");
        at.listener = this;
        at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);

    }
}
