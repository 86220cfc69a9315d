/*
 * Drives a user sign-up screen that picks a city and an optional place from server-supplied lists
 * and posts a registration form. onCreate binds the views and asks the server for cities, and
 * every reply comes back through onResponse, which branches on the request tag. A non-empty city
 * list fills the city spinner. Choosing a city empties the place spinner and requests that city's
 * places. register checks the fields, turns the spinner positions into ids through the cities and
 * places lists, and posts everything. A successful registration empties every text field under
 * linfields.
 */
package brilerex.net.serafa;

import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.ResponseListener;

import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity implements ResponseListener {

    /**
     * Bound once in initViews, so they are null until onCreate has called setContentView and
     * initViews.
     */
    private EditText fullName,tradeName,mobile,mainLine,fax,birthDate,regNumber,issuePlace,username,password;
    private Spinner citySpinner,placeSpinner;
    /**
     * Rows behind citySpinner: row i shows at spinner position i+1 because position 0 is the
     * prompt entry. It stays null until a non-empty city reply arrives, and register and the
     * selection listener index into it with position-1.
     */
    private ArrayList<LinkedHashMap<String, Object>> cities;
    /**
     * Rows behind placeSpinner, with the same off-by-one mapping as cities. populatePlaces also
     * replaces it with an empty list whenever a new city is chosen.
     */
    private ArrayList<LinkedHashMap<String, Object>> places;

    private void initViews(){

        fullName = (EditText)findViewById(R.id.fullname);
        tradeName = (EditText)findViewById(R.id.tradename);
        mobile = (EditText)findViewById(R.id.mobile);
        mainLine = (EditText)findViewById(R.id.mline);
        fax = (EditText)findViewById(R.id.fax);
        birthDate = (EditText)findViewById(R.id.bd);
        regNumber = (EditText)findViewById(R.id.regn);
        issuePlace = (EditText)findViewById(R.id.pregn);
        username = (EditText)findViewById(R.id.username);
        password = (EditText)findViewById(R.id.password);
        citySpinner = (Spinner)findViewById(R.id.cityid);
        placeSpinner = (Spinner)findViewById(R.id.pid);

        // Position 0 is the prompt entry, so choosing it changes nothing and the place spinner
        // keeps its current rows.
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                if(position > 0){

                    // LOAD PLACES
                    String cityId = cities.get(position-1).get("id").toString();
                    // The place spinner is reset to just its prompt before the request goes out.
                    // Until the new reply arrives, register cannot send a place id from the
                    // previously chosen city. Example: the city at spinner position 2 maps to
                    // cities.get(1), and the places for that row's id are loaded.
                    populatePlaces(new ArrayList<LinkedHashMap<String, Object>>());
                    loadPlaces(cityId);

                    // DISPLAY PLACE SPINNER
                    placeSpinner.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Walks the view tree depth-first and sets every EditText it finds to empty text. Groups with
     * no children are not descended into.
     */
    private void clearFields(ViewGroup viewGroup){
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof EditText) {
                EditText editText = (EditText)view;
                editText.setText("");
            }
            if (view instanceof ViewGroup && (((ViewGroup) view).getChildCount() > 0)) {
                ViewGroup childGroup = (ViewGroup)view;
                clearFields(childGroup);
            }

        }
    }

    /**
     * A null or empty list leaves the previous cities and adapter in place and only shows a toast.
     * Each row needs a city_name; a missing one throws a NullPointerException, which onResponse's
     * catch turns into its generic error toast.
     */
    private void populateCities(ArrayList<LinkedHashMap<String, Object>> cities){

        if(cities != null && cities.size()>0){
            this.cities = cities;
            ArrayList<String> prepared = new ArrayList<String>();

            // The prompt entry occupies position 0, and every index mapping in this class
            // subtracts one because of it.
            prepared.add("اختر المدينة");
            for(int i = 0;i<cities.size();i++)
                prepared.add(cities.get(i).get("city_name").toString());
            ArrayAdapter<String> adp = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item,
                    prepared);
            citySpinner.setAdapter(adp);
        }else{
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Sends an empty POST body; the reply is matched in onResponse by the tag getcities.
     */
    private void loadCities(){
        LinkedHashMap<String,String> postedData = new LinkedHashMap<>();
        String[] urls = AppUtils.buildRequest("getcities", "POST");

        // The tag string given here is the same one the getcities branch of onResponse compares
        // against.
        ApiTask at = new ApiTask(this,postedData,null,null,"getcities");
        at.listener = this;
        // THREAD_POOL_EXECUTOR lets this request run alongside others instead of queueing behind
        // them on AsyncTask's default serial executor.
        at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }
    /**
     * Unlike populateCities, this accepts an empty list, which is how the spinner is reset to only
     * its prompt. Only null shows the toast. Each row needs a place_name.
     */
    private void populatePlaces(ArrayList<LinkedHashMap<String, Object>> places){

        if(places != null){
            this.places = places;
            ArrayList<String> prepared = new ArrayList<String>();

            prepared.add("اختر المنطقة");
            for(int i = 0;i<places.size();i++)
                prepared.add(places.get(i).get("place_name").toString());
            ArrayAdapter<String> adp = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item,
                    prepared);
            placeSpinner.setAdapter(adp);
        }else{
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Posts the chosen city's id under cityid; the reply returns through the getplaces branch of
     * onResponse.
     */
    public void loadPlaces(String cityId){

        LinkedHashMap<String,String> postedData = new LinkedHashMap<>();
        postedData.put("cityid",cityId);
        String[] urls = AppUtils.buildRequest("getplaces", "POST");

        ApiTask at = new ApiTask(this,postedData,null,null,"getplaces");
        at.listener = this;
        at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * getString throws if resultCode or resultDesc is missing, and any such error lands in the
     * catch below. resultCode "0" means success. A failed cities or places request shows
     * resultDesc as a toast. A register reply always gets a dialog, on success or failure.
     */
    @Override
    public void onResponse(String serverResponse, String requestTag, String... options) {
        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            String resultCode = jsonObject.getString("resultCode");
            String resultDesc = jsonObject.getString("resultDesc");
            if(resultCode.equals("0")){
                if(requestTag.equals("getcities")){
                    // CITIES
                    ArrayList<LinkedHashMap<String,Object>> data = AppUtils.jsonToList(jsonObject);
                    populateCities(data);
                }else if(requestTag.equals("getplaces")){
                    // PLACES
                    ArrayList<LinkedHashMap<String,Object>> data = AppUtils.jsonToList(jsonObject);
                    populatePlaces(data);
                }else if(requestTag.equals("register")){
                    // REGISTER
                    clearFields((ViewGroup)findViewById(R.id.linfields));
                }
            }else{
                if(!requestTag.equals("register"))
                    Toast.makeText(this,""+resultDesc,Toast.LENGTH_SHORT).show();
            }
            // This runs after either branch, so the register result is shown exactly once as a
            // dialog, and a failure never produces a toast as well.
            if(requestTag.equals("register"))
                AppUtils.showMessage(this,"التسجيل",resultDesc);
        }catch (Exception ex){
            // Catches JSON parse errors and missing-key or null-row errors raised by the populate
            // methods.
            Toast.makeText(this,"خطاء اثناء معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    /**
     * setContentView must come before initViews so the lookups by id find the views. initViews
     * must come before loadCities because the reply fills citySpinner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        AppUtils.setPageTitle(this,"تسجيل");
        initViews();

        // LOADING CITIES
        loadCities();
    }

    /**
     * The checks run in a fixed order and stop at the first failure with a dialog. Fax is the only
     * text field allowed to be empty. A city is required (position ≥ 1), while a place is
     * optional.
     */
    public void register(View view){
        String fullNameStr = fullName.getText().toString();
        String tradeNameStr = tradeName.getText().toString();
        String mobileStr = mobile.getText().toString();
        String mainLineStr = mainLine.getText().toString();
        String faxStr = fax.getText().toString();
        String birthDateStr = birthDate.getText().toString();
        String regNumberStr = regNumber.getText().toString();
        String issuePlaceStr = issuePlace.getText().toString();
        String usernameStr = username.getText().toString();
        String passwordStr = password.getText().toString();

        // VALIDATION

        // FULL NAME VALIDATION
        if(fullNameStr.equals("")){
            AppUtils.showMessage(this,"تسجيل","من فضلك اكتب الاسم الرباعي "); return;
        }

        // TRADE NAME VALIDATION
        if(tradeNameStr.equals("")){
            AppUtils.showMessage(this,"تسجيل","من فضلك اكتب الاسم التجاري "); return;
        }

        // MOBILE VALIDATION
        if(mobileStr.equals("")){
            AppUtils.showMessage(this,"تسجيل","من فضلك اكتب رقم الموبايل"); return;
        }
        // LANDLINE VALIDATION
        if(mainLineStr.equals("")){
            AppUtils.showMessage(this,"تسجيل","من فضلك اكتب رقم الهاتف الثابت"); return;
        }

        // BIRTH DATE
        if(birthDateStr.equals("")){
            AppUtils.showMessage(this,"تسجيل","من فضلك اختر تاريخ الميلاد"); return;
        }

        // ID CARD NUMBER VALIDATION
        if(regNumberStr.equals("")){
            AppUtils.showMessage(this,"تسجيل","من فضلك اكتب رقم البطاقة"); return;
        }

        // ISSUE PLACE VALIDATION
        if(issuePlaceStr.equals("")){
            AppUtils.showMessage(this,"تسجيل","من فضلك اكتب محل الاصدار"); return;
        }

        // USERNAME VALIDATION
        if(usernameStr.equals("")){
            AppUtils.showMessage(this,"تسجيل","من فضلك اكتب اسم الدخول"); return;
        }

        // PASSWORD VALIDATION
        if(passwordStr.equals("")){
            AppUtils.showMessage(this,"تسجيل","من فضلك اكتب كلمة السر"); return;
        }

        // CITY VALIDATION
        if((citySpinner.getSelectedItemPosition()) <= 0){
            AppUtils.showMessage(this,"تسجيل","من فضلك اختر المدينة"); return;
        }


        // "0" is what is sent when the place spinner is on its prompt, has only the prompt, or was
        // never filled.
        String placeIdStr = "0";
        // PLACE IS OPTIONAL
        if((placeSpinner.getSelectedItemPosition()) > 0){
            // Example: place spinner position 3 reads places.get(2).
            placeIdStr = places.get(placeSpinner.getSelectedItemPosition()-1).get("id").toString();
        }

        LinkedHashMap<String,String> postedData = new LinkedHashMap<>();
        // The city check above guarantees position ≥ 1, so the index is at least 0 and cities has
        // been filled.
        String cityIdStr = cities.get(citySpinner.getSelectedItemPosition()-1).get("id").toString();
        postedData.put("fname",fullNameStr);
        postedData.put("tn",tradeNameStr);
        postedData.put("mbl",mobileStr);
        postedData.put("ln",mainLineStr);
        postedData.put("fn",faxStr);
        postedData.put("cid",cityIdStr);
        postedData.put("pid",placeIdStr);
        postedData.put("bd",birthDateStr);
        postedData.put("rn",regNumberStr);
        postedData.put("rp",issuePlaceStr);
        postedData.put("username",usernameStr);
        postedData.put("password",passwordStr);

        // The reply arrives under the register tag. The fields are cleared only when resultCode is
        // "0".
        String[] urls = AppUtils.buildRequest("register", "POST");

        ApiTask at = new ApiTask(this,postedData,null,null,"register");
        at.listener = this;
        at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Opens a date picker preset to today's date and writes the chosen date as year-month-day,
     * with month and day padded to two digits.
     */
    public void selectDate(View view){
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                // DatePicker months are 0-based, so one is added. Example: 5 March 2001 arrives as
                // m=2, d=5 and becomes "2001-03-05".
                String month = "" + (m+1);
                if(m + 1 < 10) month = "0" + (m+1);

                String day = "" + (d);
                if(d < 10) day = "0" + (d);

                birthDate.setText(y + "-" + month + "-" + day);
            }
        }, year,month,day);
        datePickerDialog.show();
    }
}
