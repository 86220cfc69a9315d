package brilerex.net.serafa.store;

import android.os.Bundle;

import java.util.LinkedHashMap;

public class MyPaidProductsActivity extends StoreListActivity {
    private String clnt = "0"; // "1" = my purchases, else my sales

    @Override
    protected String rowText(LinkedHashMap<String, Object> row) {
        return row.get("product_name").toString()
                + "\nالسعر: " + row.get("product_price").toString()
                + (clnt.equals("1") ? "\nالبائع: " : "\nالمشتري: ") + row.get("trade_name").toString()
                + "\nالتاريخ: " + row.get("created_at").toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("1".equals(getIntent().getStringExtra("clnt"))) {
            clnt = "1";
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("clnt", clnt);
        loadRows(clnt.equals("1") ? "مشترياتي" : "مبيعاتي", "getmypaidproducts", params);
    }
}
