package brilerex.net.serafa.store;

import android.os.Bundle;

import java.util.LinkedHashMap;

public class CategoryActivity extends StoreListActivity {

    @Override
    protected String rowText(LinkedHashMap<String, Object> row) {
        return row.get("category_name").toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        loadRows(title != null ? title : "المتجر", "getcategories", new LinkedHashMap<String, String>());
    }
}
