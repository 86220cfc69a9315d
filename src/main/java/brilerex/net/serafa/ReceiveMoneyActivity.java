/*
 * Runs the screen for handing over a money transfer: the user types a transfer number, looks it up
 * on the server, attaches identity images, and submits the receiver's registration fields.
 * findTrnum checks the number and calls fetchMoneyInfo, which sends a "getmoneyinfobytrnum"
 * request. A successful reply fills detail rows through showMoneyInfo and adds a submit button
 * below the image grid. camera and studio add processed image paths to the shared files list
 * through onActivityResult. submitMoney sends the fields and images as "receivemoney", and both
 * replies come back through the single onResponse callback.
 */
package brilerex.net.serafa;

import brilerex.net.serafa.adapters.ImageGridAdapter;
import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.ResponseListener;
import brilerex.net.serafa.support.SessionStore;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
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

/**
 * Implements ResponseListener so each ApiTask started here reports back to onResponse, which tells
 * the two request kinds apart by the type string given to the task.
 */
public class ReceiveMoneyActivity  extends AppCompatActivity implements ResponseListener {
	/**
	 * Request code for the gallery pick, which onActivityResult compares against; the camera uses
	 * the literal 2, and permission requests use 1 through a separate callback channel.
	 */
	private int galleryRequestCode = 1;
	/**
	 * trnum is the lookup field, disabled while a lookup is pending; the reg fields are sent
	 * unchanged as form parameters on submit.
	 */
	private EditText trnum,regnum,regtype,regissue,regdate,regaddress,regby;
	private LinearLayout lindetail;
	private LinearLayout linimages;
    /**
     * Paths of the processed images in the order they were added; cleared on each new lookup,
     * shown by the grid adapter and turned into files on submit.
     */
    private ArrayList<String> files;
    private GridView images;
	/**
	 * MediaStore entry created just before the camera starts; the capture is written into it and
	 * read back when request code 2 returns.
	 */
	private Uri imageuri;
	/**
	 * Created anew by each addSubmitButton call, so it stays null until a first successful lookup;
	 * onResponse checks for that.
	 */
	private Button btnsubmit;
	private TextView txtwait;
	private SessionStore prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receive_money);

		// Without a stored session this returns after setting the layout and before initViews, so
		// the view fields are left unassigned.
		if (!new SessionStore(this).isLoggedIn()){return;}

		AppUtils.setPageTitle(this, "تسليم الحوالات");
        initViews();
	}

	/**
	 * Binds every view field and creates the files list; the click handlers and callbacks below
	 * all rely on these being set.
	 */
	private void initViews(){
        prefs = new SessionStore(this);
        files = new ArrayList<String>();
        linimages = findViewById(R.id.linimages);
        images = findViewById(R.id.imageslayout);

        txtwait = findViewById(R.id.txtwait);

        trnum = findViewById(R.id.trnum);

        lindetail = findViewById(R.id.lindetail);
        regnum = findViewById(R.id.regnum);
        regtype = findViewById(R.id.regtype);
        regissue = findViewById(R.id.regissue);
        regdate = findViewById(R.id.regdate);
        regaddress = findViewById(R.id.regaddress);
        regby = findViewById(R.id.regby);

	}

    /**
     * Builds the submit button in code and appends it to linimages, so it is shown and hidden
     * together with the image section; lookups call removeView(btnsubmit) before a new one is
     * added.
     */
    private void addSubmitButton(){
        btnsubmit = new Button(this);
        btnsubmit.setText("تسليم");
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        btnsubmit.setLayoutParams(params);
        btnsubmit.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        btnsubmit.setTextColor(getResources().getColor(R.color.white));
        linimages.addView(btnsubmit);

        btnsubmit.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitMoney();
                    }
                }
        );
    }

	/**
	 * Appends one bordered TextView per call, so rows build up in lindetail until a new lookup
	 * calls removeAllViews.
	 */
	private void addDetailRow(String text)
    {   TextView txr = new TextView(this);
        txr.setText(text);
        txr.setBackgroundResource(R.drawable.txtlines);
        txr.setPadding(10,25,10,25);
        lindetail.addView(txr);
    }


	/**
	 * Disabling the button first blocks a second submit while the upload runs; onResponse enables
	 * it again whether the reply succeeds or fails.
	 */
	private void submitMoney(){
	    final LinkedHashMap<String,String> params;
	    btnsubmit.setEnabled(false);

		// The insertion-ordered map sends the fields in the order they are put here.
		params = new  LinkedHashMap<>();
		params.put("trnum",trnum.getText().toString());
		params.put("regnum",regnum.getText().toString());
		params.put("regtype",regtype.getText().toString());
		params.put("regissue",regissue.getText().toString());
		params.put("regdate",regdate.getText().toString());
		params.put("regaddress",regaddress.getText().toString());
		params.put("regby",regby.getText().toString());

        // The returned URL array is later passed as the varargs argument to the task's execution.
        final String[] urls = AppUtils.buildRequest("receivemoney", "POST");
        // The image list is turned into files here, outside the callable, so the task sends
        // whatever files holds at the time of the click.
        final File[] imageFiles = AppUtils.toFiles(files);
        // Hands the task start to withSession as a Callable, so the upload is started from inside
        // that helper rather than directly here.
        AppUtils.withSession(this, params, new Callable<Void>() {
            public Void call() {
                ApiTask task = new ApiTask(ReceiveMoneyActivity.this, params, imageFiles, null, "receivemoney");
                task.listener = ReceiveMoneyActivity.this;
                // The thread-pool executor lets this request run alongside other AsyncTasks
                // instead of waiting on the default serial queue.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
                return null;
            }
        });
	}


	/**
	 * Resets everything a previous lookup left behind: hides the image section, clears rows,
	 * removes the old button, empties files and gives the grid an empty adapter so old thumbnails
	 * disappear.
	 */
	public void fetchMoneyInfo(String trnnum) {
        linimages.setVisibility(View.GONE);
        lindetail.removeAllViews();
        linimages.removeView(btnsubmit);
        // Locked until onResponse re-enables it, so the number cannot be edited while its lookup
        // is pending.
        trnum.setEnabled(false);
        files.clear();
        images.setAdapter(new ImageGridAdapter(this, files));
        txtwait.setText("انتظر جاري البحث...");
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("trnum", trnnum);
        String[] urls = AppUtils.buildRequest("getmoneyinfobytrnum", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "getmoneyinfobytrnum");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Shows a dialog built from a custom layout in which only the close and print buttons stay
     * visible; the trnum parameter hides the field of the same name inside this method.
     */
    public void showNotePopup(String note,final String trnum) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_popup_note, null);
        TextView txt = dialogView.findViewById(R.id.txtnotepopup);
        txt.setText(note);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setView(dialogView);
        dialogBuilder.create();


        // show() returns the displayed dialog, which the close handler needs in order to dismiss
        // it.
        final AlertDialog dlg = dialogBuilder.show();


        Button btnclose = dialogView.findViewById(R.id.btnclose);
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });

        Button btncopy = dialogView.findViewById(R.id.btncopy);
        btncopy.setVisibility(View.GONE);

        Button btnsend = dialogView.findViewById(R.id.btnsend);
        btnsend.setVisibility(View.GONE);

        Button btnprint= dialogView.findViewById(R.id.btnprint);
        btnprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String token = prefs.getString("token");
                // An 8-character random key is joined with the stored token and hashed with md5;
                // the URL carries the key and the hash, not the raw token.
                String key = AppUtils.randomString(8);
                String tokenkey = AppUtils.md5(key+token);

                String clientid = prefs.getString("client_id");

                String prntURL = AppUtils.baseUrl+"app/mexp/print?trnum="+
                        trnum+"&s=5&t=in&uid="+clientid+"&token="+ tokenkey+
                        "&key="+key+"&sap=1&sm=";
                // The print page opens in WebActivity, with the built URL passed as the "url"
                // extra.
                Intent i = new Intent();
                i.setClass(ReceiveMoneyActivity.this, WebActivity.class);
                i.putExtra("url", prntURL);
                i.putExtra("sm", "");
                startActivity(i);
            }
        });
    }

    /**
     * Parses the reply as JSON and treats resultCode "0" as success, then branches by request
     * type; a parse failure or a missing key drops into the catch and shows a toast.
     */
    @Override
    public void onResponse(String response, String reqtype, String... parms) {
        try {
            JSONObject obj = new JSONObject(response);
            String rescode = obj.getString("resultCode");
            String resmsg = obj.getString("resultDesc");

            String title = "";
            if (rescode.equals("0")) {
                if (reqtype.equals("getmoneyinfobytrnum")) {
                    // opt returns null only when the key is absent, so the commission row appears
                    // only when the server sends it, and above the other detail rows.
                    if (obj.opt("rcvprcnt") != null) addDetailRow("عمولة التسليم: " + obj.getString("rcvprcnt"));
                    // Converts the whole reply object into a list of records; an empty list leads
                    // showMoneyInfo to report the number as not found.
                    showMoneyInfo(AppUtils.jsonToList(obj));
                }
                else if(reqtype.equals("receivemoney")){
                    btnsubmit.setVisibility(View.GONE);
                    linimages.setVisibility(View.GONE);
                    // Stores a flag in the shared preferences after a successful handover.
                    prefs.put("isserverreceivemoney", "1");
                    // The popup's print link uses the transfer number still in the input field.
                    showNotePopup("تم تسليم الحوالة بنجاح!", trnum.getText().toString());
                }
            }
            else { //error on server
                if (reqtype.equals("getmoneyinfobytrnum")) {
                    title = "ايجاد حوالة";
                    AppUtils.showMessage(this, title, resmsg);
                }
                else if(reqtype.equals("receivemoney")){
                    title = "تسليم حوالة";
                    AppUtils.showMessage(this, title, resmsg);
                }
            }
        }
        catch (Exception e) {
            Toast.makeText(this, "خطأ اثناء قراءة البيانات", Toast.LENGTH_SHORT).show();
        }

        // Runs after every outcome, including the catch, so the wait text is cleared and the
        // inputs are unlocked even after an error.
        txtwait.setText("");
        trnum.setEnabled(true);
        if (btnsubmit!=null){btnsubmit.setEnabled(true);}
    }

    /**
     * Uses only the first record; optional fields are skipped when they are null, empty, or whose
     * text is "null", while tr_date_get is only checked for null and "null".
     */
    public void showMoneyInfo(ArrayList<LinkedHashMap<String, Object>> res) {
        if (res != null && res.size() > 0) {
            LinkedHashMap<String, Object> rr = res.get(0);
            addDetailRow("رقم الحوالة: " + rr.get("tr_number"));
            addDetailRow("مبلغ الحوالة: " + rr.get("tr_amount"));
            addDetailRow("عملة الحوالة: " + rr.get("currencyname"));
            addDetailRow("اسم المستفيد: " + rr.get("tr_reciever_name"));
            if (rr.get("tr_reciever_mobile") != null &&
                    !rr.get("tr_reciever_mobile").equals("") &&
                    !rr.get("tr_reciever_mobile").toString().equals("null"))
                addDetailRow("رقم موبايل المستفيد: " + rr.get("tr_reciever_mobile"));
            addDetailRow("اسم المرسل: " + rr.get("tr_sender_name"));
            if (rr.get("tr_sender_mobile") != null &&
                    !rr.get("tr_sender_mobile").equals("") &&
                    !rr.get("tr_sender_mobile").toString().equals("null"))
                addDetailRow("رقم موبايل المرسل: " + rr.get("tr_sender_mobile"));
            addDetailRow("المدينة: " + rr.get("cityname"));
            if (rr.get("placename") != null &&
                    !rr.get("placename").equals("") &&
                    !rr.get("placename").toString().equals("null"))
                addDetailRow("المنطقة: " + rr.get("placename"));
            addDetailRow("الوكيل المرسل: " + rr.get("fromclientname"));
            if (rr.get("toclientname") != null &&
                    !rr.get("toclientname").equals("") &&
                    !rr.get("toclientname").toString().equals("null"))
                addDetailRow("الوكيل المسلم: " + rr.get("toclientname"));
            addDetailRow("تأريخ الارسال: " + rr.get("tr_date_created"));
            if (rr.get("tr_date_get") != null &&
                    !rr.get("tr_date_get").toString().equals("null"))
                addDetailRow("تأريخ التسليم: " + rr.get("tr_date_get"));
            // The button is added and the section shown, then hidden again when tr_isGet equals
            // "1", so a transfer already marked received offers no submit.
            addSubmitButton();
            linimages.setVisibility(View.VISIBLE);

            if (rr.get("tr_isGet").equals("1"))
                linimages.setVisibility(View.GONE);
        } else {
            String title = "تسليم الحوالات";
            AppUtils.showMessage(this, title, "رقم الحوالة غير موجود");
        }
    }

	/**
	 * If the camera permission is missing, explains why and requests it, then returns; capture
	 * starts only on a later call once the permission is granted.
	 */
	public void camera(View view){
        List<String> permissionsNeeded = new ArrayList<String>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!=
                PackageManager.PERMISSION_GRANTED){
            permissionsNeeded.add(Manifest.permission.CAMERA);
            AppUtils.showMessage(this, "اذونات", "\u0647\u0630\u0647 \u0627\u0644\u0645\u064a\u0632\u0629 \u062a\u062a\u0637\u0644\u0628 \u0627\u0630\u0646 \u0644\u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u066b \u0644\u0630\u0627\u0644\u0643 \u064a\u062c\u0628 \u0645\u0646\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0635\u0644\u0627\u062d\u064a\u0629 \u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627 \u0644\u0627\u0644\u062a\u0642\u0627\u0637 \u0635\u0648\u0631 \u0627\u0644\u0628\u0637\u0627\u0642\u0629 \u0627\u0644\u0634\u062e\u0635\u064a\u0629 \u0644\u0644\u0632\u0628\u0648\u0646");
        }
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]),1);
            return;
        }


        // Inserting an empty MediaStore row first gives the camera a content URI to write the
        // full-size photo into.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "صورة جديدة");
        values.put(MediaStore.Images.Media.DESCRIPTION,"من الكاميرا");
        imageuri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageuri);
        // Request code 2 routes the result to the camera branch of onActivityResult.
        startActivityForResult(intent, 2);
	 }

	 /**
	  * The previous details are cleared before validation, so even a rejected number empties the
	  * screen; for example "123" is rejected as too short, while "1234" goes on to fetchMoneyInfo.
	  */
	 public void findTrnum(View button){

        linimages.setVisibility(View.GONE);
        lindetail.removeAllViews();
        linimages.removeView(btnsubmit);

        String tnum = trnum.getText().toString();
        if (tnum.equals("") || tnum.length()<4){
            String title = "";
            AppUtils.showMessage(this,title, "رقم الحوالة قصير جداً");
            return;
        }

        fetchMoneyInfo(tnum);
		
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == galleryRequestCode) {
                Uri selectedImageUri = data.getData();

                String[] projection = { MediaStore.MediaColumns.DATA };
                // Reads the file path from the DATA column; with no row or no such column the pick
                // is dropped without a message.
                Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null,null);
                if (cursor == null || cursor.getCount() < 1) {
                    if (cursor != null) cursor.close();
                    return;
                }
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(projection[0]);
                if (columnIndex < 0){
                    cursor.close();
                    return;
                }

                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                picturePath = AppUtils.processImage(picturePath);
                files.add(picturePath);
                ImageGridAdapter adapter = new ImageGridAdapter(this, files);
                images.setAdapter(adapter);
                AppUtils.adjustGridHeight(images,3);
            }

            if (requestCode == 2) {
                String picturePath = "";
                try{
                    // The decoded bitmap is discarded; any error here leaves the path empty, so
                    // the early return below skips the image.
                    MediaStore.Images.Media.getBitmap(getContentResolver(), imageuri);
                    picturePath = AppUtils.getPathFromUri(imageuri,this);
                }catch(Throwable ex){}
                if (picturePath == null || picturePath.isEmpty()) return;
                picturePath = AppUtils.processImage(picturePath);
                files.add(picturePath);
                ImageGridAdapter adapter = new ImageGridAdapter(this, files);
                images.setAdapter(adapter);
                AppUtils.adjustGridHeight(images,3);
            }
        }
    }

	/**
	 * Same permission pattern as camera but for storage; once granted it opens the system image
	 * picker, whose result returns under galleryRequestCode.
	 */
	public void studio(View view){
        List<String> permissionsNeeded = new ArrayList<String>();
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=
                PackageManager.PERMISSION_GRANTED){
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            AppUtils.showMessage(this, "اذونات", "\u0647\u0630\u0647 \u0627\u0644\u0645\u064a\u0632\u0627\u062a \u062a\u062a\u0637\u0644\u0628 \u0627\u0630\u0646 \u0644\u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0630\u0627\u0643\u0631\u0629 \u0627\u0644\u0647\u0627\u062a\u0641 \u0644\u0644\u0642\u0631\u0627\u0621\u0629 \u0648\u0627\u0644\u0643\u062a\u0627\u0628\u0629\u066b " +
                    "\u064a\u062a\u0645 \u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0630\u0627\u0643\u0631\u0629 \u0627\u0644\u0647\u0627\u062a\u0641 \u0644\u0642\u0631\u0627\u0621 \u0635\u0648\u0631 \u0627\u0644\u0628\u0637\u0627\u064a\u0642 \u0627\u0644\u0634\u062e\u0635\u064a\u0629 \u0644\u0644\u0632\u0628\u0648\u0646 \u0627\u0644\u062a\u064a \u062a\u062e\u062a\u0627\u0631\u0647\u0627 \u0644\u0644\u062a\u062d\u0645\u064a\u0644\u060c \u0648\u0643\u0630\u0627\u0644\u0643 \u064a\u062a\u0645 " +
                    "\u062a\u062e\u0632\u064a\u0646 \u0635\u0648\u0631 \u0627\u0644\u0628\u0637\u0627\u064a\u0642 \u0627\u0644\u0634\u062e\u0635\u064a\u0629 \u0627\u0644\u0645\u0639\u0627\u0644\u062c\u0629 \u0644\u0644\u0632\u0628\u0648\u0646 \u0627\u0644\u062a\u064a \u062a\u062e\u062a\u0627\u0631\u0647\u0627 \u0645\u0646 \u0627\u0644\u0630\u0627\u0643\u0631\u0629");
        }

        if (!permissionsNeeded.isEmpty()){
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(
                    new String[permissionsNeeded.size()]), 1);
            return;
        }

        Intent intr = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intr, galleryRequestCode);
    }

     @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
