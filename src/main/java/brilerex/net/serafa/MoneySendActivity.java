/*
 * Runs the money-transfer screen. It loads the balance, currencies, cities and places through
 * ApiTask requests, and each response comes back to onResponse, which picks a handler by action
 * name to fill a text view or rebuild a spinner. Spinner listeners start further requests:
 * choosing a currency reloads the balance and commission, and choosing a city reloads places.
 * sendMoney checks the form and posts it with the attached image files; on success the form is
 * cleared and a dialog offers copy, share and print of the receipt. onActivityResult adds gallery
 * or camera images to imagePaths, or writes a picked contact number into a mobile field.
 */
package brilerex.net.serafa;

import brilerex.net.serafa.adapters.ImageGridAdapter;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.LocalDatabase;
import brilerex.net.serafa.support.NumberToWords;
import brilerex.net.serafa.support.ResponseListener;
import brilerex.net.serafa.support.SessionStore;

import android.Manifest;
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
import android.view.LayoutInflater;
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
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class MoneySendActivity extends AppCompatActivity
        implements ResponseListener {

    /**
     * Request code for the gallery pick, matched in onActivityResult. The camera uses the literal
     * 2 and contacts use contactPickRequestCode.
     */
    private int galleryRequestCode = 1;
    private GridView imageGrid;
    private SessionStore prefs;
    private LocalDatabase dbHelper;

    private EditText receiverMobileInput, noteInput, amountInput;
    private EditText receiverNameInput;
    private EditText senderNameInput;
    private EditText senderMobileInput;
    private TextView balanceText, percentText, amountWordsText;

    /**
     * Rows behind the three spinners. Each spinner adapter starts with a prompt row, so spinner
     * position p maps to list index p - 1.
     */
    private ArrayList<LinkedHashMap<String, Object>> currencies, places, cities;
    private Spinner currencySpinner, placeSpinner, citySpinner;

    /**
     * Value sent as "isserver" with the next list request. Each load method reads it and then sets
     * it back to "0", so a "1" affects only the one request that reads it.
     */
    private String serverFlag = "0";
    private Button sendButton;
    private ArrayList<String> imagePaths;
    /**
     * Content URI made just before the camera opens; the camera branch of onActivityResult reads
     * the captured photo from it.
     */
    private Uri photoUri;
    public int contactPickRequestCode = 409;
    /**
     * Set from the tapped view's tag in selectContactNumber and read when the picked contact
     * returns.
     */
    private String pendingContactTarget = ""; // sender or rcvr

    /**
     * Extra data of the most recent response. The on*Loaded methods cache rows locally only when
     * its first element equals "0".
     */
    private String[] lastResultArgs;


    @Override
    public void onBackPressed() {

        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_money_send);

        // This local SessionStore serves only the login check; the prefs field is assigned in
        // initViews. When the check fails, the method returns before any view is bound or request
        // sent.
        SessionStore prefs = new SessionStore(this);

        if (!prefs.isLoggedIn())
            return;

        initViews();


        // set the screen title from the intent extra
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Passes the caller's "title" extra to setPageTitle together with the key "sendmoney".
        AppUtils.setPageTitle(this, extras.getString("title"), "sendmoney");





        //load initial data
        loadBalance("0");
        loadCurrencies();
        loadCities();

        // Starts with an empty city id; choosing a city later calls loadPlaces with that city's
        // id.
        loadPlaces("");


    }


    /**
     * Single callback for every ApiTask this activity starts. action_name is the tag given as
     * ApiTask's last constructor argument, not the endpoint, so "getbalance" answers
     * "getbalancebycurid" and "getadminpercent" answers "getmoneypercentadmin". A resultCode of
     * "0" means success.
     */
    @Override
    public void onResponse(String response, String action_name, String... data) {
        // Stored before parsing so that the on*Loaded methods called below can read it.
        lastResultArgs = data;

        JSONObject result = null;
        try {
            result = new JSONObject(response);
            String resultCode = result.getString("resultCode");
            String resultDesc = result.getString("resultDesc");
            // UI changes only on success. A non-zero code is shown to the user only for
            // "sendmoney"; for other actions it passes silently.
            if (resultCode.equals("0")) {
                if (action_name.equals("getbalance")) {

                    balanceText.setText(resultDesc);
                } else if (action_name.equals("getcurrencies")) {
                    onCurrenciesLoaded(AppUtils.jsonToList(result));
                } else if (action_name.equals("getcities")) {
                    onCitiesLoaded(AppUtils.jsonToList(result));
                } else if (action_name.equals("getplaces")) {
                    onPlacesLoaded(AppUtils.jsonToList(result));
                } else if (action_name.equals("getadminpercent")) {

                    percentText.setText("مبلغ العمولة: " + result.getString("percent"));
                    AppUtils.showMessage(this, "عمولة الارسال", "مبلغ العمولة: " + result.getString("percent"));


                } else if (action_name.equals("sendmoney")) {
                    // Receipt text built from the app name and the server's resultDesc. The
                    // "trnum" field is passed on for the print button.
                    String messageBody = getResources().getString(R.string.app_name) + ", " + resultDesc + "\n استلمها من أي وكيل لنا! ";
                    prefs.put("isserversendmoney", "1");
                    // The form is cleared before the receipt dialog opens, so the dialog holds the
                    // only copy of the result.
                    clearForm();
                    showNoteDialog(messageBody, result.getString("trnum"));
                } else if (action_name.equals("getreceivername")) {
                    // org.json's getString throws when the key is absent, so a reply without
                    // "name" ends in the catch and shows the read-error toast instead of leaving
                    // the field alone.
                    if (result.getString("name") != null && !result.getString("name").equals(""))
                        receiverNameInput.setText(result.getString("name"));
                } else if (action_name.equals("getsendername")) {
                    if (result.getString("name") != null && !result.getString("name").equals(""))
                        senderNameInput.setText(result.getString("name"));
                }
            } else {
                if (action_name.equals("sendmoney")) {
                    AppUtils.showMessage(this, "ارسال حوالة", resultDesc);
                }
            }
        } catch (Exception ex) {
            // Any parse failure ends here, including a missing resultCode, resultDesc or field
            // key.
            Toast.makeText(this, "خطأ اثناء قراءة البيانات", Toast.LENGTH_SHORT).show();
        }
        // Runs after success, failure and parse errors alike, undoing the disable done in
        // sendMoney so the user can submit again.
        if (action_name.equals("sendmoney")) sendButton.setEnabled(true);
    }



    /**
     * Stores the rows, caches them when lastResultArgs qualifies, and rebuilds the place spinner.
     * The city listener also calls it with an empty list to clear the spinner; size 0 skips the
     * caching.
     */
    public void onPlacesLoaded(final ArrayList<LinkedHashMap<String, Object>> models) {
        places = models;
        // cache the list locally
        if (models != null && models.size() > 0 && lastResultArgs != null && lastResultArgs[0].equals("0")) {
            // Writes the rows into the local places table, then closes the helper.
            dbHelper.saveRows(dbHelper.placesTable, models);
            dbHelper.close();
        }

        ArrayList<String> spinnerArray = new ArrayList<String>();
        // Prompt row at position 0. For example, three places give four rows, and row 2 shows
        // places.get(1).
        spinnerArray.add("اختر المنطقة");
        for (int i = 0; i < models.size(); i++) {
            spinnerArray.add(models.get(i).get("place_name").toString());
        }
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, spinnerArray);
        placeSpinner.setAdapter(adapter);



    }

    /**
     * Same flow as onPlacesLoaded, for currencies: cache when qualified, then a prompt row
     * followed by each "curr_name".
     */
    public void onCurrenciesLoaded(final ArrayList<LinkedHashMap<String, Object>> models) {
        currencies = models;

        if (models != null && models.size() > 0 && lastResultArgs != null && lastResultArgs[0].equals("0")) {
            dbHelper.saveRows(dbHelper.currenciesTable, models);
            dbHelper.close();
        }
        ArrayList<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add("اختر العملة");
        for (int i = 0; i < models.size(); i++) {
            spinnerArray.add(models.get(i).get("curr_name").toString());
        }
        // The currency listener and the amount focus listener both read currencies at spinner
        // position minus one, matching this row order.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, spinnerArray);
        currencySpinner.setAdapter(adapter);




    }

    /**
     * Same flow for cities, with "city_name" shown after the prompt row.
     */
    public void onCitiesLoaded(final ArrayList<LinkedHashMap<String, Object>> models) {

        cities = models;
        // cache the list locally
        if (models != null && models.size() > 0 && lastResultArgs != null && lastResultArgs[0].equals("0")) {
            dbHelper.saveRows(dbHelper.citiesTable, models);
            dbHelper.close();
        }

        ArrayList<String> distSpinnerArray = new ArrayList<String>();
        distSpinnerArray.add("اختر المدينة");
        for (int i = 0; i < models.size(); i++) {
            distSpinnerArray.add(models.get(i).get("city_name").toString());
        }
        ArrayAdapter<CharSequence> adapterList = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, distSpinnerArray);
        citySpinner.setAdapter(adapterList);


    }


    // SHOW note copy dialog
    public void showNoteDialog(final String note, final String trnum) {
        final android.app.AlertDialog.Builder bld = new android.app.AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.custom_popup_note, null);
        ((TextView) view.findViewById(R.id.txtnotepopup)).setText(note);

        bld.setCancelable(true);
        bld.setView(view);
        bld.create();
        // show() returns the dialog instance that the close button dismisses.
        final android.app.AlertDialog dialog = bld.show();


        final Button closeBtn = (Button) view.findViewById(R.id.btnclose);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();


            }
        });

        final Button copyBtn = (Button) view.findViewById(R.id.btncopy);
        copyBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The note is used both as the clip label and as the copied text.
                    android.content.ClipData clip = android.content.ClipData.newPlainText(note, note);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(MoneySendActivity.this, "تم النسخ", Toast.LENGTH_SHORT).show();

                } catch (Exception ex) {
                }
            }
        });

        final Button shareBtn = (Button) view.findViewById(R.id.btnsend);
        shareBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A plain-text ACTION_SEND intent, started directly, so the system picks a sharing
                // app for the receipt text.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, note);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

            }
        });

        final Button printBtn = (Button) view.findViewById(R.id.btnprint);
        printBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Builds a per-click signature as the md5 of an 8-character random key followed by
                // the session token. The URL carries the random key and that hash, not the token
                // itself.
                String token = prefs.getString("token");
                String random_key = AppUtils.randomString(8);
                String signingKey = AppUtils.md5(random_key + token);
                String accountnum = prefs.getString("client_id");


                // The print URL carries the transfer number, the client id, the signature and its
                // key, and WebActivity opens it.
                String printurl = AppUtils.baseUrl +  "app/mexp/print?trnum=" + trnum + "&s=5&t=out&uid=" + accountnum + "&token=" + signingKey + "&key=" + random_key + "&sap=1&sm=";
                Intent intentView = new Intent();
                intentView.setClass(MoneySendActivity.this, WebActivity.class);
                intentView.putExtra("url", printurl);
                intentView.putExtra("sm", "");
                startActivity(intentView);
            }
        });


    }


    // request all lists again with the isserver flag set
    public void reloadFromServer() {
        serverFlag = "1";
        loadCurrencies();
        serverFlag = "1";
        loadCities();
        serverFlag = "1";
        loadPlaces("");
    }

    /**
     * Sends the request on the thread pool; the reply reaches onResponse as "getcurrencies" and
     * then onCurrenciesLoaded.
     */
    public void loadCurrencies() {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("isserver", serverFlag);
        // Resetting here keeps a "1" set by reloadFromServer to this one request.
        serverFlag = "0";

        String[] urls = AppUtils.buildRequest("getcurrencies", "POST");
        // The last argument is the action name onResponse dispatches on. The null file list means
        // nothing is attached.
        ApiTask task = new ApiTask(this, params, null, null, "getcurrencies");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);

    }

    public void loadCities() {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("isserver", serverFlag);
        serverFlag = "0";

        String[] urls = AppUtils.buildRequest("getcities", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "getcities");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Sends the city filter with the one-shot isserver flag; the reply fills the place spinner
     * through onPlacesLoaded.
     */
    public void loadPlaces(String cityid) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("isserver", serverFlag);
        serverFlag = "0";
        params.put("cityid", cityid);

        String[] urls = AppUtils.buildRequest("getplaces", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "getplaces");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);

    }

    /**
     * Called by the sender mobile watcher at 9 characters. The reply fills the sender name only
     * when the server returns a non-empty name.
     */
    public void lookupSenderName(String phonenum) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("mobile", phonenum);

        String[] urls = AppUtils.buildRequest("getsendername", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "getsendername");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);

    }


    /**
     * Receiver counterpart of lookupSenderName, filling receiverNameInput.
     */
    public void lookupReceiverName(String phonenum) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("mobile", phonenum);

        String[] urls = AppUtils.buildRequest("getreceivername", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "getreceivername");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);

    }

    /**
     * Sends whatever amount text is present when it is called. The reply, tagged
     * "getadminpercent", sets percentText and also opens a message dialog.
     */
    public void loadAdminPercent(String curid) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("amount", amountInput.getText().toString());
        params.put("curid", curid);

        String[] urls = AppUtils.buildRequest("getmoneypercentadmin", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "getadminpercent");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * The reply's resultDesc is written as-is into balanceText.
     */
    public void loadBalance(String curid) {

        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("curid", curid);
        String[] urls = AppUtils.buildRequest("getbalancebycurid", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "getbalance");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);

    }

    /**
     * Must run before any request, because the response handlers and listeners use these fields.
     * The database name includes the client id, so client id 42 gives AppUtils.dbPrefix + "db42"
     * and each account gets its own local cache.
     */
    public void initViews() {
        prefs = new SessionStore(this);
        dbHelper = new LocalDatabase(this, AppUtils.dbPrefix + "db" + prefs.getString("client_id"));



        imagePaths = new ArrayList<>();

        // assign variables
        sendButton = (Button) findViewById(R.id.btnsend);
        imageGrid = (GridView) findViewById(R.id.imageslayout);

        percentText = (TextView) findViewById(R.id.txtpercent);
        amountWordsText = (TextView) findViewById(R.id.txtnumbertoar);

        amountInput = (EditText) findViewById(R.id.amount);
        receiverNameInput = (EditText) findViewById(R.id.receivername);
        receiverMobileInput = (EditText) findViewById(R.id.receivermobile);

        senderNameInput = (EditText) findViewById(R.id.sendername);
        senderMobileInput = (EditText) findViewById(R.id.sendermobile);

        noteInput = (EditText) findViewById(R.id.note);

        balanceText = (TextView) findViewById(R.id.txtbalance);


        citySpinner = (Spinner) findViewById(R.id.listcity);
        placeSpinner = (Spinner) findViewById(R.id.listplace);

        currencySpinner = (Spinner) findViewById(R.id.listcurrency);

        // OnCurrency Selected new Item lisntener
        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Position 0 is the prompt row; this guard also ignores the position-0 selection
                // that a spinner reports after it gets a new adapter.
                if (position > 0) {
                    LinkedHashMap<String, Object> selectedCurrency = currencies.get(position - 1);
                    String sel_curid = selectedCurrency.get("id").toString();
                    loadBalance(sel_curid);


                    // Commission is requested here only when an amount is already typed; otherwise
                    // the amount's focus listener requests it later.
                    if (!amountInput.getText().toString().equals("")) {
                        loadAdminPercent(sel_curid);
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });


        // OnCity Selected new Item listener
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (position > 0) {
                    LinkedHashMap<String, Object> selectedCity = cities.get(position - 1);
                    String sel_cityid = selectedCity.get("id").toString();

                    // Empties the place spinner first, so a place from the previous city can't
                    // stay selected while the new list loads.
                    onPlacesLoaded(new ArrayList<LinkedHashMap<String, Object>>()); // reset places spinner
                    loadPlaces(sel_cityid);
                    placeSpinner.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        amountInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                String str = amountInput.getText().toString();
                // Allows 1 to 18 digits, so Long.parseLong cannot overflow (any 18-digit number is
                // below Long.MAX_VALUE, about 9.22e18). Empty or non-digit text leaves the
                // previous words text in place. For example, "1500" shows convert(1500) followed
                // by the selected currency name.
                if (str.matches("\\d{1,18}")) {
                    long amount = Long.parseLong(str);
                    String amountInword = NumberToWords.convert(amount);
                    if (currencySpinner.getSelectedItemPosition() > 0)
                        amountInword += " " + currencySpinner.getSelectedItem();


                    amountWordsText.setText(amountInword);
                }

            }
        });

        // get admin percent when the amount loses focus
        amountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus loss, asks for the commission on the chosen currency; with the prompt
                // row selected, nothing is sent.
                if (!hasFocus) {
                    if (currencySpinner.getSelectedItemPosition() > 0) {
                        LinkedHashMap<String, Object> selectedCurrency = currencies.get(currencySpinner.getSelectedItemPosition() - 1);
                        String sel_curid = selectedCurrency.get("id").toString();
                        loadAdminPercent(sel_curid);
                    }
                }
            }
        });


        // get receiver name on mobile numbers
        receiverMobileInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String mobile = receiverMobileInput.getText().toString();
                // Fires whenever an edit leaves exactly 9 characters, so replacing one digit of a
                // full number starts another lookup; longer or shorter text sends nothing.
                if (mobile.length() == 9)
                    lookupReceiverName(mobile);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // get sender name on mobile numbers
        senderMobileInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String mobile = senderMobileInput.getText().toString();
                if (mobile.length() == 9)
                    lookupSenderName(mobile);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }


    /**
     * Setting empty text also runs the amount and mobile watchers, but empty strings fail their
     * checks, so no request starts.
     */
    public void clearForm() {
        amountInput.setText("");
        receiverMobileInput.setText("");
        receiverNameInput.setText("");

        senderMobileInput.setText("");
        senderNameInput.setText("");

        noteInput.setText("");

        // Position 0 is the prompt row, which the spinner listeners ignore, so resetting the
        // spinners causes no reload.
        citySpinner.setSelection(0);
        currencySpinner.setSelection(0);
        placeSpinner.setSelection(0);

    }

    /**
     * Takes a View so it can be bound as a click handler. Checks run in this order: currency,
     * city, amount, receiver name, receiver mobile, sender name, then both mobile lengths. The
     * first failure shows its message and returns.
     */
    public void sendMoney(View v) {


        if(currencySpinner.getSelectedItemPosition() <= 0) {
            AppUtils.showMessage(MoneySendActivity.this, "", "من فضلك اختر العملة");
            return;
        }
     

        if(citySpinner.getSelectedItemPosition() <= 0) {
            AppUtils.showMessage(MoneySendActivity.this, "", "من فضلك اختر المدينة");
            return;
        }

        String amount = amountInput.getText().toString();

        // get selectd currency
        LinkedHashMap<String, Object> selectedCurrency = currencies.get(currencySpinner.getSelectedItemPosition() - 1);
        String curid = selectedCurrency.get("id").toString();

        LinkedHashMap<String, Object> selectedCity = cities.get(citySpinner.getSelectedItemPosition() - 1);
        String cityid = selectedCity.get("id").toString();

        // Choosing a place is optional; "0" is sent when the prompt row is selected.
        String placeid ="0";
        if (placeSpinner.getSelectedItemPosition() > 0) {
            LinkedHashMap<String, Object> sel_place = places.get(placeSpinner.getSelectedItemPosition() - 1);
            placeid = sel_place.get("id").toString();
        }


        final String receivername = receiverNameInput.getText().toString();
        final String receivermobile = receiverMobileInput.getText().toString();

        final String sender = senderNameInput.getText().toString();
        final String sendermobile = senderMobileInput.getText().toString();

        final String notes = noteInput.getText().toString();

        if (amount.equals("")) {
            AppUtils.showMessage(MoneySendActivity.this, "", "من فضلك اكتب المبلغ ");
            return;
        }

        if (receivername.equals("")) {
            AppUtils.showMessage(MoneySendActivity.this, "", "من فضلك اكتب اسم المستفيد");
            return;
        }
        if (receivermobile.equals("")) {
            AppUtils.showMessage(MoneySendActivity.this, "", "من فضلك اكتب رقم موبايل المستفيد");
            return;
        }

        if (sender.equals("")) {
            AppUtils.showMessage(MoneySendActivity.this, "", "من فضلك اكتب اسم المرسل");
            return;
        }

        // Sender mobile may be left empty but otherwise must be 9 characters; "12345" is rejected.
        // The receiver check below can only catch a wrong length, since an empty receiver mobile
        // was already rejected.
        if (!sendermobile.equals("") && sendermobile.length() != 9) {
            AppUtils.showMessage(MoneySendActivity.this, "", "رقم تلفون المرسل يجب ان يكون تسعة ارقام فقط");
            return;
        }
        if (!receivermobile.equals("") && receivermobile.length() != 9) {
            AppUtils.showMessage(MoneySendActivity.this, "", "رقم تلفون المستلم يجب ان يكون تسعة ارقام فقط");
            return;
        }

        final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

        params.put("amount", amount);
        params.put("cityid", cityid);
        params.put("pid", placeid);
        params.put("sendername", sender);
        params.put("sendermobile", sendermobile);
        params.put("receivername", receivername);
        params.put("receivermobile", receivermobile);
        params.put("note", notes);
        params.put("curid", curid);


        //  proccess data & send it to server
        final String[] urls = AppUtils.buildRequest("sendmoney", "POST");
        // Snapshot of the images attached at the moment of sending.
        final File[] files = AppUtils.toFiles(imagePaths);


        // send the data and the attached files through the callback
        AppUtils.withSession(this, params, new Callable<Void>() {
            @Override
            public Void call() {
                ApiTask task = new ApiTask(MoneySendActivity.this, params, files, null, "sendmoney");
                task.listener = MoneySendActivity.this;
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);

                // Blocks repeat submits until onResponse re-enables the button.
                sendButton.setEnabled(false);
                return null;
            }
        });

    }

    /**
     * Opens the gallery when storage permission is held. Otherwise it shows an explanation and
     * requests the permission with code 1, without opening the gallery; the user has to tap again
     * once the permission is granted.
     */
    public void studio(View v) {
        //check permission
        List<String> permissionsNeeded = new ArrayList<String>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            AppUtils.showMessage(MoneySendActivity.this, "اذونات", "\u0647\u0630\u0647 \u0627\u0644\u0645\u064a\u0632\u0627\u062a \u062a\u062a\u0637\u0644\u0628 \u0627\u0630\u0646 \u0644\u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0630\u0627\u0643\u0631\u0629 \u0627\u0644\u0647\u0627\u062a\u0641 \u0644\u0644\u0642\u0631\u0627\u0621\u0629 \u0648\u0627\u0644\u0643\u062a\u0627\u0628\u0629\u066b \u064a\u062a\u0645 \u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0630\u0627\u0643\u0631\u0629 \u0627\u0644\u0647\u0627\u062a\u0641 \u0644\u0642\u0631\u0627\u0621 \u0635\u0648\u0631 \u0627\u0644\u0628\u0637\u0627\u064a\u0642 \u0627\u0644\u0634\u062e\u0635\u064a\u0629 \u0644\u0644\u0632\u0628\u0648\u0646 \u0627\u0644\u062a\u064a \u062a\u062e\u062a\u0627\u0631\u0647\u0627 \u0644\u0644\u062a\u062d\u0645\u064a\u0644\u060c \u0648\u0643\u0630\u0627\u0644\u0643 \u064a\u062a\u0645 \u062a\u062e\u0632\u064a\u0646 \u0635\u0648\u0631 \u0627\u0644\u0628\u0637\u0627\u064a\u0642 \u0627\u0644\u0634\u062e\u0635\u064a\u0629 \u0627\u0644\u0645\u0639\u0627\u0644\u062c\u0629 \u0644\u0644\u0632\u0628\u0648\u0646 \u0627\u0644\u062a\u064a \u062a\u062e\u062a\u0627\u0631\u0647\u0627 \u0645\u0646 \u0627\u0644\u0630\u0627\u0643\u0631\u0629");
        }

        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 1);
        } else {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, galleryRequestCode);
        }
    }

    /**
     * Same permission pattern for the camera. Once permission is held, it inserts an empty
     * MediaStore image row and passes its URI as EXTRA_OUTPUT, so the camera writes the photo
     * there, then waits for request code 2.
     */
    public void camera(View v) {
        //check permission
        List<String> permissionsNeeded = new ArrayList<String>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CAMERA);
            AppUtils.showMessage(MoneySendActivity.this, "اذونات", "\u0647\u0630\u0647 \u0627\u0644\u0645\u064a\u0632\u0629 \u062a\u062a\u0637\u0644\u0628 \u0627\u0630\u0646 \u0644\u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u066b \u0644\u0630\u0627\u0644\u0643 \u064a\u062c\u0628 \u0645\u0646\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0635\u0644\u0627\u062d\u064a\u0629 \u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627 \u0644\u0627\u0644\u062a\u0642\u0627\u0637 \u0635\u0648\u0631 \u0627\u0644\u0628\u0637\u0627\u0642\u0629 \u0627\u0644\u0634\u062e\u0635\u064a\u0629 \u0644\u0644\u0632\u0628\u0648\u0646");
        }

        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 1);
        } else {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "صورة جديدة");
            values.put(MediaStore.Images.Media.DESCRIPTION, "من الكاميرا");
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(cameraIntent, 2);
        }
    }


    /**
     * The view's tag, "sender" or "rcvr", decides which mobile field receives the picked number.
     */
    public void selectContactNumber(View view) {
        pendingContactTarget = view.getTag().toString();

        Intent phoneIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(phoneIntent, contactPickRequestCode);

    }


    /**
     * Handles only RESULT_OK, and branches on the three request codes: gallery, camera (2) and
     * contacts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (resultCode == RESULT_OK) {
            if (requestCode == galleryRequestCode) {
                //the address of the image on the SD Card.
                Uri imageUri = data.getData();


                // Asks the provider for the image's file path through the DATA column.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor imageCursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);

                // Returns without adding an image when no cursor or row comes back.
                if (imageCursor == null || imageCursor.getCount() < 1) {
                    if (imageCursor != null) imageCursor.close();
                    return;
                }
                imageCursor.moveToFirst();
                int columnIndex = imageCursor.getColumnIndex(filePathColumn[0]);

                if (columnIndex < 0) {
                    imageCursor.close();
                    return;
                }
                // The processed path, not the original one, is what gets attached to the transfer.
                String imageFilePath = AppUtils.processImage(imageCursor.getString(columnIndex));
                imageCursor.close();
                imagePaths.add(imageFilePath);


                // Builds a new adapter over the whole list each time, so the grid shows every
                // image picked so far.
                ImageGridAdapter myAdapter = new ImageGridAdapter(MoneySendActivity.this, imagePaths);
                imageGrid.setAdapter(myAdapter);
                AppUtils.adjustGridHeight(imageGrid, 3);
            }


            if (requestCode == 2) {

                String imageFilePath = "";
                try {
                    // Any Throwable from loading the bitmap or looking up the path leaves the path
                    // empty, and the check below returns without adding an image.
                    MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
                    imageFilePath = AppUtils.getPathFromUri(photoUri, MoneySendActivity.this);
                } catch (Throwable e) {
                }
                if (imageFilePath == null || imageFilePath.isEmpty()) return;

                imageFilePath = AppUtils.processImage(imageFilePath);
                imagePaths.add(imageFilePath);


                ImageGridAdapter myAdapter = new ImageGridAdapter(MoneySendActivity.this, imagePaths);
                imageGrid.setAdapter(myAdapter);
                AppUtils.adjustGridHeight(imageGrid, 3);
            }

            // Load contact number
            if (requestCode == contactPickRequestCode) {
                // Get the URI that points to the selected contact
                Uri contactUri = data.getData();

                // Reads the NUMBER column of the first row of the picked phone entry.
                Cursor cursor = managedQuery(contactUri, null, null, null, null);

                cursor.moveToFirst();
                int column = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
                // Retrieve the phone number from the NUMBER column
                String number = cursor.getString(column);

                // Strips formatting characters and the prefixes wherever they occur. For example,
                // "00967 123 456-789" becomes "123456789".
                number = number.replace("-", "");
                number = number.replace(")", "");
                number = number.replace("(", "");

                // remove country code +967
                number = number.replace("+967", "");
                number = number.replace("00967", "");
                number = number.replace(" ", "");

                // setText runs that field's watcher, so a 9-digit result immediately starts a name
                // lookup.
                if (pendingContactTarget.equals("sender")) {
                    senderMobileInput.setText(number);
                } else if (pendingContactTarget.equals("rcvr")) {
                    receiverMobileInput.setText(number);
                }
            }

        }
    }
}
