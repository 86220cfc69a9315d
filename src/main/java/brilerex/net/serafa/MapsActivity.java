/*
 * Shows a map with the logged-in client's own position as a red marker, plus markers for the
 * locations returned by a "getlocations" request. onCreate checks the login, opens a local
 * database named after the client id and asks for the map asynchronously. onMapReady places the
 * client's marker and then calls loadLocations, and onResponse parses the reply and hands the rows
 * to showLocations. serverFlag is a one-shot switch: refreshMyData sets it to "1" for the next
 * request only, and loadLocations resets it to "0" once it has been sent.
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
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class MapsActivity extends FragmentActivity implements ResponseListener, OnMapReadyCallback {

    private GoogleMap googleMap;
    private SessionStore prefs;
    private LocalDatabase localDb;
    /**
     * The option strings from the latest ApiTask response, stored by onResponse and read by
     * showLocations to decide whether to save rows.
     */
    private String[] lastArgs;
    /**
     * Sent as "isserver"; loadLocations clears it after each send, so only a request started by
     * refreshMyData carries "1".
     */
    private String serverFlag="0";

    /**
     * Draws a marker for each row except the client's own; an empty or null list shows a "no data"
     * toast instead.
     */
    private void showLocations(ArrayList<LinkedHashMap<String, Object>> data) {
        if (data != null && data.size() > 0) {

            // The rows are written to the local table only when options came back and the first
            // one is "0".
            if (lastArgs != null)
                if (lastArgs[0].equals("0")) {
                    localDb.saveRows(localDb.tableName, data);
                    localDb.close();
                }
            for (int i = 0; i < data.size(); i++) {
                // The client's own location is shown separately
                if(!data.get(i).get("id").toString().equals(prefs.getString("client_id"))) {
                    // A row with missing or non-numeric coordinates throws here and is skipped;
                    // the remaining rows are still drawn.
                    try {
                        Double lon = Double.parseDouble(data.get(i).get("longitude").toString());
                        Double lat = Double.parseDouble(data.get(i).get("latitude").toString());
                        // LatLng takes latitude first, so the parsed values are swapped back from
                        // the longitude-then-latitude parse order.
                        LatLng latLng = new LatLng(lat, lon);
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(latLng);
                        markerOptions.title(data.get(i).get("trade_name")+"");
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_primary));
                        // Google Maps keeps one info window open at a time, so after the loop only
                        // the last marker added shows its title.
                        googleMap.addMarker(markerOptions).showInfoWindow();
                    } catch (Exception ex) {

                    }
                }
            }
        } else
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
    }

    public void loadLocations() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
		// The current flag is copied into the request before being reset, so a refresh sends "1"
		// and every later load sends "0".
		params.put("isserver",serverFlag);
		serverFlag="0";
        String[] urls = AppUtils.buildRequest("getlocations", "POST");
        ApiTask task = new ApiTask(this, params, null, null, "getlocations");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.googleMap = map;
        try {
            double lon = Double.parseDouble(prefs.getString("longitude"));
            double lat = Double.parseDouble(prefs.getString("latitude"));
            LatLng latLng = new LatLng(lat, lon);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.title(prefs.getString("trade_name") + "");
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_red));
            googleMap.addMarker(markerOptions).showInfoWindow();
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        } catch (Exception ex) {

        }
        loadLocations();
    }

    @Override
    public void onResponse(String result, String request, String... options) {
        // Stored before parsing, so showLocations sees the options that belong to this same
        // response.
        this.lastArgs = options;
        try {
            JSONObject j = new JSONObject(result);
            String code = j.getString("resultCode");
            String resultdesc = j.getString("resultDesc");
            if (code.equals("0")) {
                // Any other request tag with a success code is ignored.
                if (request.equals("getlocations")) {
                    ArrayList<LinkedHashMap<String, Object>> data = AppUtils.jsonToList(j);
                    showLocations(data);
                }
            } else {
                Toast.makeText(this, "" + resultdesc, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Toast.makeText(this, "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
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
        setContentView(R.layout.activity_maps);
        prefs = new SessionStore(this);
        if (!prefs.isLoggedIn()) {
            return;
        }
        // Each client id gets its own database name, built from AppUtils.dbPrefix, "db" and the
        // id.
        localDb = new LocalDatabase(this, AppUtils.dbPrefix + "db" + prefs.getString("client_id"));
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    /**
     * Click handler that forces the next locations request to send "isserver" as "1".
     */
    public void refreshMyData(View v){
		serverFlag="1";
		loadLocations();
	}
}
