/*
 * Builds a submission form for one service from field definitions fetched by id, fills its
 * dropdowns, checks the entries and posts them with any attached images. Every server call goes
 * through ApiTask with this activity as its listener, and onResponse routes each reply by its tag:
 * "getfields" renders the form, a select field's name fills that spinner, and "submit",
 * "getbalance" and "checkpercent" drive the result dialog, the balance label and the commission
 * prompt. renderFields, populateSpinner and postForm share the fieldsByName and optionsByField
 * maps, so each option index must line up with its spinner position. The serverMode flag is
 * one-shot: each loader copies it into its request and then resets it to "0". onCreate must run
 * initViews before any load, because every reply path uses the maps and localDb.
 */
package brilerex.net.serafa;

import brilerex.net.serafa.adapters.ImageGridAdapter;
import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.LocalDatabase;
import brilerex.net.serafa.support.ResponseListener;
import brilerex.net.serafa.support.SessionStore;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives server replies through ResponseListener.onResponse. The wifi handlers feed rows from
 * the local database into the same method, passing "1" as the extra argument.
 */
public class SubmitActivity extends AppCompatActivity implements ResponseListener {
    /**
     * Holds the last parsed "getfields" list. Later steps read definitions back through
     * fieldsByName, not through this list.
     */
    ArrayList<LinkedHashMap<String, Object>> fields;
    /**
     * Holds one AppUtils.processImage result for each picked or captured photo. postForm turns the
     * list into upload files, and the image grid adapter is rebuilt from it after each addition.
     */
    private ArrayList<String> imagePaths;
    private LinearLayout fieldsLayout;
    /**
     * Option rows for each select field, keyed by field name. Row n shows at spinner position n +
     * 1 because position 0 is the placeholder, so the listeners and postForm subtract one from the
     * position.
     */
    LinkedHashMap<String, ArrayList<LinkedHashMap<String, Object>>> optionsByField;
    /**
     * Field definitions keyed by field_name and filled in renderFields. onResponse uses its keys
     * to tell option replies from the fixed tags, and postForm walks it in insertion order to
     * collect the values.
     */
    LinkedHashMap<String, LinkedHashMap<String, Object>> fieldsByName;
    private EditText mobileInput;
    private TextView mobileNameView, balanceView;
    private String serviceNetwork = "";
    /**
     * One-shot "isserver" value. Callers set it to "1" just before a load call, and the loader
     * sends it and resets it to "0", so only that single request carries "1".
     */
    private String serverMode = "0";
    /**
     * Currency used for balance and commission queries. It stays "0" until the curid spinner picks
     * an option.
     */
    private String currencyId = "0";
    private String serviceId;
    private String title = "";
    /**
     * Request code for the gallery pick. The camera uses the literal 2 and contacts use
     * contactRequestCode, and onActivityResult dispatches on these three codes.
     */
    private int galleryRequestCode = 1;
    public static int contactRequestCode = 409;
    /**
     * Comma-separated field ids taken from the "fields" extra. renderFields compares their count
     * with the number of cached rows.
     */
    private String requiredFields = "";
    private Button submitButton;

    private LinearLayout wifiLayout;

    private Uri photoUri ;
    private LocalDatabase localDb;
    /**
     * Names of select fields whose options come from the server rather than from field_data.
     * refreshForm uses this list to know which local tables to clear and reload.
     */
    private ArrayList<String> selectFieldNames;


    private SessionStore preferences;
    /**
     * Extra arguments of the latest onResponse call. renderFields and populateSpinner run inside
     * that call and read the first entry, where "0" means the rows are written to the local cache.
     */
    private String[] callbackArgs;


    /**
     * Reloads the whole form with the server flag on. Each loader resets serverMode, so the flag
     * is set again before every call. Example: with two server-fed selects, the field load, both
     * option loads and the balance load all send "1", and each select's local table is cleared
     * first.
     */
    public void refreshForm() {
        this.serverMode = "1";
        loadFields(this.requiredFields);
        for (String key : this.selectFieldNames) {
            this.serverMode = "1";
            LinkedHashMap<String, Object> fieldData = this.fieldsByName.get(key);
            // A definition without an id is skipped, because the option request needs that id.
            if (fieldData.get("id") != null) {
                this.localDb.clearTable(key);
                loadOptions(fieldData.get("id").toString(), key, "0", "", "");
            }
        }
        this.serverMode = "1";
        loadBalance(this.currencyId);
    }


