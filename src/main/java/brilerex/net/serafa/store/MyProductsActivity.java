package brilerex.net.serafa.store;

import android.os.Bundle;

import java.util.LinkedHashMap;

public class MyProductsActivity extends StoreListActivity {

    @Override
    protected String rowText(LinkedHashMap<String, Object> row) {
        return row.get("product_name").toString()
                + "\nالسعر: " + row.get("product_price").toString()
                + "\nالقسم: " + row.get("category_name").toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadRows("متجري", "getmyproducts", new LinkedHashMap<String, String>());
    }
}
