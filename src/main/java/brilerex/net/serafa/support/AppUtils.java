/*
 * Static helpers shared by the app's screens: server URLs built from baseUrl, dialogs, action-bar
 * titles with a refresh button, JSON rows, image and URI files, number and date text, a passcode
 * gate before an action, and notifications. The refresh button looks its tag up in refreshMethods
 * and, on click, calls that method by name through reflection on MainActivity's currentFragment or
 * on the activity itself. Stored secrets pass through Crypter, via encodeValue and decodeValue,
 * and withSession reads the "passcode" entry from SessionStore. Several helpers catch their own
 * exceptions and return an empty string, null or the input unchanged instead of throwing.
 */
package brilerex.net.serafa.support;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import brilerex.net.serafa.MainActivity;

public class AppUtils {
    /**
     * Not final, and privacyUrl and buildRequest read it on every call, so a new value applies to
     * every URL built after the change.
     */
    public static String baseUrl = "http://127.0.0.1:8090/";
    public static final String dbPrefix = "serafa_";
    public static final String packageName = "brilerex.net.serafa";

    // screen tag -> its public no-argument refresh method (on MainActivity.currentFragment for home/groups)
    private static final String[] refreshMethods = {"detail:refreshFromServer", "services:refreshServices",
            "payonline:refreshAll", "paid:refreshBalance", "rcvmoneymanually:loadLists", "transfer:reloadBalance",
            "submit:refreshForm", "adsl:refreshBalanceFromServer", "sendmoney:reloadFromServer",
            "sendmoneymanually:reloadLists", "saba:loadBalance", "home:reloadFromServer", "groups:forceServerRefresh"};

    public static String privacyUrl() {
        return baseUrl + "page/privacy";
    }

    public static String[] buildRequest(String name, String method) {
        return new String[]{baseUrl + "api/" + name, method};
    }

    /**
     * One button with no listener, so tapping it only closes the dialog.
     */
    public static void showMessage(Context context, String title, String message) {
        showMessage(context, title, message, 1, null, null);
    }

    // buttons: 1 = "موافق" only, 2 = "موافق" and "الغاء"; a null listener just dismisses
    public static void showMessage(Context context, String title, String message, int buttons,
                                   DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("موافق", onOk);
        // Any count above 1 adds the second button, so 0 and 1 both give the single-button dialog.
        if (buttons > 1) builder.setNegativeButton("الغاء", onCancel);
        builder.show();
    }

    public static void setPageTitle(Activity activity, String title) {
        setPageTitle(activity, title, "");
    }

