package brilerex.net.serafa.adapters;

import brilerex.net.serafa.R;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class GroupAdapter extends ArrayAdapter<LinkedHashMap<String, Object>> {

    private Activity context;
    private int layout;
    private ArrayList<LinkedHashMap<String, Object>> rows;
    private String type;

    public GroupAdapter(Activity context, int layout, ArrayList<LinkedHashMap<String, Object>> rows, String type) {
        super(context, layout, rows);
        this.context = context;
        this.layout = layout;
        this.rows = rows;
        this.type = type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = context.getLayoutInflater().inflate(layout, parent, false);
        }
        String key = type.equals("groups") ? "group_name" : "service_name"; // the name column of a group or a service
        TextView title = view.findViewById(R.id.title);
        title.setText(rows.get(position).get(key).toString());
        return view;
    }
}
