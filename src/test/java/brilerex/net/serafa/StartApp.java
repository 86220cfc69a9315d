/*
 * Runs the app as a single test so its home screen can be seen. It resolves the launcher intent,
 * logs in through LoginActivity with credentials from system properties, and builds MainActivity
 * from the intent that login started. If login starts nothing, it prints the dialog text and
 * stops. Otherwise it polls the visible texts until they settle, prints them under the window
 * title, then lays out the decor view at 480 pixels wide and saves it as a PNG.
 */
package brilerex.net.serafa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric plays the host. It starts the stand-in server, opens the launcher activity,
 * logs in with -Duser / -Dpassword (a seeded agent when none is given), prints what the home screen
 * shows and saves a screenshot of it to -Dshot (target/home.png).
 * Run: mvn -q test -Dtest=StartApp -Duser=ahmed -Dpassword=ahmed1234
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // Both values fall back to the seeded agent when -Duser or -Dpassword is not given.
        String user = System.getProperty("user", "ahmed");
        String password = System.getProperty("password", "ahmed1234");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName() + ", logging in as " + user);
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        login(loginScreen, user, password);
        Intent next = shadowOf(loginScreen).getNextStartedActivity();
        // No started activity means the login was refused, and the reason is left in the latest
        // dialog.
        if (next == null) {
            System.out.println("login refused: " + dialogText());
            return;
        }
        // visible() attaches the window, which drawing the decor view below needs.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        View root = home.getWindow().getDecorView();
        String shown = "";
        // Runs at most 100 rounds of roughly 50 ms each and breaks once the text is unchanged
        // after round 20. That makes at least 22 rounds, about 1.1 s, so slow loads can appear.
        for (int i = 0; i < 100; i++) {
            waitFor(() -> true);
            Thread.sleep(50);
            String now = texts(root, new StringBuilder()).toString();
            if (now.equals(shown) && i > 20) break;
            shown = now;
        }
        System.out.println("---- " + home.getTitle() + " ----");
        System.out.print(shown);
        File shot = new File(System.getProperty("shot", "target/home.png"));
        // The width is exactly 480 and the height grows as needed up to 1600; the bitmap then
        // takes the measured size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + shot.getAbsolutePath());
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // Skipping a view that is not visible also skips its whole subtree, because children are
        // only walked below.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) {
            // Depth-first order: each non-empty, trimmed text becomes one line, so the printed
            // block follows the view tree.
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
        return out;
    }
}
