/*
 * Pays or queries landline and ADSL bills for a phone number and shows the account balance.
 * onCreate opens a per-client LocalDatabase and requests the balance. The query and bill buttons
 * validate the form and send a "postadsl" request through postTransaction, with bill asking for
 * confirmation first. onResponse routes each reply by its tag. It updates the result and balance
 * views, stores balances in the local database, and re-enables the buttons. The phone field can
 * also be filled from a contact picked via onActivityResult.
 */
package brilerex.net.serafa;

import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.LocalDatabase;
import brilerex.net.serafa.support.ResponseListener;
import brilerex.net.serafa.support.SessionStore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class AdslActivity extends AppCompatActivity implements ResponseListener {
	/**
	 * Request code that onActivityResult uses to recognise the contact-picker result.
	 */
	public static int REQUEST_PICK_CONTACT = 0x199;
	public TextView resultField;
	public EditText phoneEdit;
	public EditText amountEdit;
	public Button queryButton;
	public Button billButton;
	public RadioButton adsl;
	public RadioButton localNet;
	public TextView balanceTextView;
	public TextView nameTxt;
	private LocalDatabase db;
	private String[] args;
	/**
	 * Owner name last shown for the entered number, whether it came from the server reply or from
	 * the contacts.
	 */
	String name = "";
	/**
	 * One-shot flag sent as "isserver"; fetchBalance resets it to "0" after reading it, so only
	 * the next balance request carries "1".
	 */
	private String isServer = "0";


	public void refreshBalanceFromServer() {
		isServer = "1";
		fetchBalance();
	}

	/**
	 * Shared by query and bill; action is "query" or "bill", and billType is "5" for ADSL or "4"
	 * for the landline. The reply comes back tagged "post" whatever the action.
	 */
	public void postTransaction(String action, String billType) {
		String amount = amountEdit.getText().toString();
		String phone = phoneEdit.getText().toString();
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		params.put("action", action);
		params.put("mobile", phone);
		params.put("amount", amount);
		params.put("numtype", billType);
		String[] urls = AppUtils.buildRequest("postadsl", "POST");
		ApiTask task = new ApiTask(this, params, null, null, "post");
		task.listener = this;
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
	}

	@Override
	public void onResponse(String result, String tag, String... params) {
		// Keeps the extras of the latest reply; the balance branches save to the database only
		// when the first extra is "0".
		this.args = params;
		if (tag.equals("getnametel")) {
			try {
				JSONObject json = new JSONObject(result);
				String ownerName = json.getString("Name");
				// A name containing "!" is treated as no result, so the contact name for the typed
				// number is used instead, or blank if none is found.
				if (!ownerName.contains("!")) {
					nameTxt.setText(ownerName);
					name = ownerName;
				} else {
					String s = AppUtils.getContactName(phoneEdit.getText().toString().trim(), this);
					if (!s.isEmpty()) {
						nameTxt.setText(s);
						name = s;
					} else {
						nameTxt.setText("");
						name = "";
					}
				}
			} catch (Exception ex) {
				String s = AppUtils.getContactName(phoneEdit.getText().toString().trim(), this);
				if (!s.isEmpty()) {
					nameTxt.setText(s);
					name = s;
				} else {
					nameTxt.setText("");
					name = "";
				}
			}
			// Returns early, so this path skips the button re-enabling at the end of the method.
			return;
		} else {
			try {
				JSONObject json = new JSONObject(result);
				String resultCode = json.getString("resultCode");
				String resultDesc = json.getString("resultDesc");
				if (resultCode.equals("0")) {
					if (tag.equals("post")) {
						resultField.setText(resultDesc);
						// opt returns null only when "balance" is absent, so a reply without it
						// leaves the shown balance unchanged.
						if (json.opt("balance") != null) {
							balanceTextView.setText(json.getString("balance"));
							if (args != null && args[0].equals("0")) {
								db.saveRows(db.balanceTable, AppUtils.jsonToList(json));
								// The database is closed right after each save.
								db.close();
							}
						}
					}
					if (tag.equals("getbalance")) {
						balanceTextView.setText(resultDesc);
						if (args != null && args[0].equals("0")) {
							db.saveRows(db.balanceTable, AppUtils.jsonToList(json));
							db.close();
						}
					}
				} else {
					if (tag.equals("post")) {
						resultField.setText(resultDesc);
					}
					if (tag.equals("getbalance")) {
						balanceTextView.setText(resultDesc);
					}
				}
			} catch (Exception ex) {
				resultField.setText("خطأ اثناء قراءة البيانات");
			}
		}
		// Reached after every reply except a name lookup, and also after a parse failure, so a
		// button disabled before sending is always usable again.
		billButton.setEnabled(true);
		queryButton.setEnabled(true);
	}

	public void fetchBalance() {
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		params.put("isserver", isServer);
		isServer = "0";
		String[] urls = AppUtils.buildRequest("getbalancebycurid", "POST");
		ApiTask task = new ApiTask(this, params, null, null, "getbalance");
		task.listener = this;
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
	}

	public void bill(View v) {
		String amount = amountEdit.getText().toString();
		String phone = phoneEdit.getText().toString();

		// Validation runs in order: amount present, amount numeric, type chosen, phone present.
		// The first failure shows a message and sends nothing.
		if (amount.isEmpty()) {
			AppUtils.showMessage(this, "خطأ", "من فضلك اكتب المبلغ !");
			return;
		}

		if (!AppUtils.isNumeric(amount)) {
			AppUtils.showMessage(this, "خطأ", "المبلغ غير صحيح!");
			return;
		}

		if (!(adsl.isChecked() || localNet.isChecked())) {
			AppUtils.showMessage(this, "خطأ", "اختر من فضلك النوع!");
			return;
		}

		if (!phone.isEmpty()) {
			String title;
			// Declared final so the dialog's click listener can read it.
			final String billType;
			if (adsl.isChecked()) {
				title = "تسديد الانترنت الارضي ADSL";
				billType = "5";
			} else {
				title = "تسديد الهاتف الثابت";
				billType = "4";
			}

			String alrtDesc = "   سيتم تسديد  الرقم " + phone + " مبلغ: " + amount + " ريال يمني " +
					" ريال من رصيدك! هل توافق؟";

			new AlertDialog.Builder(this)
							.setTitle(title)
							.setMessage(alrtDesc)
							.setPositiveButton("موافق", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Only the bill button is disabled; onResponse enables it
									// again when the reply arrives.
									billButton.setEnabled(false);
									resultField.setText("جاري التنفيذ...");
									postTransaction("bill", billType);
								}
							})
							.setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							})

							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();

		} else {
			AppUtils.showMessage(this, "خطأ", "اكتب رقم الهاتف من فضلك!");
			return;
		}
	}

	// Hides the keyboard when a touch lands outside the focused EditText.
	public boolean dispatchTouchEvent(MotionEvent ev) {
		View v = getCurrentFocus();
		if (v == null) {
			return super.dispatchTouchEvent(ev);
		}

		if ((ev.getAction() == MotionEvent.ACTION_UP)
				|| (ev.getAction() == MotionEvent.ACTION_MOVE)) {
			if ((v instanceof EditText)) {
				// Fields whose class is in the android.webkit package are left alone.
				if (!v.getClass().getName().startsWith("android.webkit.")) {
					int[] xy = new int[2];
					v.getLocationOnScreen(xy);

					// Converts the raw screen position into the parent coordinates used by
					// getLeft/getTop. For example, with the field at screen x 100, left 20 and
					// right 220, a touch at raw x 350 gives 350 + 20 - 100 = 270, which is past
					// 220, so the keyboard is hidden.
					float x = ev.getRawX() + v.getLeft() - xy[0];
					float y = ev.getRawY() + v.getTop() - xy[1];

					if ((x < v.getLeft()) || (x > v.getRight()) || (y < v.getTop())
									|| (y > v.getBottom())) {
						AppUtils.hideKeyboard(this);
					}
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (reqCode == REQUEST_PICK_CONTACT) {
				Uri contactData = data.getData();
				Cursor c = managedQuery(contactData, null, null, null, null);
				// Only the first row of the returned cursor is read.
				c.moveToFirst();
				String number = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
				// Removes dashes, parentheses, spaces and the listed dialling prefixes. For
				// example, "+967 77-123" becomes "77123": the dash goes first, then "+967", then
				// the space.
				String num = number.replace("-", "").replace(")", "").replace("(", "").replace("+967", "").replace("00967", "").replace(" ", "");
				phoneEdit.setText(num);
				String name = AppUtils.getContactName(num, this);
				nameTxt.setText(name);
				this.name = name;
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
		setContentView(R.layout.activity_adsl);
		SessionStore se = new SessionStore(this);
		if (!se.isLoggedIn()) {
			return;
		}
		AppUtils.setPageTitle(this, "الهاتف الثابت والنت الارضي", "adsl");
		// The database name includes the client id from the session, so each logged-in client gets
		// a separate local store.
		db = new LocalDatabase(this, AppUtils.dbPrefix + "db" + se.getString("client_id"));
		resultField = (TextView) findViewById(R.id.txtresult);
		phoneEdit = (EditText) findViewById(R.id.numbertel);
		amountEdit = (EditText) findViewById(R.id.amount);
		queryButton = (Button) findViewById(R.id.btnquery);
		billButton = (Button) findViewById(R.id.btnbill);
		adsl = (RadioButton) findViewById(R.id.radioadsl);
		localNet = (RadioButton) findViewById(R.id.radiolocal);
		balanceTextView = (TextView) findViewById(R.id.txtbalance);
		nameTxt = (TextView) findViewById(R.id.txtnametel);

		fetchBalance();
	}

	/**
	 * Unlike bill, this does not check the amount, and whatever text is in that field is sent as
	 * is.
	 */
	public void query(View v) {
		String phone = phoneEdit.getText().toString();

		if (!(adsl.isChecked() || localNet.isChecked())) {
			AppUtils.showMessage(this, "خطأ", "اختر من فضلك النوع!");
			return;
		}

		if (!phone.isEmpty()) {
			String billType = adsl.isChecked() ? "5" : "4";
			// Only the query button is disabled while the request runs.
			queryButton.setEnabled(false);
			resultField.setText("جاري التنفيذ...");
			postTransaction("query", billType);
		} else {
			AppUtils.showMessage(this, "خطأ", "اكتب رقم الهاتف من فضلك!");
			return;
		}
	}

	/**
	 * Opens the phone-number picker; the choice arrives in onActivityResult under
	 * REQUEST_PICK_CONTACT.
	 */
	public void selectContactNumber(View v) {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		startActivityForResult(contactPickerIntent, REQUEST_PICK_CONTACT);
	}
}