    public static void setPageTitle(final Activity activity, String title, String tag) {
        // Only an AppCompatActivity can have a support action bar; any other activity, or one
        // without a bar, gets a plain window title and no refresh button.
        ActionBar bar = activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
        if (bar == null) {
            activity.setTitle(title);
            return;
        }
        bar.setTitle(title);
        String method = null;
        // The loop does not stop at the first match, so the last matching pair would win; the
        // empty tag from the two-argument overload matches nothing, since every pair starts with a
        // letter.
        for (String pair : refreshMethods) {
            // The colon in the prefix keeps "sendmoney" from matching "sendmoneymanually"; for
            // example tag "paid" yields "refreshBalance".
            if (pair.startsWith(tag + ":")) method = pair.substring(tag.length() + 1);
        }
        // Turned off when there is no method, so a button left by an earlier screen goes away.
        bar.setDisplayShowCustomEnabled(method != null);
        if (method == null) return;
        final String refresh = method;
        ImageButton button = new ImageButton(activity);
        button.setImageResource(android.R.drawable.ic_popup_sync);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setContentDescription("تحديث");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target is resolved at click time, so on MainActivity the call goes to
                // whichever fragment is current at that moment.
                Object target = activity instanceof MainActivity ? ((MainActivity) activity).currentFragment : activity;
                try {
                    // getMethod finds only public methods that take no arguments; a missing method
                    // or one that throws is ignored, and the tap does nothing.
                    target.getClass().getMethod(refresh).invoke(target);
                } catch (Exception ignored) {
                }
            }
        });
        bar.setCustomView(button, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
    }

    public static ArrayList<LinkedHashMap<String, Object>> jsonToList(JSONObject json) {
        JSONArray data = json.optJSONArray("data");
        return data == null ? new ArrayList<LinkedHashMap<String, Object>>() : rowsFromArray(data);
    }

    /**
     * Elements that are not JSON objects are skipped; values are kept as opt returns them, so
     * nested objects and arrays stay as JSON types and a JSON null stays JSONObject.NULL.
     */
    public static ArrayList<LinkedHashMap<String, Object>> rowsFromArray(JSONArray array) {
        ArrayList<LinkedHashMap<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            Iterator<String> keys = item.keys();
            // Keys go into the LinkedHashMap in the order keys() gives them, and that order is
            // kept when the rows are read.
            while (keys.hasNext()) {
                String key = keys.next();
                row.put(key, item.opt(key));
            }
            rows.add(row);
        }
        return rows;
    }

    public static String md5(String text) {
        try {
            // A null text throws inside the try and ends up as "".
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Masking with 0xff and padding to two digits gives lowercase 32-character hex; a byte
            // of 0x0a becomes "0a", not "a".
            for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Each character is drawn uniformly from the 62 letters and digits; a zero or negative length
     * gives "".
     */
    public static String randomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(chars.charAt(random.nextInt(chars.length())));
        return out.toString();
    }

    public static String getContactName(String number, Context context) {
        // Returns "" without querying when there is no number or no contacts permission.
        if (number == null || number.isEmpty() || ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return "";
        // The number is encoded as one path segment of the PhoneLookup filter URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String name = "";
        try {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                // Only the first match is used; no match leaves the name as "".
                if (cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
                cursor.close();
            }
        } catch (Exception ignored) {
        }
        return name;
    }

    // A JPEG copy no larger than 1024 px a side, in the app's temp (cache) dir; the path itself when it cannot be read
    public static String processImage(String path) {
        if (path == null) return null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the dimensions and decodes no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= 1024) sample *= 2;
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) return path;
            // Capped at 1 so smaller images are never enlarged; for the 2000x1500 bitmap above,
            // 1024/2000 = 0.512 gives 1024x768.
            float scale = Math.min(1f, 1024f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            if (scale < 1f) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true);
            }
            File out = File.createTempFile("img", ".jpg");
            OutputStream stream = new FileOutputStream(out);
            // JPEG at quality 80.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            stream.close();
            return out.getAbsolutePath();
        } catch (Exception e) {
            return path;
        }
    }

    public static String getPathFromUri(Uri uri, Context context) {
        // A file URI already holds the path, so no lookup or copy is needed.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null) {
                String path = cursor.moveToFirst() ? cursor.getString(0) : null;
                cursor.close();
                // A path from the "_data" column is used only if it can be read; otherwise the
                // content is copied.
                if (path != null && new File(path).canRead()) return path;
            }
        } catch (Exception ignored) {
        }
        try {
            // The cache-dir copy is named by the current time in milliseconds; any failure while
            // copying gives null.
            File out = new File(context.getCacheDir(), "img" + System.currentTimeMillis() + ".jpg");
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream stream = new FileOutputStream(out);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) stream.write(buffer, 0, n);
            in.close();
            stream.close();
            return out.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps the order of the paths.
     */
    public static File[] toFiles(ArrayList<String> paths) {
        File[] files = new File[paths.size()];
        for (int i = 0; i < files.length; i++) files[i] = new File(paths.get(i));
        return files;
    }

    public static void adjustGridHeight(GridView grid, int columns) {
        ListAdapter adapter = grid.getAdapter();
        if (adapter == null) return;
        // Rounds up; for example 7 items in 3 columns make (7 + 2) / 3 = 3 rows.
        int rows = (adapter.getCount() + columns - 1) / columns;
        int rowHeight = 0;
        if (rows > 0) {
            // Every row is taken to be as tall as the first item.
            View item = adapter.getView(0, null, grid);
            // Unspecified specs give the item's natural height.
            item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            rowHeight = item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = grid.getLayoutParams();
        // Rows plus the gaps between them; with 3 rows of 100 px and spacing 8, the grid is 300 +
        // 16 = 316 px; an empty adapter gives 0.
        params.height = rows * rowHeight + Math.max(0, rows - 1) * grid.getVerticalSpacing();
        grid.setLayoutParams(params);
    }

    // Asks for the agent's pass code, when one is set, before running a money operation
    public static void withSession(final Activity activity, LinkedHashMap<String, String> params, final Callable<Void> action) {
        // decrypt returns "" for a missing or undecryptable value, so in either case the action
        // runs with no prompt.
        final String passcode = new Crypter().decrypt(new SessionStore(activity).getString("passcode"));
        if (passcode.isEmpty()) {
            run(action);
            return;
        }
        final EditText input = new EditText(activity);
        // A numeric password field, so the digits are masked as they are typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint("رمز المرور");
        new AlertDialog.Builder(activity).setTitle("تأكيد العملية").setMessage("ادخل رمز المرور").setView(input)
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An exact string match runs the action; a wrong code only shows a
                        // message, and cancel does nothing.
                        if (input.getText().toString().equals(passcode)) run(action);
                        else showMessage(activity, "", "رمز المرور غير صحيح");
                    }
                })
                .setNegativeButton("الغاء", null)
                .show();
    }

    /**
     * Checked exceptions from the action come out as RuntimeException, also when it runs from the
     * dialog's click handler.
     */
    private static void run(Callable<Void> action) {
        try {
            action.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isNumeric(String text) {
        // Unsigned digits with an optional fraction and an optional uppercase exponent: " 7 ",
        // "12.5" and "1E5" pass; "-3", ".5" and "1e5" do not.
        return text != null && text.trim().matches("\\d+(\\.\\d+)?(E\\d+)?");
    }

    private static DecimalFormat amountFormat() {
        // US symbols give a comma grouping separator and a dot decimal point on any device locale;
        // DecimalFormat rounds half-even, so 0.125 prints as "0.12".
        return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
    }

    /**
     * For example " 2500 " gives "2,500.00"; text that does not parse, or null, comes back
     * unchanged.
     */
    public static String formatAmount(String amount) {
        try {
            return amountFormat().format(new BigDecimal(amount.trim()));
        } catch (Exception e) {
            return amount;
        }
    }

    public static String formatDecimal(BigDecimal amount) {
        return amountFormat().format(amount);
    }

    /**
     * Shifts today by dayOffset days, negative for the past; for example pattern "yyyy-MM-dd" with
     * -1 gives yesterday, written with Latin digits.
     */
    public static String formatDate(String pattern, int dayOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }

    public static String getIcon(Context context, String name) {
        // Looks the name up among the app's string resources; an unknown name has id 0 and gives
        // "".
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view, a fresh view stands in so the hide call still gets made.
        if (view == null) view = new View(activity);
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String encodeValue(String value, Context context) {
        // Base64 of the AES output, or "" if encryption fails.
        return new Crypter().encrypt(value);
    }

    public static String decodeValue(String value, Context context) {
        return new Crypter().decrypt(value);
    }

    public static String getVersionName(Context context) {
        try {
            // An empty string when the package info cannot be read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static List<ScanResult> getWifiScanResults(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager == null) return null;
        try {
            // Any exception from the scan, such as a missing permission, gives null.
            return manager.getScanResults();
        } catch (Exception e) {
            return null;
        }
    }

    public static String replaceAll(String text, String with, String[] chars) {
        // Each entry is replaced in turn as literal text, not as a regex; for example "1-2/3" with
        // "" and {"-", "/"} gives "123".
        for (String c : chars) text = text.replace(c, with);
        return text;
    }

    // type is the notification channel; the notification opens MainActivity with isnote, which shows the notes
    public static void showNotification(Context context, String id, String title, String message, String extra, String type) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not reset the settings the user gave
            // it.
            manager.createNotificationChannel(new NotificationChannel(type, "الاشعارات", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, MainActivity.class).putExtra("isnote", "1")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE exists only from Android M, so it is added only there.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The id's hash is the request code, so each id keeps its own PendingIntent and a repeat
        // of an id updates its extras.
        PendingIntent pending = PendingIntent.getActivity(context, id.hashCode(), intent, flags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, type)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pending)
                .setAutoCancel(true);
        // The same hash is the notification id, so a second notification with the same id replaces
        // the first.
        manager.notify(id.hashCode(), builder.build());
    }
}
