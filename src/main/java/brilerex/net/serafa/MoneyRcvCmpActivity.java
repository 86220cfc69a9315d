/*
 * Runs a form for recording a received money transfer. On creation it requests the balance, the
 * currency list and the transfer-company list through ApiTask, and every reply returns to
 * onResponse, which dispatches by action name to fill the balance text and the two spinners. The
 * user can attach photos from the camera or gallery and pick phone numbers from contacts;
 * onActivityResult routes those results by request code into imagePaths or the mobile fields.
 * sendMoney validates the form, posts it with the attached image files under the "sendmoney"
 * action, and disables the send button until onResponse handles that reply. Spinner positions are
 * one past the currencies and transfers list indexes, because index 0 holds a prompt entry.
 */
package brilerex.net.serafa;

import brilerex.net.serafa.adapters.ImageGridAdapter;
import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.LocalDatabase;
import brilerex.net.serafa.support.NumberToWords;
import brilerex.net.serafa.support.ResponseListener;
import brilerex.net.serafa.support.SessionStore;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class MoneyRcvCmpActivity extends AppCompatActivity implements ResponseListener {
    private Spinner currencySpinner, transferSpinner;
    private TextView amountInWordsText, balanceText, percentText;
    private EditText amountField, receiverNameField, receiverMobileField,
            senderNameField, senderMobileField, noteField, transNoField;
    private ArrayList<LinkedHashMap<String, Object>> currencies, transfers;
    private Button sendButton;
    private ArrayList<String> imagePaths;
    /**
     * Holds the params array from the most recent onResponse call; the list handlers check its
     * first element to decide whether to cache rows in the local database.
     */
    private String[] lastArgs;
    private LocalDatabase localDb;
    private GridView imagesGrid;
    private Uri photoUri;
    private SessionStore prefs;
    private int galleryRequestCode = 1;
    /**
     * Sent as the "isserver" parameter by the next fetchCurrencies or fetchTransfers call; each of
     * those resets it to "0" right after reading it, so a "1" applies to one request only.
     */
    private String pendingServerFlag = "0";
    /**
     * Request code for the contact picker, matched again in onActivityResult.
     */
    public int contactRequestCode = 409;
    /**
     * Tag of the view that opened the contact picker; "sender" or "rcvr" chooses which mobile
     * field receives the picked number, and any other value leaves both fields unchanged.
     */
    private String contactTarget = "";
    /**
     * Taken from the launching intent's "serviceId" extra and sent as "srvcid" with each
     * submission.
     */
    private String serviceId = "0";

    /**
     * Requests both lists with the server flag set. The flag is set again before the second call
     * because fetchCurrencies resets it to "0".
     */
    public void loadLists() {
        pendingServerFlag = "1";
        fetchCurrencies();
        pendingServerFlag = "1";
        fetchTransfers();
    }

    /**
     * Shows a dialog with the message and three buttons: close it, copy the text to the clipboard,
     * or hand it to another app through an ACTION_SEND plain-text intent.
     */
    public void showNotePopup(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.custom_popup_note, null);
        TextView messageText = (TextView) dialogView.findViewById(R.id.txtnotepopup);
        messageText.setText(message);
        builder.setCancelable(true);
        builder.setView(dialogView);
        builder.create();
        // The shown dialog is kept so the close button's listener can dismiss it.
        final AlertDialog dialog = builder.show();
        ((Button) dialogView.findViewById(R.id.btnclose)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        ((Button) dialogView.findViewById(R.id.btncopy)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Clipboard errors are swallowed, so a failed copy shows no toast.
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(message, message));
                    Toast.makeText(MoneyRcvCmpActivity.this, "تم النسخ", Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {
                }
            }
        });
        ((Button) dialogView.findViewById(R.id.btnsend)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.setType("text/plain");
                MoneyRcvCmpActivity.this.startActivity(sendIntent);
            }
        });
    }

    @Override
    public void onResponse(String response, String action, String... params) {
        lastArgs = params;
        try {
            JSONObject data = new JSONObject(response);
            String resultCode = data.getString("resultCode");
            String resultDesc = data.getString("resultDesc");
            if (resultCode.equals("0")) {
                if (action.equals("getbalance")) {
                    balanceText.setText(resultDesc);
                } else if (action.equals("getcurrencies")) {
                    onCurrenciesLoaded(AppUtils.jsonToList(data));
                } else if (action.equals("gettransferscmps")) {
                    onTransfersLoaded(AppUtils.jsonToList(data));
                } else if (action.equals("sendmoney")) {
                    String msg = getResources().getString(R.string.app_name)
                            + ", " + resultDesc + "\n";
                    // Records in the session store that a submission reached the server.
                    prefs.put("isserversubmit", "1");
                    // The form is cleared before the popup opens, so the next transfer starts from
                    // empty fields and prompt selections.
                    clearForm();
                    showNotePopup(msg);
                }
            } else if (action.equals("sendmoney")) {
                AppUtils.showMessage(this, getResources().getString(R.string.app_name), resultDesc);
            }
        } catch (Exception e) {
            // A parse failure, such as a missing resultCode key, shows a toast instead of crashing
            // the activity.
            Toast.makeText(this, "خطأ اثناء قراءة البيانات", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        // Runs after the try block, so the send button is re-enabled after any sendmoney reply:
        // successful, rejected or unparseable.
        if (action.equals("sendmoney")) sendButton.setEnabled(true);
    }

    /**
     * Stores the list for later position lookups and rebuilds the currency spinner with a prompt
     * at index 0, so spinner position p maps to list index p - 1. Rows are saved to the local
     * database only when the first response param was "0".
     */
    public void onCurrenciesLoaded(ArrayList<LinkedHashMap<String, Object>> list) {
        currencies = list;
        if (list != null && list.size() > 0 && lastArgs != null && lastArgs[0].equals("0")) {
            localDb.saveRows(localDb.currenciesTable, list);
            // The database handle is closed right after the save.
            localDb.close();
        }
        ArrayList<String> names = new ArrayList<>();
        names.add("اختر العملة");
        for (int i = 0; i < list.size(); i++) {
            names.add(list.get(i).get("curr_name").toString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.support_simple_spinner_dropdown_item, names);
        currencySpinner.setAdapter(adapter);
    }

    /**
     * Binds the views and wires the currency and amount listeners. It also creates the session
     * store and a per-client local database, named from AppUtils.dbPrefix, "db" and the stored
     * client_id. It must run before any request is sent, because the response handlers use these
     * fields.
     */
    public void initViews() {
        transNoField = (EditText) findViewById(R.id.transno);
        transferSpinner = (Spinner) findViewById(R.id.listcmps);
        prefs = new SessionStore(this);
        localDb = new LocalDatabase(this, AppUtils.dbPrefix + "db" + prefs.getString("client_id"));
        imagePaths = new ArrayList<>();
        sendButton = (Button) findViewById(R.id.btnsend);
        imagesGrid = (GridView) findViewById(R.id.imageslayout);
        percentText = (TextView) findViewById(R.id.txtpercent);
        amountInWordsText = (TextView) findViewById(R.id.txtnumbertoar);
        amountField = (EditText) findViewById(R.id.amount);
        receiverNameField = (EditText) findViewById(R.id.receivername);
        receiverMobileField = (EditText) findViewById(R.id.receivermobile);
        senderNameField = (EditText) findViewById(R.id.sendername);
        senderMobileField = (EditText) findViewById(R.id.sendermobile);
        noteField = (EditText) findViewById(R.id.note);
        balanceText = (TextView) findViewById(R.id.txtbalance);
        currencySpinner = (Spinner) findViewById(R.id.listcurrency);
        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the prompt, so only a real currency triggers a balance fetch; for
                // example, position 2 reads the id from currencies.get(1).
                if (position > 0) {
                    String currId = currencies.get(position - 1).get("id").toString();
                    fetchBalance(currId);
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        amountField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                String amount = amountField.getText().toString();
                // Only 1 to 18 digits are converted, which keeps the value within long range. An
                // empty field or any non-digit leaves the previous words text unchanged. For
                // "1500" with a currency chosen, the selected currency name is appended after the
                // words.
                if (amount.matches("\\d{1,18}")) {
                    String words = NumberToWords.convert(Long.parseLong(amount));
                    if (currencySpinner.getSelectedItemPosition() > 0) {
                        words += " " + currencySpinner.getSelectedItem();
                    }
                    amountInWordsText.setText(words);
                }
            }

            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Posts the currency id as "curid" to getbalancebycurid; onCreate passes "0" for the first
     * balance. The reply reaches onResponse as action "getbalance".
     */
    public void fetchBalance(String currId) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("curid", currId);
        String[] urls = AppUtils.buildRequest("getbalancebycurid", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "getbalance");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Works like onCurrenciesLoaded for transfer companies: it reads "transfer_name" for the
     * labels and saves the rows to the transfers table.
     */
    public void onTransfersLoaded(ArrayList<LinkedHashMap<String, Object>> list) {
        transfers = list;
        if (list != null && list.size() > 0 && lastArgs != null && lastArgs[0].equals("0")) {
            localDb.saveRows(localDb.transfersTable, list);
            localDb.close();
        }
        ArrayList<String> names = new ArrayList<>();
        names.add("اختر شركة الحوالة");
        for (int i = 0; i < list.size(); i++) {
            names.add(list.get(i).get("transfer_name").toString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.support_simple_spinner_dropdown_item, names);
        transferSpinner.setAdapter(adapter);
    }

    /**
     * Resets the text fields, and moves both spinners back to the prompt entry at position 0.
     */
    public void clearForm() {
        amountField.setText("");
        receiverMobileField.setText("");
        receiverNameField.setText("");
        senderMobileField.setText("");
        senderNameField.setText("");
        noteField.setText("");
        currencySpinner.setSelection(0);
        transferSpinner.setSelection(0);
        transNoField.setText("");
    }

    /**
     * Without camera permission, this explains why the permission is needed, requests it and
     * returns, so the user must tap again after granting. With permission, it inserts an empty
     * MediaStore image entry and asks the camera app to write into that Uri. The Uri is kept in
     * photoUri for the request-code-2 branch of onActivityResult.
     */
    public void camera(View view) {
        List<String> perms = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.CAMERA);
            AppUtils.showMessage(this, "", "هذه الميزة تتطلب اذن لاستخدام الكامير٫ لذالك يجب منح التطبيق صلاحية استخدام الكاميرا لالتقاط صور البطاقة الشخصية للزبون");
        }
        if (!perms.isEmpty()) {
            ActivityCompat.requestPermissions(this, perms.toArray(new String[perms.size()]), 1);
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "صورة جديدة");
        values.put(MediaStore.Images.Media.DESCRIPTION, "من الكاميرا");
        photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, 2);
    }

    /**
     * Sends the pending server flag and then resets it, so a later call that does not come through
     * loadLists asks with "0".
     */
    public void fetchCurrencies() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("isserver", pendingServerFlag);
        pendingServerFlag = "0";
        String[] urls = AppUtils.buildRequest("getcurrencies", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "getcurrencies");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Same flag handling as fetchCurrencies; the reply arrives as action "gettransferscmps".
     */
    public void fetchTransfers() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("isserver", pendingServerFlag);
        pendingServerFlag = "0";
        String[] urls = AppUtils.buildRequest("gettransferscmps", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "gettransferscmps");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Dispatches by request code after a successful result; cancelled or failed results are
     * ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Gallery pick: resolves the content Uri to a file path through the DATA column. It
            // returns early on an empty cursor or a missing column, then processes the image and
            // rebuilds the grid from the full path list.
            if (requestCode == galleryRequestCode) {
                Uri selectedImage = data.getData();
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, filePath, null, null, null);
                if (cursor == null || cursor.getCount() < 1) {
                    if (cursor != null) cursor.close();
                    return;
                }
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePath[0]);
                if (columnIndex < 0) {
                    cursor.close();
                    return;
                }
                String imagePath = cursor.getString(columnIndex);
                cursor.close();
                imagePath = AppUtils.processImage(imagePath);
                imagePaths.add(imagePath);
                ImageGridAdapter adapter = new ImageGridAdapter(this, imagePaths);
                imagesGrid.setAdapter(adapter);
                AppUtils.adjustGridHeight(imagesGrid, 3);
            }
            // Camera capture: reads the file path behind photoUri. Any failure leaves the path
            // empty, and the photo is then dropped without a message.
            if (requestCode == 2) {
                String savedPath = "";
                try {
                    MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
                    savedPath = AppUtils.getPathFromUri(photoUri, this);
                } catch (Throwable th) { }
                if (savedPath == null || savedPath.isEmpty()) return;
                savedPath = AppUtils.processImage(savedPath);
                imagePaths.add(savedPath);
                ImageGridAdapter adapter = new ImageGridAdapter(this, imagePaths);
                imagesGrid.setAdapter(adapter);
                AppUtils.adjustGridHeight(imagesGrid, 3);
            }
            // Contact pick: reads the phone number and strips dashes, parentheses, spaces and the
            // "+967" and "00967" prefixes. For example, "(+967) 12-345-6789" becomes "123456789",
            // which passes the 9-character check in sendMoney.
            if (requestCode == contactRequestCode) {
                Cursor cursor = managedQuery(data.getData(), null, null, null, null);
                cursor.moveToFirst();
                int column = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String number = cursor.getString(column);
                number = number.replace("-", "").replace(")", "").replace("(", "").replace("+967", "").replace("00967", "").replace(" ", "");
                if (contactTarget.equals("sender")) {
                    senderMobileField.setText(number);
                } else if (contactTarget.equals("rcvr")) {
                    receiverMobileField.setText(number);
                }
            }
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Returns right after setting the layout when the session is not logged in. Otherwise it reads
     * the serviceId and title extras, which the launching intent must supply. It then starts the
     * balance, currency and transfer requests, which run in parallel on the thread pool.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_rcv_cmp);
        SessionStore session = new SessionStore(this);
        if (!session.isLoggedIn()) {
            return;
        }
        serviceId = getIntent().getExtras().getString("serviceId");
        initViews();
        String title = getIntent().getExtras().getString("title");
        AppUtils.setPageTitle(this, title, "rcvmoneymanually");
        fetchBalance("0");
        fetchCurrencies();
        fetchTransfers();
    }

    /**
     * The clicked view's tag is expected to be "sender" or "rcvr". It is kept in contactTarget so
     * onActivityResult knows which field to fill.
     */
    public void selectContactNumber(View view) {
        contactTarget = view.getTag().toString();
        Intent contactIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(contactIntent, contactRequestCode);
    }

    /**
     * Checks the selections and required fields in order, showing a message and returning at the
     * first failure. Mobile numbers, when given, must be exactly 9 characters. The receiver mobile
     * is required, so its length check always applies.
     */
    public void sendMoney(View view) {
        if (currencySpinner.getSelectedItemPosition() <= 0) {
            AppUtils.showMessage(this, "", "من فضلك اختر العملة");
            return;
        }
        if (transferSpinner.getSelectedItemPosition() <= 0) {
            AppUtils.showMessage(this, "", "من فضلك اختر شركة الحوالة");
            return;
        }
        String amount = amountField.getText().toString();
        // Spinner positions are one past the list indexes because of the prompt entry.
        String currId = currencies.get(currencySpinner.getSelectedItemPosition() - 1).get("id").toString();
        String transId = transfers.get(transferSpinner.getSelectedItemPosition() - 1).get("id").toString();
        String receiverName = receiverNameField.getText().toString();
        String receiverMobile = receiverMobileField.getText().toString();
        String senderName = senderNameField.getText().toString();
        String senderMobile = senderMobileField.getText().toString();
        String note = noteField.getText().toString();
        String transNo = transNoField.getText().toString();
        if (amount.equals("")) {
            AppUtils.showMessage(this, "", "من فضلك اكتب المبلغ ");
            return;
        }
        if (transNo.equals("")) {
            AppUtils.showMessage(this, "", "من فضلك اكتب رقم الحوالة ");
            return;
        }
        if (receiverName.equals("")) {
            AppUtils.showMessage(this, "", "من فضلك اكتب اسم المستفيد");
            return;
        }
        if (receiverMobile.equals("")) {
            AppUtils.showMessage(this, "", "من فضلك اكتب رقم موبايل المستفيد");
            return;
        }
        if (senderName.equals("")) {
            AppUtils.showMessage(this, "", "من فضلك اكتب اسم المرسل");
            return;
        }
        if (!senderMobile.equals("") && senderMobile.length() != 9) {
            AppUtils.showMessage(this, "", "رقم تلفون المرسل يجب ان يكون تسعة ارقام فقط");
            return;
        }
        if (!receiverMobile.equals("") && receiverMobile.length() != 9) {
            AppUtils.showMessage(this, "", "رقم تلفون المستلم يجب ان يكون تسعة ارقام فقط");
            return;
        }
        // The keys are the form field names the submit endpoint receives.
        LinkedHashMap<String, String> formData = new LinkedHashMap<>();
        formData.put("extamount", amount);
        formData.put("sendername", senderName);
        formData.put("mobileno", senderMobile);
        formData.put("recivername", receiverName);
        formData.put("recivermobile", receiverMobile);
        formData.put("mpayan", note);
        formData.put("curid", currId);
        formData.put("srvcid", serviceId);
        formData.put("transno", transNo);
        formData.put("transnameid", transId);
        String[] urls = AppUtils.buildRequest("submit", "POST");
        // Every attached image path, from the camera or the gallery, is uploaded with the form.
        File[] files = AppUtils.toFiles(imagePaths);
        ApiTask task = new ApiTask(this, formData, files, null, "sendmoney");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
        // The button stays disabled until onResponse handles the "sendmoney" reply, which blocks
        // repeat submissions while the request is in flight.
        sendButton.setEnabled(false);
    }

    /**
     * Gallery counterpart of camera: requests storage write permission if it is missing; otherwise
     * it opens the image picker with galleryRequestCode.
     */
    public void studio(View view) {
        List<String> perms = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            AppUtils.showMessage(this, "", "هذه الميزات تتطلب اذن لاستخدام ذاكرة الهاتف للقراءة والكتابة٫ يتم استخدام ذاكرة الهاتف لقراء صور البطايق الشخصية للزبون التي تختارها للتحميل، وكذالك يتم تخزين صور البطايق الشخصية المعالجة للزبون التي تختارها من الذاكرة");
        }
        if (!perms.isEmpty()) {
            ActivityCompat.requestPermissions(this, perms.toArray(new String[perms.size()]), 1);
            return;
        }
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, galleryRequestCode);
    }
}