    /**
     * Opens a date dialog preset to today and writes the choice into the given field as
     * year-month-day, with a two-digit month and day. Example: month index 4 and day 7 give "05"
     * and "07".
     */
    public void showDatePicker(final EditText input) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // في DatePicker: month يبدأ من 0 => نزيد 1 ليصبح 1..12
                int displayMonth = month + 1;

                // تنسيق الشهر واليوم ليكونا بصيغة رقمين (مثلاً "05")
                String monthStr = (displayMonth < 10) ? ("0" + displayMonth) : ("" + displayMonth);
                String dayStr = (dayOfMonth < 10) ? ("0" + dayOfMonth) : ("" + dayOfMonth);

                // تكوين التاريخ بصيغة YYYY-MM-DD
                String selectedDate = year + "-" + monthStr + "-" + dayStr;

                // عرض التاريخ المختار في الـ EditText
                input.setText(selectedDate);
            }
        };

        // انشئ الـ DatePickerDialog باستخدام الـ listener والتاريخ الحالي
        DatePickerDialog dialog = new DatePickerDialog(this, listener, year, month, dayOfMonth);
        dialog.show();
    }

    /**
     * Requests the definitions for the given comma-separated field ids. The reply comes back to
     * onResponse tagged "getfields" and is handed to renderFields.
     */
    public void loadFields(String fieldIds) {
        LinkedHashMap<String, String> paramMap = new LinkedHashMap();
        paramMap.put("ids", fieldIds);
        paramMap.put("isserver", this.serverMode);


        // Resetting here makes every later request send "0" unless a caller sets the flag again.
        this.serverMode = "0";

        // Get API URLs for the getfields endpoint
        String[] apiUrls = AppUtils.buildRequest("getfields", "POST");

        // Create the request; the last argument is the tag passed back to onResponse
        ApiTask apiTask = new ApiTask(this, paramMap, null, null, "getfields");
        // The listener is set before execution so the reply reaches onResponse on this activity.
        apiTask.listener = this;

        // Execute the request using THREAD_POOL_EXECUTOR for parallel requests
        // executeOnExecutor allows running multiple requests simultaneously
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiUrls);
    }

    /**
     * Requests the options of one select field. columnName doubles as the reply tag, and it must
     * be a key in fieldsByName for onResponse to route the reply to populateSpinner. Top-level
     * loads pass "0" and empty strings; dependent loads pass the values taken from a parent
     * dropdown's events setting.
     */
    public void loadOptions(String fieldId, String columnName, String parentId, String filterKey, String fieldIdParent) {
        LinkedHashMap<String, String> paramMap = new LinkedHashMap();
        paramMap.put("fieldid", fieldId);
        paramMap.put("columnname", columnName);
        paramMap.put("parentid", parentId);
        paramMap.put("keyfield", filterKey);
        paramMap.put("fieldidp", fieldIdParent);
        paramMap.put("isserver", this.serverMode);


        this.serverMode = "0";

        // Get API URLs for the getdatatable endpoint
        String[] apiUrls = AppUtils.buildRequest("getdatatable", "POST");

        // Create the request; the select field name is the tag passed back to onResponse
        ApiTask apiTask = new ApiTask(this, paramMap, null, null, columnName);
        apiTask.listener = this;

        // Execute the request using THREAD_POOL_EXECUTOR for parallel requests
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiUrls);
    }


    /**
     * Parses resultCode and resultDesc from the reply and dispatches on the tag, where a code of
     * "0" means success. Any parse error, including a missing key, lands in the catch block. The
     * catch shows a toast and, for a "submit" reply, re-enables the button so the user can retry.
     */
    @Override
    public void onResponse(String jsonResponse, String tag, String... extraArgs) {
        this.callbackArgs = extraArgs;
        try {
            JSONObject jsonResult = new JSONObject(jsonResponse);
            String resultCode = jsonResult.getString("resultCode");
            String resultDesc = jsonResult.getString("resultDesc");
            if (resultCode.equals("0")) {
                // "getfields" is checked first, then the select-field names, then the fixed tags.
                // A field named like one of the fixed tags is therefore handled as a dropdown.
                if (tag.equals("getfields")) {
                    this.fields = AppUtils.jsonToList(jsonResult);
                    renderFields(this.fields);
                } else if (this.fieldsByName.containsKey(tag)) {
                    populateSpinner(AppUtils.jsonToList(jsonResult), tag);
                } else if (tag.equals("submit")) {
                    this.submitButton.setEnabled(true);
                    // opt returns null for an absent key, so the balance is shown and cached only
                    // when the submit reply carries one.
                    if (jsonResult.opt("balance") != null) {
                        this.balanceView.setText(jsonResult.getString("balance"));
                        // Rows are cached only when the extra argument is "0". Rows fed back from
                        // the local database carry "1" and are not written again.
                        if (this.callbackArgs != null && this.callbackArgs[0].equals("0")) {
                            this.localDb.saveRows(this.localDb.balanceTable, AppUtils.jsonToList(jsonResult));
                            this.localDb.close();
                        }
                    }
                    // The dialog cannot be cancelled, so its button is the only way out. The
                    // button opens GallaryActivity with section "0", stores isserversubmit "1" in
                    // the session and closes this screen.
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                    builder.setMessage(resultDesc).setCancelable(false).setTitle(this.title).setPositiveButton("تم", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent it = new Intent();
                            it.setClass(SubmitActivity.this, GallaryActivity.class);
                            it.putExtra("section", "0");
                            it.putExtra("isserver", "1");
                            SubmitActivity.this.preferences.put("isserversubmit", "1");
                            SubmitActivity.this.startActivity(it);
                            SubmitActivity.this.finish();
                        }
                    });
                    builder.create().show();
                } else if (tag.equals("getbalance")) {
                    // On success the description text itself is shown as the balance.
                    this.balanceView.setText(resultDesc);
                    if (this.callbackArgs != null && this.callbackArgs[0].equals("0")) {
                        this.localDb.saveRows(this.localDb.balanceTable, AppUtils.jsonToList(jsonResult));
                        this.localDb.close();
                    }
                } else if (tag.equals("checkpercent")) {
                    new AlertDialog.Builder(this)
                            .setTitle("عمولة الارسال")
                            .setMessage(resultDesc)
                            .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SubmitActivity.this.postForm(null);
                                }
                            })
                            .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            } else if (tag.equals("submit")) {
                AppUtils.showMessage(this, this.title, resultDesc);
                this.submitButton.setEnabled(true);
            } else if (tag.equals("getbalance")) {
                this.balanceView.setText(resultDesc);
            } else {
                Toast.makeText(this, "" + resultDesc, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
            if (tag.equals("submit")) this.submitButton.setEnabled(true);
        }
    }


    /**
     * Build the form views for the given field definitions.
     * Fresh server data is cached locally; incomplete cached data triggers a server reload.
     *
     * @param fieldData Field definitions parsed from the response
     */
    public void renderFields(ArrayList<LinkedHashMap<String, Object>> fieldData) {

        // A null list leaves the form untouched. An empty list skips the cache step and clears the
        // form.
        if (fieldData == null) return;

        // 1. Handle caching and fallback logic
        if (fieldData.size() > 0) {
            if (this.callbackArgs != null && this.callbackArgs[0].equals("0")) {
                // Online data received: Update local cache
                this.localDb.saveRows(this.localDb.fieldsTable, fieldData);
                this.localDb.close();
            } else {
                // Using Cached data: Check if it contains complete fields
                String[] requiredFieldIds = this.requiredFields.split(",");
                // Example: requiredFields "3,7,9" gives three ids. Cached data with only two rows
                // is treated as incomplete and reloaded from the server with flag "1", returning
                // before any view changes.
                if (fieldData.size() < requiredFieldIds.length) {
                    // Incomplete cached data: Force server refresh
                    this.serverMode = "1";
                    loadFields(this.requiredFields);
                    return;
                }
            }
        }

        // 2. Clear UI components
        this.fieldsLayout.removeAllViews();
        // selectFieldNames is rebuilt below from this render's server-fed selects. fieldsByName is
        // not cleared, so an earlier entry stays until a field with the same name replaces it.
        this.selectFieldNames.clear();

        // 3. Iterate through fields and build the form
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < fieldData.size(); i++) {
            LinkedHashMap<String, Object> currentField = fieldData.get(i);
            String fieldName = currentField.get("field_name").toString();
            // The field is registered first because populateSpinner, which is called below for
            // inline options, reads this field's placeholder and columns from the map.
            this.fieldsByName.put(fieldName, currentField);
            String fieldType = currentField.get("field_type").toString();

            // --- Handle Standard Inputs (Text, Number, Date) ---
            if (fieldType.equals("text") || fieldType.equals("number") || fieldType.equals("date")) {
                View fieldLayoutView;
                EditText editText;

                if (fieldName.equals("mobileno")) {
                    // Layout for mobile/phone number (which includes a view for the number's name)
                    fieldLayoutView = inflater.inflate(R.layout.input_layout_mobile, null);
                    editText = (EditText) fieldLayoutView.findViewById(R.id.text_input);
                    // Keep references for filling in a picked contact number later
                    this.mobileInput = editText;
                    this.mobileNameView = (TextView) fieldLayoutView.findViewById(R.id.txtmobilename);
                } else {
                    // Standard text or number layout
                    fieldLayoutView = inflater.inflate(R.layout.input_layout, null);
                    editText = (EditText) fieldLayoutView.findViewById(R.id.text_input);
                }

                // Set placeholder/hint
                editText.setHint(currentField.get("field_placeholder").toString());
                // Set field name as a tag for easy identification
                editText.setTag(fieldName);

                if (fieldType.equals("number")) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else if (fieldType.equals("date")) {
                    // Open a Date Picker dialog when a date input is clicked
                    editText.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            SubmitActivity.this.showDatePicker(editText);
                        }
                    });
                }

                // Add the completed input view to the main layout
                this.fieldsLayout.addView(fieldLayoutView);

            }
            // --- Handle Select/Dropdown Inputs ---
            else if (currentField.get("field_type").equals("select")) {
                View selectLayoutView = inflater.inflate(R.layout.select_layou, null);
                Spinner selectSpinner = (Spinner) selectLayoutView.findViewById(R.id.sinput_select);
                selectSpinner.setTag(fieldName);
                this.fieldsLayout.addView(selectLayoutView);

                // A comma in field_data marks inline options, one "id,value" pair per line;
                // otherwise the options are loaded from the server by the field's id. Example:
                // "1,A\n2,B" yields the rows id 1/value A and id 2/value B.
                if (currentField.get("field_data").toString().contains(",")) {
                    // 3a. Pre-defined data (hardcoded options like "ID, Value")
                    ArrayList<LinkedHashMap<String, Object>> dataRows = new ArrayList<>();
                    // Split options by newline (\n)
                    for (String rowData : currentField.get("field_data").toString().split("\n")) {
                        LinkedHashMap<String, Object> dataMap = new LinkedHashMap<>();
                        // Only the first two parts are kept, so "1,A,x" keeps id "1" and value
                        // "A".
                        String[] parts = rowData.split(","); // Split by comma

                        dataMap.put("id", parts[0]); // First part is ID
                        dataMap.put("value", parts[1]); // Second part is Value
                        dataRows.add(dataMap);
                    }
                    // Inline rows carry only the keys id and value. The labels come from the keys
                    // listed in field_columns, so those must name these keys for the text to show.
                    populateSpinner(dataRows, fieldName);
                } else {
                    // 3b. Data loaded from server (dynamic options loaded via API)
                    this.selectFieldNames.add(fieldName);
                    // Start loading options for this select field from the API
                    loadOptions(currentField.get("id").toString(), fieldName, "0", "", "");
                }

                // --- Handle Currency Select (special case for balance update) ---
                if (fieldName.equals("curid")) {
                    selectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> spinnerObj, View view, int position, long id) {
                            // Position 0 is the placeholder and is ignored. Example: position 2
                            // reads option row 1, stores its id as currencyId and reloads the
                            // balance for it.
                            if (position > 0) {
                                // Get selected currency ID (index is position - 1 due to prompt item)
                                String selectedCurrencyId = SubmitActivity.this.optionsByField.get("curid").get(position - 1).get("id").toString();
                                SubmitActivity.this.currencyId = selectedCurrencyId;
                                SubmitActivity.this.loadBalance(selectedCurrencyId); // Update displayed balance
                            }
                        }

                        public void onNothingSelected(AdapterView<?> spinnerObj) {
                        }
                    });
                }


                // events holds the dependent field's id, its field name and a filter key,
                // separated by commas. Only strings longer than three characters are used.
                String eventData = currentField.get("events").toString();
                if (!eventData.equals("") && eventData.length() > 3) {

                    final String[] eventSplit = eventData.split(",");

                    // A spinner holds a single item-selected listener, so for a curid field that
                    // also has events, this replaces the currency listener set above.
                    selectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> spinnerObj, View view, int position, long id) {


                            if (position > 0) {

                                // Adjust position for 0-based index after the prompt item
                                int selectedIndex = position - 1;
                                // Picking a parent reloads the child's options with the parent's
                                // id. The reply is tagged with eventSplit[1] and refills that
                                // spinner through populateSpinner. Example: position 3 sends the
                                // id of option row 2.
                                ArrayList<LinkedHashMap<String, Object>> options = SubmitActivity.this.optionsByField.get(fieldName);
                                if (options != null && options.size() > 0) {
                                    // Get the ID of the currently selected parent item dynamically
                                    String parentId = options.get(selectedIndex).get("id").toString();

                                    // Load options for the dependent field
                                    SubmitActivity.this.loadOptions(eventSplit[0], eventSplit[1], parentId, eventSplit[2], currentField.get("id").toString());
                                }
                            }

                        }

                        public void onNothingSelected(AdapterView<?> spinnerObj) {
                        }
                    });
                }


                // --- Handle Wi-Fi Network Specific Logic ---
                if (fieldName.equals("wifinetwork")) {
                    // --- رؤية شبكات الواي فاي المتاحة ---
                    this.wifiLayout.setVisibility(View.VISIBLE);

                }
            }
            // --- Handle Image Selection input ---
            else if (fieldType.equals("images")) {
                // The image section has no tag. onActivityResult later finds its grid by id inside
                // fieldsLayout.
                this.fieldsLayout.addView(inflater.inflate(R.layout.image_select_layout, null));
            }
        }
    }


    /**
     * Populate spinner with data from database or API
     * Builds ArrayAdapter from ArrayList and sets it to the spinner
     *
     * @param spinnerData ArrayList of LinkedHashMap containing spinner item data
     * @param fieldName Name of the field to find the corresponding spinner
     */
    public void populateSpinner(ArrayList<LinkedHashMap<String, Object>> spinnerData, String fieldName) {
        ArrayList<String> displayValues = new ArrayList<>();

        // A null list becomes an empty one, so the spinner still gets its placeholder.
        // optionsByField then holds an empty list, which postForm reports as invalid data for this
        // field.
        if (spinnerData == null) {
            spinnerData = new ArrayList<>();
        }

        this.optionsByField.put(fieldName, spinnerData);

        // Only fresh, non-empty server rows are cached, in a table named after the field. This is
        // the same table that refreshForm clears.
        if (spinnerData.size() > 0 && this.callbackArgs != null && this.callbackArgs[0].equals("0")) {
            localDb.saveRows(fieldName, spinnerData);
            localDb.close();
        }

        // 2. Build Display List (concatenated column values for the Spinner adapter)
        // Add the prompt/placeholder item first
        displayValues.add(this.fieldsByName.get(fieldName).get("field_placeholder").toString());

        // Example: field_columns "id,name,code" skips "id", so a row with name A and code 12 is
        // labelled " - A - 12". Every label starts with " - ", and a listed column missing from
        // the row prints as "null".
        String[] columnsToDisplay = this.fieldsByName.get(fieldName).get("field_columns").toString().split(",");

        for (int index = 0; index < spinnerData.size(); index++) {

            String displayString = "";
            int columnIndex = 0;
            for (String columnName : columnsToDisplay) {
                ++columnIndex;
                // Skip the first column (assuming it's an ID) and concatenate other columns
                if (columnIndex != 1)
                    displayString += " - " + spinnerData.get(index).get(columnName);

            }
            displayValues.add(displayString);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_expandable_list_item_1,
                displayValues);

        // 3. Set Adapter based on the field name
        // Find the Spinner view within the main layout using its tag
        Spinner selectSpinner = (Spinner) this.fieldsLayout.findViewWithTag(fieldName);
        selectSpinner.setAdapter(adapter);
    }

    /**
     * Creates the maps, the preferences store and a per-client database whose name is built from
     * AppUtils.dbPrefix and client_id. It must run before any load, because replies use these
     * members.
     */
    public void initViews() {

        this.preferences = new SessionStore(this);
        this.selectFieldNames = new ArrayList<>();
        this.localDb = new LocalDatabase(this, AppUtils.dbPrefix + "db" + this.preferences.getString("client_id"));
        this.optionsByField = new LinkedHashMap<>();
        this.fieldsLayout = (LinearLayout) findViewById(R.id.linfields);
        this.fieldsByName = new LinkedHashMap<>();
        this.imagePaths = new ArrayList<>();
        this.balanceView = (TextView) findViewById(R.id.txtbalance);
        this.wifiLayout = (LinearLayout) findViewById(R.id.linwifi);
    }

    /**
     * Asks the server for the sending commission on the amount in the current currency, always
     * with isserver "1". The reply, tagged "checkpercent", opens the confirm dialog in onResponse.
     */
    public void checkPercent(String amount) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("curid", this.currencyId);
        params.put("amount", amount);
        params.put("isserver", "1");
        String[] urls = AppUtils.buildRequest("getpercenttosendmanually", "POST");
        ApiTask apiTask = new ApiTask(this, params, null, null, "checkpercent");
        apiTask.listener = this;
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Turns nearby network names into a SQL WHERE filter, queries the cached wifinetwork table
     * with it and passes the rows to onResponse as if they came from the server. Example: words
     * "Home" and "Net" give " where name like '%Home%' or name like '%Net%'".
     */
    public void searchWifiNetworks() {
        //دالة الحصول على شبكات في الجوار

        String[] cordset = {"(", ")", "-", "@", "#", "$", "&", "!"};
        List<ScanResult> results = AppUtils.getWifiScanResults(SubmitActivity.this);
        // With no scan results, nothing is queried.
        if (results == null) return;

        StringBuilder wiznsArray = new StringBuilder();
        int rows = 0;
        String[] approxArray = {"نت", "يمن", "شبكة", ""};

        for (ScanResult result : results) {
            if (result.SSID.trim().isEmpty()) continue;

            String wiznName = result.SSID.trim();
            // Each name goes through AppUtils.replaceAll with a space and the cordset symbols
            // before it is split into words on spaces.
            String s = AppUtils.replaceAll(wiznName, " ", cordset);
            List<String> subWords = Arrays.asList(s.split(" "));

            for (String wn : subWords) {
                wn = wn.trim();
                wn = AppUtils.replaceAll(wn, "", cordset);
                // An empty word would give like '%%', which matches every name, so empty words are
                // dropped along with the words in approxArray.
                if (wn.isEmpty() || Arrays.asList(approxArray).contains(wn)) continue;
                // Quotes are doubled so a network name cannot break out of the SQL literal
                if (rows == 0) {
                    wiznsArray.append(" where name like '%").append(wn.replace("'", "''")).append("%'");
                } else {
                    wiznsArray.append(" or name like '%").append(wn.replace("'", "''")).append("%'");
                }
                rows++;
            }
        }

        String whereValues = wiznsArray.toString();

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("wifinetworksquery", whereValues);
        // The query runs only when the table exists locally, and the "1" argument keeps the rows
        // from being saved back.
        if (localDb.hasTable("wifinetwork")) {
            onResponse(localDb.queryJson("wifinetwork", params), "wifinetwork", "1");
        }
    }


    /**
     * Fetches the balance for one currency. The reply, tagged "getbalance", sets the balance label
     * and caches the rows when the extra argument is "0". onCreate calls this with "0" before any
     * currency is picked.
     */
    public void loadBalance(String curId) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("curid", curId);
        params.put("isserver", this.serverMode);
        this.serverMode = "0";
        String[] urls = AppUtils.buildRequest("getbalancebycurid", "POST");
        ApiTask apiTask = new ApiTask(this, params, null, null, "getbalance");
        apiTask.listener = this;
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Without camera permission it explains why, requests it and returns, so the capture starts
     * only on a later tap once permission is held. With permission it first creates a MediaStore
     * entry, so the camera writes the full image to photoUri, which onActivityResult reads under
     * request code 2.
     */
    public void camera(View view) {
        List<String> requiredPermissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.CAMERA);
            AppUtils.showMessage(this, "اذونات", "هذه الميزة تتطلب اذن لاستخدام الكامير٫ لذالك يجب منح التطبيق صلاحية استخدام الكاميرا لالتقاط صور البطاقة الشخصية للزبون");
        }

        if (!requiredPermissions.isEmpty()) {
            String[] permissions = new String[requiredPermissions.size()];
            ActivityCompat.requestPermissions(SubmitActivity.this, requiredPermissions.toArray(permissions), 1);
            return;
        } else {


            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "صورة جديدة");
            values.put(MediaStore.Images.Media.DESCRIPTION, "من الكاميرا");

            this.photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            Intent cintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cintent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            startActivityForResult(cintent, 2);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and captures are ignored. Each image branch rebuilds the grid adapter
        // from the whole imagePaths list and resizes the grid with AppUtils.adjustGridHeight using
        // 3.
        if (resultCode == RESULT_OK) {
            if (requestCode == this.galleryRequestCode) {
                String path;
                Cursor cursor;
                // Get the Uri of the selected file
                Uri uri = data.getData();
                // Get the cursor
                String[] projection = {MediaStore.Images.Media.DATA};
                // The gallery Uri is resolved to a file path through the DATA column. A null
                // cursor, no rows or a missing column ends without adding an image.
                cursor = getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.getCount() >= 1) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(projection[0]);
                    if (columnIndex < 0) {
                        cursor.close();
                        return;
                    }
                    path = cursor.getString(columnIndex);
                    cursor.close();
                    String base64 = AppUtils.processImage(path);

                    this.imagePaths.add(base64);
                    GridView dynamicListView = (GridView) this.fieldsLayout.findViewById(R.id.imageslayout);
                    ImageGridAdapter imgAdapter = new ImageGridAdapter(this, this.imagePaths);
                    dynamicListView.setAdapter(imgAdapter);
                    AppUtils.adjustGridHeight(dynamicListView, 3);
                } else if (cursor != null) cursor.close();
            }


            if (requestCode == 2) {
                String path = "";
                try {
                    // The loaded bitmap is not used. Any error here or in the path lookup is
                    // swallowed, leaving path empty, so no image is added.
                    MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
                    path = AppUtils.getPathFromUri(photoUri, this);
                } catch (Throwable th) {
                }
                if (path == null || path.isEmpty()) return;
                String base64 = AppUtils.processImage(path);

                this.imagePaths.add(base64);
                ImageGridAdapter imgAdapter = new ImageGridAdapter(this, this.imagePaths);
                GridView dynamicListView = (GridView) this.fieldsLayout.findViewById(R.id.imageslayout);
                dynamicListView.setAdapter(imgAdapter);
                AppUtils.adjustGridHeight(dynamicListView, 3);


            }
            // The picked number is stripped of "-", brackets, spaces and the two listed prefixes
            // before it fills the mobile field. Example: "(07) 1-2" becomes "0712".
            if (requestCode == contactRequestCode) {
                Cursor cursor = managedQuery(data.getData(), null, null, null, null);
                cursor.moveToFirst();

                int phoneIdx = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String number = cursor.getString(phoneIdx).replace("-", "").replace(")", "").replace("(", "").replace("+967", "").replace("00967", "").replace(" ", "");
                if (mobileInput != null) mobileInput.setText(number);

                if (mobileNameView != null) {
                    // The name label is filled with whatever AppUtils.getContactName returns for
                    // the cleaned number.
                    String mobileName = AppUtils.getContactName(number, this);
                    mobileNameView.setText(mobileName);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_submit);

        // Without a logged-in session the method returns before initViews, so the maps and localDb
        // stay unset and nothing is loaded.
        if (!new SessionStore(this).isLoggedIn()) {
            return;
        }

        this.initViews();

        // Requires an extras bundle with "fields", "title", "id" and "snetwork". The field request
        // starts before title is read.
        this.requiredFields = this.getIntent().getExtras().getString("fields");
        this.loadFields(this.requiredFields);
        this.title = this.getIntent().getExtras().getString("title");
        this.serviceId = this.getIntent().getExtras().getString("id");
        this.serviceNetwork = this.getIntent().getExtras().getString("snetwork");

        AppUtils.setPageTitle(this, title, "submit");
        // The first balance request uses currency "0" and the default flag.
        this.loadBalance("0");
    }

    /**
     * Walks every field in fieldsByName, checks it and collects the params keyed by field name.
     * The first failure shows field_msg or a fixed message, focuses the view and returns without
     * sending. A non-null view is the submit button, saved so replies can re-enable it; a null
     * view marks the resend after the commission prompt.
     */
    public void postForm(View view) {
        if (view != null) {
            this.submitButton = (Button) view;
        }
        String amount = "0";
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        File[] files = null;

        for (Map.Entry<String, LinkedHashMap<String, Object>> entry : this.fieldsByName.entrySet()) {
            String fieldName = entry.getKey();
            LinkedHashMap<String, Object> currentField = entry.getValue();

            if (!currentField.get("field_type").toString().equals("text")
                    && !currentField.get("field_type").toString().equals("number")
                    && !currentField.get("field_type").toString().equals("date")) {
                ArrayList<LinkedHashMap<String, Object>> selectedObj;
                Spinner sinput_select;
                int selectedIndex;
                if (currentField.get("field_type").equals("select")) {
                    sinput_select = (Spinner) this.fieldsLayout.findViewWithTag(fieldName);
                    String selectedStr = String.valueOf(sinput_select.getSelectedItem());
                    selectedIndex = sinput_select.getSelectedItemPosition();
                    // A select passes when it is optional or when a real option is picked.
                    // Example: position 3 in a required field sends the id of option row 2, while
                    // an optional field left on the placeholder gives index -1 and sends an empty
                    // value.
                    if (!currentField.get("field_required").equals("1") || (!selectedStr.equals(currentField.get("field_placeholder")) && selectedIndex > 0)) {
                        selectedIndex--;
                        selectedObj = this.optionsByField.get(fieldName);
                        if (selectedObj != null && selectedObj.size() > 0) {
                            params.put(fieldName, selectedIndex < 0 ? "" : selectedObj.get(selectedIndex).get("id").toString());
                        } else {
                            AppUtils.showMessage(this, this.title, "البيانات المطلوبة غير صحيحة");
                            sinput_select.requestFocus();
                            return;
                        }
                    } else {
                        AppUtils.showMessage(this,
                                this.title, currentField.get("field_msg").toString());
                        sinput_select.requestFocus();
                        return;
                    }
                } else if (currentField.get("field_type").equals("images")) {

                    // Images are checked only for a required field, and in either case the
                    // collected images are attached as files.
                    if (!currentField.get("field_required").equals("1") || this.imagePaths.size() > 0) {
                        files = AppUtils.toFiles(this.imagePaths);
                    } else {
                        AppUtils.showMessage(this,
                                this.title, "يجب تحميل صور البطاقة الشخصية");
                        return;
                    }
                }
            } else {

                // Text, number and date values are sent as typed. The field named amount with
                // column item_amount also supplies the amount for the commission check.
                EditText editText = (EditText) this.fieldsLayout.findViewWithTag(fieldName);
                String input_value = editText.getText().toString();

                if (currentField.get("field_required").equals("1") && (input_value.equals("") || input_value.isEmpty())) {
                    AppUtils.showMessage(this, this.title, currentField.get("field_msg").toString());
                    editText.requestFocus();
                    return;
                }
                params.put(fieldName, input_value);
                if (currentField.get("field_column").equals("item_amount") && currentField.get("field_name").equals("amount")) {
                    amount = input_value;
                }
            }
        }

        // For service network "55", a button press asks for the commission first. The
        // postForm(null) call from that dialog goes straight to submission.
        if (this.serviceNetwork.equals("55") && view != null) {

            checkPercent(amount);

        } else {
            // Nothing is sent when no field produced a value. Otherwise the service id is added,
            // the button stays disabled until the "submit" reply, and images go as files.
            if (params.size() > 0) {
                params.put("srvcid", this.serviceId);
                if (view != null) {
                    view.setEnabled(false);
                }
                String[] urls = AppUtils.buildRequest("submit", "POST");
                ApiTask apiTask = new ApiTask(this, params, files, null, "submit");
                apiTask.listener = this;
                apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
            }
        }

    }

    /**
     * Opens the phone-number picker, whose result onActivityResult handles under
     * contactRequestCode.
     */
    public void selectContactNumber(View view) {
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), contactRequestCode);

    }

    /**
     * Lists every cached network by querying without a filter map, and only when the table exists.
     */
    public void showAllWifiNetwork(View view) {
        if(localDb.hasTable("wifinetwork")) {
            onResponse(localDb.queryJson("wifinetwork", null), "wifinetwork", "1");
        }
    }

    public void showAvailableWifiNetwork(View view) {
        searchWifiNetworks();
    }

    /**
     * Works like camera but for the storage permission and the gallery pick. The chosen image
     * returns under galleryRequestCode.
     */
    public void studio(View view) {
        List<String> requiredPermissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            AppUtils.showMessage(this,
                    "اذونات", "هذه الميزات تتطلب اذن لاستخدام ذاكرة الهاتف للقراءة والكتابة٫ يتم استخدام ذاكرة الهاتف لقراء صور البطايق الشخصية للزبون التي تختارها للتحميل، وكذالك يتم تخزين صور البطايق الشخصية المعالجة للزبون التي تختارها من الذاكرة");
        }

        if (!requiredPermissions.isEmpty()) {
            String[] permissions = new String[requiredPermissions.size()];
            ActivityCompat.requestPermissions(SubmitActivity.this, requiredPermissions.toArray(permissions), 1);
            return;
        } else {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, galleryRequestCode);
        }


    }


}
