package brilerex.net.serafa;

import android.content.Context;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // the receipt page, printed once loaded; "sm" "1" is the short receipt on small paper
        String url = getIntent().getExtras().getString("url");
        final String sm = getIntent().getExtras().getString("sm");
        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                PrintAttributes attributes = null;
                if (sm.equals("1"))
                    attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A7).build();
                PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                if (printManager != null) {
                    printManager.print(getString(R.string.app_name) + " سند", view.createPrintDocumentAdapter(url), attributes);
                }
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
