/*
 * Drives a form for sending a money transfer through a chosen transfer company. It loads
 * currencies, transfer companies and the balance from the server, collects sender and receiver
 * details plus ID images, and submits everything as one request. Every request goes through
 * ApiTask with this activity as listener, and each answer comes back to onResponse, which picks
 * what to do from the request tag: fill a spinner, show the balance or commission, or show the
 * result dialog. onCreate must run bindViews before any fetch, because the response handlers write
 * into the views and the local cache that bindViews creates. Both spinners put a prompt at row 0,
 * so row n maps to element n-1 of the matching list, and every lookup relies on that offset.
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

public class MoneySendCmpActivity extends AppCompatActivity implements ResponseListener {

    /**
     * Server rows behind the currency spinner. Spinner row n is element n-1 here, because row 0 is
     * the prompt added in populateCurrencies.
     */
    private ArrayList<LinkedHashMap<String, Object>> currencyList;
    /**
     * Server rows behind the transfer company spinner, offset by one against the spinner rows in
     * the same way as currencyList.
     */
    private ArrayList<LinkedHashMap<String, Object>> transferCompanyList;

    private EditText adminPercentEdit;
    private EditText agentPercentEdit;
    private EditText totalPercentEdit;
    /**
     * Per-client local database, opened in bindViews. Server lists are saved here only when a
     * response's first argument is "0", and the handle is closed after each save.
     */
    private LocalDatabase cache;

    /**
     * Request code for the gallery pick in studio, matched again in onActivityResult. The camera
     * uses 0x002 and the contact picker uses contactRequestCode.
     */
    private int galleryRequestCode = 1;
    /**
     * Paths of processed images, in the order they were added. The whole list backs the grid and
     * is converted to files and uploaded with each transfer.
     */
    private ArrayList<String> imagePaths;
    /**
     * MediaStore row created in camera before the capture starts. The camera writes the photo
     * here, and onActivityResult reads it back from this field.
     */
    private Uri photoUri;
    private GridView imagesGrid;
    /**
     * Extra arguments from the most recent response, kept so populateCurrencies,
     * populateTransferCompanies and the sendmoney branch can check whether the first one equals
     * "0" before writing to the cache.
     */
    private String[] lastTaskArgs;

    private TextView percentText;
    private TextView amountInWordsText;
    private EditText amountEdit;
    private EditText receiverNameEdit;
    private EditText receiverMobileEdit;
    private EditText senderNameEdit;
    private EditText senderMobileEdit;
    private EditText noteEdit;
    private TextView balanceText;
    private Spinner currencySpinner;
    private Spinner transferCompanySpinner;
    private Button sendButton;
    /**
     * Service id read from the launching intent in onCreate and sent unchanged as srvcid when the
     * transfer is submitted.
     */
    private String serviceId = "0";
    private SessionStore session;
    /**
     * Which phone field the contact picker fills, taken from the tapped view's tag. "sender" and
     * "rcvr" are the only values that lead to a field being set.
     */
    private String contactTarget = "";
    public int contactRequestCode = 0x199;
    /**
     * Value of isserver for the next currency or company fetch. Each fetch sends it and then
     * resets it to "0", so only a fetch that directly follows reloadLists sends "1".
     */
    private String serverFlag = "0";

    /**
     * Forces both lists to be requested with isserver set to "1". The flag is set again before the
     * second fetch because fetchCurrencies has already reset it to "0".
     */
    public void reloadLists() {
      serverFlag = "1";
      fetchCurrencies();
      serverFlag = "1";
      fetchTransferCompanies();
    }

    /**
     * Shows the result text in a popup with close, copy and share buttons. It is used after a
     * successful send whose response has no transno.
     */
    public void showNoteDialog(String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = getLayoutInflater().inflate(R.layout.custom_popup_note, null);
        ((TextView) v.findViewById(R.id.txtnotepopup)).setText(content);
        builder.setCancelable(true);
        builder.setView(v);
        builder.create();
        // show() returns the dialog it actually displays, and the close button dismisses that
        // instance.
        final AlertDialog alertDialog = builder.show();

        Button closeBtn = (Button) v.findViewById(R.id.btnclose);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        Button copyBtn = (Button) v.findViewById(R.id.btncopy);
        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any failure while copying is swallowed, so the user then sees no toast and gets
                // no error.
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The same text serves as both the clip label and the clip content.
                    ClipData clip = ClipData.newPlainText(content, content);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(MoneySendCmpActivity.this, "تم النسخ", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
            }
        });


        Button shareBtn = (Button) v.findViewById(R.id.btnsend);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plain text ACTION_SEND hands the result text to whatever app the user picks.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
    }

    /**
     * Same popup as showNoteDialog, plus a print button that opens a print page in WebActivity for
     * the record the server just created. transno is not read in this method.
     */
    public void showPrintDialog(String content, String transno, String insertedId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = getLayoutInflater().inflate(R.layout.custom_popup_note, null);
        ((TextView) v.findViewById(R.id.txtnotepopup)).setText(content);
        builder.setCancelable(true);
        builder.setView(v);
        builder.create();
        final AlertDialog alertDialog = builder.show();

        Button closeBtn = (Button) v.findViewById(R.id.btnclose);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        Button copyBtn = (Button) v.findViewById(R.id.btncopy);
        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(content, content);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(MoneySendCmpActivity.this, "تم النسخ", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
            }
        });

        Button shareBtn = (Button) v.findViewById(R.id.btnsend);

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
        ((Button) v.findViewById(R.id.btnprint)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL carries a fresh 8-character random string and the MD5 of that string
                // joined with the session token, not the token itself. A new pair is made on every
                // tap.
                String token = session.getString("token");
                String randomstr = AppUtils.randomString(8);
                String signingKey = AppUtils.md5(randomstr + token);
                String uid = session.getString("client_id");
                // insertedId selects the record to print, and uid is the logged-in client id from
                // the session.
                String url = AppUtils.baseUrl + "page/print?id=" + insertedId + "&s=1&j=1&uid=" + uid + "&token=" + signingKey + "&key=" + randomstr + "&sap=1&sm=0";
                Intent i = new Intent();
                i.setClass(MoneySendCmpActivity.this, WebActivity.class);
                i.putExtra("url", url);
                i.putExtra("sm", "0");
                startActivity(i);
            }
        });
    }

    /**
     * Single callback for every ApiTask this activity starts. It parses resultCode and resultDesc,
     * and a code of "0" means success. Anything thrown during parsing or while handling a branch,
     * including by applyPercentResult, ends in the read-error toast.
     */
    @Override
    public void onResponse(String result, String tag, String... params) {
        // Stored before parsing so the populate methods called below can see this response's
        // arguments.
        lastTaskArgs = params;
        try {
            JSONObject json = new JSONObject(result);
            String resultCode = json.getString("resultCode");
            String resultDesc = json.getString("resultDesc");
            if (resultCode.equals("0")) {
                // On success, resultDesc carries the text to show, such as the balance, the
                // commission or the confirmation message.
                if (tag.equals("getbalance")) {
                    balanceText.setText(resultDesc);
                } else if (tag.equals("getcurrencies")) {

                    populateCurrencies(AppUtils.jsonToList(json));


                } else if (tag.equals("gettransferscmps")) {
                    populateTransferCompanies(AppUtils.jsonToList(json));
                } else if (tag.equals("checkpercent")) {
                    applyPercentResult(resultDesc);
                    percentText.setText(resultDesc);
                    AppUtils.showMessage(this, "عمولة الارسال", resultDesc);
                } else if (tag.equals("sendmoney")) {
                    // The balance is optional in a send response. When it is present it updates
                    // the screen and may also be cached.
                    if (json.opt("balance") != null) {
                        balanceText.setText(json.getString("balance"));
                        if (lastTaskArgs != null && lastTaskArgs[0].equals("0")) {
                            cache.saveRows(cache.balanceTable, AppUtils.jsonToList(json));
                            cache.close();
                        }
                    }
                    String msg = getResources().getString(R.string.app_name) + ", " + resultDesc + "\n";
                    // The flag is saved in the session before the form is cleared and the dialog
                    // shown. Its readers are outside this class.
                    session.put("isserversubmit", "1");
                    clearForm();
                    // A transno in the response selects the dialog with the print button, which is
                    // passed inserted_id. Without a transno, only the plain note dialog is shown.
                    if (json.opt("transno") != null) {
                        showPrintDialog(msg, json.getString("transno"), json.getString("inserted_id"));
                    } else {
                        showNoteDialog(msg);
                    }
                }
            } else {
                // Errors are shown only for sends and commission checks. Failures of the balance
                // or list fetches pass silently.
                if (tag.equals("sendmoney")) {
                    AppUtils.showMessage(this, "ارسال حوالة", resultDesc);
                } else if (tag.equals("checkpercent")) {
                    AppUtils.showMessage(this, "عمولة الارسال", resultDesc);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "خطأ اثناء قراءة البيانات", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        // The send button is enabled again after every sendmoney response, whether it succeeded,
        // was rejected or failed to parse, because this line sits outside the try.
        if (tag.equals("sendmoney")) sendButton.setEnabled(true);
    }


    /**
     * Fills the currency spinner with a prompt row followed by each row's curr_name, in the order
     * the server sent them. The list is cached first when it is non-empty and the response's first
     * argument is "0".
     */
    public void populateCurrencies(ArrayList<LinkedHashMap<String, Object>> list) {
        currencyList = list;
        if (list != null && list.size() > 0) {
            if (lastTaskArgs != null && lastTaskArgs[0].equals("0")) {
                cache.saveRows(cache.currenciesTable, list);
                cache.close();
            }
        }
        List<Object> options = new ArrayList<Object>();
        options.add("اختر العملة");
        for (int i = 0; i < list.size(); i++) {
            options.add(list.get(i).get("curr_name").toString());
        }
        // Replacing the adapter resets the selection to the prompt row, and the selection listener
        // ignores that row.
        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this, R.layout.support_simple_spinner_dropdown_item, options);
        currencySpinner.setAdapter(adapter);
    }

    /**
     * Looks up every view and creates the session and cache. It must run before any fetch, since
     * responses write into these fields.
     */
    public void bindViews() {

        adminPercentEdit = (EditText) findViewById(R.id.prcntadmin);
        agentPercentEdit = (EditText) findViewById(R.id.prcntwakeel);
        totalPercentEdit = (EditText) findViewById(R.id.sumprcnt);
        transferCompanySpinner = (Spinner) findViewById(R.id.listcmps);
        session = new SessionStore(this);
        // The database name ends in the client id, so each logged-in client gets a separate cache.
        // The session must therefore be created before this line.
        cache = new LocalDatabase(MoneySendCmpActivity.this, AppUtils.dbPrefix + "db" + session.getString("client_id"));
        imagePaths = new ArrayList<>();
        sendButton = (Button) findViewById(R.id.btnsend);
        imagesGrid = (GridView) findViewById(R.id.imageslayout);
        percentText = (TextView) findViewById(R.id.txtpercent);
        amountInWordsText = (TextView) findViewById(R.id.txtnumbertoar);
        amountEdit = (EditText) findViewById(R.id.amount);
        receiverNameEdit = (EditText) findViewById(R.id.receivername);
        receiverMobileEdit = (EditText) findViewById(R.id.receivermobile);
        senderNameEdit = (EditText) findViewById(R.id.sendername);
        senderMobileEdit = (EditText) findViewById(R.id.sendermobile);
        noteEdit = (EditText) findViewById(R.id.note);
        balanceText = (TextView) findViewById(R.id.txtbalance);
        currencySpinner = (Spinner) findViewById(R.id.listcurrency);
        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Row 0 is the prompt, so choosing it, or the reset caused by clearForm or a new
                // adapter, starts no request.
                if (i <= 0) {
                    return;
                }
                String currencyId = currencyList.get(i - 1).get("id").toString();
                // Each real selection requests that currency's balance. The commission is
                // requested only once an amount has been typed, and fetchPercent checks again that
                // the amount is numeric.
                fetchBalance(currencyId);
                if (amountEdit.getText().toString().equals("")) {
                    return;
                }
                fetchPercent();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String strAmount = amountEdit.getText().toString();

                // Only 1 to 18 plain digits are converted. 18 digits stay below the long limit of
                // about 9.2e18, so parseLong cannot overflow here. Empty text or text with other
                // characters leaves the previous words in place.
                if (!strAmount.matches("\\d{1,18}")) {
                    return;
                }

                String amountInAr = NumberToWords.convert(Long.parseLong(strAmount));
                // The selected currency name is added after the words only when a real currency
                // row is chosen.
                if (currencySpinner.getSelectedItemPosition() > 0) {
                    amountInAr = amountInAr + " " + currencySpinner.getSelectedItem();
                }

                amountInWordsText.setText(amountInAr);

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The total is recomputed only when the agent percent changes. Edits to the admin field
        // alone do not update it, but applyPercentResult writes both admin and total itself.
        agentPercentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                String admin = adminPercentEdit.getText().toString();
                String agent = agentPercentEdit.getText().toString();
                if (!AppUtils.isNumeric(admin) || !AppUtils.isNumeric(agent)) {
                    // Without both parts as numbers the total falls back to the admin percent
                    totalPercentEdit.setText(admin);
                    return;
                }
                // Example: admin "2" and agent "0.5" give "2.5", and admin "2" and agent "1" give
                // "3.0", since String.valueOf on a Double always shows a decimal part.
                Double adminNumeric = Double.parseDouble(admin);
                Double agentNumeric = Double.parseDouble(agent);
                Double sum = adminNumeric + agentNumeric;
                totalPercentEdit.setText(String.valueOf(sum));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Pulls the commission figure out of the server's description text and puts it in both the
     * admin and total fields.
     */
    public void applyPercentResult(String resultDesc) {
        // The figure is taken as the second space-separated token after the first colon. For "x:
        // 2.5 y", splitting on ":" gives " 2.5 y", splitting that on " " gives "", "2.5", "y", and
        // the result is "2.5". Text with no colon throws, and that lands in onResponse's catch.
        String percent = resultDesc.split(":")[1].split(" ")[1].trim();
        adminPercentEdit.setText(percent);
        totalPercentEdit.setText(percent);
    }

    /**
     * Same flow as populateCurrencies, but for transfer companies. It shows transfer_name, caches
     * to the transfers table and keeps the prompt at row 0.
     */
    public void populateTransferCompanies(ArrayList<LinkedHashMap<String, Object>> list) {
        transferCompanyList = list;
        if (list != null && list.size() > 0) {
            if (lastTaskArgs != null && lastTaskArgs[0].equals("0")) {
                cache.saveRows(cache.transfersTable, list);
                cache.close();
            }
        }
        List<Object> options = new ArrayList<Object>();
        options.add("اختر شركة الحوالة");
        for (int i = 0; i < list.size(); i++) {
            options.add(list.get(i).get("transfer_name").toString());
        }
        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this, R.layout.support_simple_spinner_dropdown_item, options);
        transferCompanySpinner.setAdapter(adapter);
    }

    /**
     * Empties the text fields and returns both spinners to their prompt rows. The image list and
     * the percent fields are not touched.
     */
    public void clearForm() {
        amountEdit.setText("");
        receiverMobileEdit.setText("");
        receiverNameEdit.setText("");
        senderMobileEdit.setText("");
        senderNameEdit.setText("");
        noteEdit.setText("");
        currencySpinner.setSelection(0);
        transferCompanySpinner.setSelection(0);
    }


    /**
     * Requests the balance for one currency id. onCreate passes "0" before any currency is chosen,
     * and the answer arrives in onResponse under the getbalance tag.
     */
    public void fetchBalance(String currencyId) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("curid", currencyId);
        String[] urlAndMethod = AppUtils.buildRequest("getbalancebycurid", "POST");
        ApiTask apiTask = new ApiTask(this, params, null, null, "getbalance");
        apiTask.listener = this;
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlAndMethod);
    }

    /**
     * Opens the camera to photograph the customer's ID. If the camera permission is missing, this
     * call only shows an explanation and requests the permission with code 0x001, without opening
     * the camera.
     */
    public void camera(View v) {
        List permissions = new ArrayList();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
            String message = "هذه الميزة تتطلب اذن لاستخدام الكامير٫ لذالك يجب منح التطبيق صلاحية استخدام الكاميرا لالتقاط صور البطاقة الشخصية للزبون";
            AppUtils.showMessage(this, "", message);
        }
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, (String[]) permissions.toArray(new String[permissions.size()]), 0x001);
        } else {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "صورة جديدة");
            values.put(MediaStore.Images.Media.DESCRIPTION, "من الكاميرا");
            // An empty MediaStore row is inserted first and its URI is given as EXTRA_OUTPUT, so
            // the photo is written there rather than returned as a thumbnail.
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, 0x002);
        }
    }


    /**
     * Requests the currency list and then resets serverFlag, so only this one request carries a
     * "1" set by reloadLists.
     */
    public void fetchCurrencies() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("isserver", serverFlag);
        serverFlag = "0";
        String[] urlAndMethod = AppUtils.buildRequest("getcurrencies", "POST");
        ApiTask apiTask = new ApiTask(this, params, null, null, "getcurrencies");
        apiTask.listener = this;
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlAndMethod);
    }

    public void fetchTransferCompanies() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("isserver", serverFlag);
        serverFlag = "0";
        String[] urlAndMethod = AppUtils.buildRequest("gettransferscmps", "POST");
        ApiTask apiTask = new ApiTask(this, params, null, null, "gettransferscmps");
        apiTask.listener = this;
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlAndMethod);
    }

    /**
     * Asks the server for the commission on the typed amount in the selected currency. It quietly
     * does nothing without a real currency row or a numeric amount.
     */
    public void fetchPercent() {
        if (currencySpinner.getSelectedItemPosition() <= 0) {
            return;
        }
        String amount = amountEdit.getText().toString();
        if (!AppUtils.isNumeric(amount)) {
            return;
        }
        String currencyId = currencyList.get(currencySpinner.getSelectedItemPosition() - 1).get("id").toString();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("curid", currencyId);
        params.put("amount", amount);
        // Unlike the list fetches, the commission request always sends isserver as "1".
        params.put("isserver", "1");
        String[] urlAndMethod = AppUtils.buildRequest("getpercenttosendmanually", "POST");
        ApiTask apiTask = new ApiTask(this, params, null, null, "checkpercent");
        apiTask.listener = this;
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlAndMethod);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        // Nothing is handled unless the result is RESULT_OK. The three request codes are checked
        // one after another, and each branch reads only its own kind of result.
        super.onActivityResult(requestCode, resultCode, i);
        if (resultCode == RESULT_OK) {
            if (requestCode == galleryRequestCode) {
                Uri selectedImage = i.getData();
                String sendPath = "";
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // The gallery branch resolves the picked image to a file path through the DATA
                // column. A null or empty cursor, or a missing column, ends the method with
                // nothing added.
                Cursor c = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if (c == null || c.getCount() < 1) {
                    if (c != null) c.close();
                    return;
                }
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePathColumn[0]);
                if (columnIndex < 0) {
                    c.close();
                    return;
                }
                String picturePath = c.getString(columnIndex);
                c.close();
                // The processed image path is appended, and the grid gets a new adapter over the
                // whole list, so earlier images stay visible.
                sendPath += AppUtils.processImage(picturePath);
                imagePaths.add(sendPath);
                ImageGridAdapter adapter = new ImageGridAdapter(this, imagePaths);
                imagesGrid.setAdapter(adapter);
                AppUtils.adjustGridHeight(imagesGrid, 3);
            }
            if (requestCode == 0x002) {
                String picturePath = "";
                // If reading the photo or resolving its path throws, picturePath stays empty, and
                // the next line returns without adding an image.
                try {
                    MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
                    picturePath = AppUtils.getPathFromUri(photoUri, this);
                } catch (Throwable e) {
                }
                if (picturePath == null || picturePath.isEmpty()) return;
                String sendPath = "";
                sendPath += AppUtils.processImage(picturePath);
                imagePaths.add(sendPath);
                ImageGridAdapter adapter = new ImageGridAdapter(this, imagePaths);
                imagesGrid.setAdapter(adapter);
                AppUtils.adjustGridHeight(imagesGrid, 3);
            }
            if (requestCode == contactRequestCode) {
                Uri contactData = i.getData();
                // Reads the phone number column from the picked contact row.
                Cursor cursor = managedQuery(contactData, null, null, null, null);
                cursor.moveToFirst();
                String column = ContactsContract.CommonDataKinds.Phone.NUMBER;
                String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(column));
                // Strip formatting and the country prefix to keep the local number only
                String cleanNo = phoneNumber.replace("-", "").replace(")", "").replace("(", "").replace("+967", "").replace("00967", "").replace(" ", "");
                if (contactTarget.equals("sender")) {
                    senderMobileEdit.setText(cleanNo);
                } else if (contactTarget.equals("rcvr")) {
                    receiverMobileEdit.setText(cleanNo);
                }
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
        setContentView(R.layout.activity_money_send_cmp);
        // Without a login, the method stops here, leaving the layout shown but the views unbound
        // and no request made.
        if (!(new SessionStore(this).isLoggedIn()))
            return;
        // Both serviceId and the title are read from the intent extras, so the launching intent
        // must supply them.
        serviceId = getIntent().getExtras().getString("serviceId");
        bindViews();
        AppUtils.setPageTitle(MoneySendCmpActivity.this, getIntent().getExtras().getString("title"), "sendmoneymanually");
        // The three requests run in parallel on the thread pool, and their answers can reach
        // onResponse in any order.
        fetchBalance("0");
        fetchCurrencies();
        fetchTransferCompanies();

    }

    /**
     * Opens the phone number picker. The tapped view's tag decides which phone field
     * onActivityResult fills.
     */
    public void selectContactNumber(View v) {
        contactTarget = v.getTag().toString();
        Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(i, contactRequestCode);
    }

    /**
     * Validates the form in a fixed order, showing one message for the first problem found, then
     * submits the transfer with the images as a single request.
     */
    public void sendMoney(View v) {

        // Both spinner checks come before the list lookups below, because row 0 has no element at
        // index -1.
        if (currencySpinner.getSelectedItemPosition() <= 0) {
            AppUtils.showMessage(this, "", "من فضلك اختر العملة");
            return;
        }
        if (transferCompanySpinner.getSelectedItemPosition() <= 0) {
            AppUtils.showMessage(this, "", "من فضلك اختر شركة الحوالة");
            return;
        }
        String amount = amountEdit.getText().toString();
        String currencyId = currencyList.get(currencySpinner.getSelectedItemPosition() - 1).get("id").toString();
        String receiverName = receiverNameEdit.getText().toString();
        String receiverMobile = receiverMobileEdit.getText().toString();
        String senderName = senderNameEdit.getText().toString();
        String senderMobile = senderMobileEdit.getText().toString();
        String note = noteEdit.getText().toString();
        String transferId = transferCompanyList.get(transferCompanySpinner.getSelectedItemPosition() - 1).get("id").toString();
        // The amount only has to be non-empty here. It is not checked to be numeric.
        if (amount.equals("")) {
            AppUtils.showMessage(this, "", "من فضلك اكتب المبلغ ");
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
        // The sender phone is optional, but when it is given it must be exactly 9 characters. The
        // receiver phone is already required above, so its check below only tests the length.
        if (!senderMobile.equals("") && senderMobile.length() != 9) {
            String ms = "رقم تلفون المرسل يجب ان يكون تسعة ارقام فقط";
            AppUtils.showMessage(this, "", ms);
            return;
        }
        if (!receiverMobile.equals("") && receiverMobile.length() != 9) {
            String ms = "رقم تلفون المستلم يجب ان يكون تسعة ارقام فقط";
            AppUtils.showMessage(this, "", ms);
            return;
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("amount", amount);
        params.put("sendername", senderName);
        params.put("mobileno", senderMobile);
        params.put("recivername", receiverName);
        params.put("recivermobile", receiverMobile);
        params.put("mpayan", note);
        params.put("curid", currencyId);
        params.put("srvcid", serviceId);
        params.put("transnameid", transferId);
        // The total percent is sent as it stands, and it is empty if no commission was fetched or
        // typed.
        params.put("sumprcnt", totalPercentEdit.getText().toString());
        String[] urlAndMethod = AppUtils.buildRequest("submit", "POST");
        File[] files = AppUtils.toFiles(imagePaths);
        ApiTask apiTask = new ApiTask(this, params, files, null, "sendmoney");
        apiTask.listener = this;
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlAndMethod);
        // The button stays disabled until onResponse handles the sendmoney answer, so a second tap
        // cannot start another submit while one is running.
        sendButton.setEnabled(false);
    }

    /**
     * Opens the gallery to choose ID images. It follows the same pattern as camera: if
     * write-storage permission is missing, it only explains and requests the permission with code
     * 0x001.
     */
    public void studio(View v) {
        List permissions = new ArrayList();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            String message = "هذه الميزات تتطلب اذن لاستخدام ذاكرة الهاتف للقراءة والكتابة٫ يتم استخدام ذاكرة الهاتف لقراء صور البطايق الشخصية للزبون التي تختارها للتحميل، وكذالك يتم تخزين صور البطايق الشخصية المعالجة للزبون التي تختارها من الذاكرة";
            AppUtils.showMessage(this, "", message);
        }
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, (String[]) permissions.toArray(new String[permissions.size()]), 0x001);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, galleryRequestCode);
        }
    }

}
