/*
 * Shows the logged-in client's account details and lets them change their login name and password
 * through the server API. onCreate binds the views and starts a "getclientinfo" request.
 * updateUsername and updatePass each validate input and send their own request through an ApiTask.
 * Each request is tagged with its endpoint name, and onResponse uses that tag to decide how to
 * handle the JSON reply. After a successful update, the new values are written back into the
 * SessionStore, so later screens see the changed credentials.
 */
package brilerex.net.serafa;

import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.Crypter;
import brilerex.net.serafa.support.ResponseListener;
import brilerex.net.serafa.support.SessionStore;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity implements ResponseListener {
	private LinearLayout detailLayout;
	private EditText usernameEdit, currPassEdit, newPassEdit, cNewPassEdit;
	private SessionStore session;
	private Crypter crypter;

	/**
	 * Appends one styled text row to the details container; rows are only ever added, so each call
	 * grows the list.
	 */
	private void addInfoRow(String text) {
		TextView row = new TextView(this);
		row.setText(text);
		row.setBackgroundResource(R.drawable.txtlines);
		row.setPadding(10, 25, 10, 25);
		detailLayout.addView(row);
	}

	/**
	 * Sends an empty-parameter request; the tag "getclientinfo" passed to ApiTask is what
	 * onResponse later receives to route the reply.
	 */
	public void loadClientInfo() {
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		String[] urls = AppUtils.buildRequest("getclientinfo", "POST");
		ApiTask task = new ApiTask(this, params, null, null, "getclientinfo");
		task.listener = this;
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
	}

	/**
	 * Every reply carries "resultCode" and "resultDesc"; "0" means success, and a missing key or
	 * malformed JSON drops to the catch and shows a generic toast.
	 */
	@Override
	public void onResponse(String result, String tag, String... extras) {
		try {
			JSONObject json = new JSONObject(result);
			String resultCode = json.getString("resultCode");
			String resultDesc = json.getString("resultDesc");

			if (resultCode.equals("0")) {
				if (tag.equals("getclientinfo")) {
					JSONObject data = json.getJSONObject("data");
					showAccountDetails(data);
					// The username comes from the top level of the reply, not from the "data"
					// object used for the detail rows.
					usernameEdit.setText(json.getString("username"));
				} else if (tag.equals("updateusername")) {
					AppUtils.showMessage(this,
									"تحديث اسم الدخول",
									resultDesc);
					// The stored name is read from the edit field when the reply arrives, not when
					// the request was sent, so an edit made in between would be saved instead.
					String name = usernameEdit.getText().toString();
					session.put("client_username", crypter.encrypt(name));
					session.put("un", AppUtils.encodeValue(name, this));
				} else if (tag.equals("updatepass")) {
					AppUtils.showMessage(this,
									"تحديث كلمة السر",
									resultDesc);
					String newpass = newPassEdit.getText().toString();
					session.put("up", AppUtils.encodeValue(newpass, this));
				}
			} else {
				if (tag.equals("updateusername")) {
					AppUtils.showMessage(this,
									"تحديث اسم الدخول",
									resultDesc);

				} else if (tag.equals("updatepass")) {
					AppUtils.showMessage(this,
									"تحديث كلمة السر",
									resultDesc);
				} else {
					Toast.makeText(this, "" + resultDesc, Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception ex) {
			Toast.makeText(this, "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Rows are added in a fixed order; if a key is missing, getString throws, so the rows before
	 * it stay on screen and a toast is shown. A null argument adds nothing.
	 */
	public void showAccountDetails(JSONObject data) {
		if (data != null) {
			try {
				addInfoRow("رقم الحساب: " + data.getString("id"));
				addInfoRow("اسم الوكيل: " + data.getString("full_name"));
				addInfoRow("الاسم التجاري: " + data.getString("trade_name"));
				addInfoRow("رقم العقد: " + data.getString("contract_number"));
				addInfoRow("رقم الموبايل: " + data.getString("mobile"));
				addInfoRow("رقم الهاتف الثابت: " + data.getString("line_number"));
				addInfoRow("رقم البطاقة: " + data.getString("registration_number"));
				addInfoRow("محل الاصدار: " + data.getString("registration_place"));
				addInfoRow("مبلغ القرض: " + data.getString("credit") + " ريال يمني ");
				addInfoRow("تاريخ الميلاد: " + data.getString("bd_date"));
				addInfoRow("لطلب تعديل ايا من هذه البيانات يجب التواصل مع الادارة");
			} catch (Exception ex) {
				Toast.makeText(this, "خطا اثنا قراءة البيانات", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		session = new SessionStore(this);
		// When no session exists, setup stops after the layout is set: no views are bound, the
		// crypter is not created, and no request goes out.
		if (!session.isLoggedIn()) {
			return;
		}
		crypter = new Crypter();
		AppUtils.setPageTitle(this, "بيانات الحساب");
		detailLayout = (LinearLayout) findViewById(R.id.lindetail);
		usernameEdit = (EditText) findViewById(R.id.username);
		currPassEdit = (EditText) findViewById(R.id.currpass);
		newPassEdit = (EditText) findViewById(R.id.newpass);
		cNewPassEdit = (EditText) findViewById(R.id.cnewpass);
		loadClientInfo();
	}

	/**
	 * Checks run in order (current, new, confirmation not empty, then new equals confirmation),
	 * and the first failure shows its message and returns. For example, new "abc" with
	 * confirmation "abd" passes the empty checks, then stops at the mismatch without sending
	 * anything.
	 */
	public void updatePass(View v) {
		String currPass = currPassEdit.getText().toString();
		String newPass = newPassEdit.getText().toString();
		String cnewPass = cNewPassEdit.getText().toString();

		if (currPass.equals("")) {
			AppUtils.showMessage(this, "تحديث كلمة السر",
							"يجب كتابة كلمة السر الحالية");
			return;
		}

		if (newPass.equals("")) {
			AppUtils.showMessage(this, "تحديث كلمة السر",
							"يجب كتابة كلمة السر الجديدة");
			return;
		}

		if (cnewPass.equals("")) {
			AppUtils.showMessage(this, "تحديث كلمة السر",
							"يجب كتابة تاكيد كلمة السر الجديدة");
			return;
		}
		if (!newPass.equals(cnewPass)) {
			AppUtils.showMessage(this, "تحديث كلمة السر",
							"كلمة السر الجديدة غير متطابقة");
			return;
		}

		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		params.put("currpass", currPass);
		params.put("newpass", newPass);
		params.put("cnewpass", cnewPass);
		String[] urls = AppUtils.buildRequest("updatepass", "POST");
		ApiTask task = new ApiTask(this, params, null, null, "updatepass");
		task.listener = this;
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
	}

	/**
	 * Only an empty name is rejected here; any other rule is left to the server's resultCode.
	 */
	public void updateUsername(View v) {
		String username = usernameEdit.getText().toString();
		if (username.equals("")) {
			AppUtils.showMessage(this,
							"تحديث اسم الدخول",
							"يجب كتابة اسم المستخدم");
			return;
		}
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		params.put("username", username);
		String[] urls = AppUtils.buildRequest("updateusername", "POST");
		ApiTask task = new ApiTask(this, params, null, null, "updateusername");
		task.listener = this;
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
	}
}
