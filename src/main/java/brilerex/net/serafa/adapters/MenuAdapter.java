package brilerex.net.serafa.adapters;

import brilerex.net.serafa.R;
import brilerex.net.serafa.support.AppUtils;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuAdapter extends ArrayAdapter<Object> {

    private Activity context;
    private int layout;
    private ArrayList<Object> titles;
    private Object[] iconNames;
    private Typeface iconFont;

    public MenuAdapter(Activity context, int layout, ArrayList<Object> titles, Object[] iconNames) {
        super(context, layout, titles);
        this.context = context;
        this.layout = layout;
        this.titles = titles;
        this.iconNames = iconNames;
        iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = context.getLayoutInflater().inflate(layout, parent, false);
        }
        TextView icon = view.findViewById(R.id.icon);
        icon.setTypeface(iconFont);
        icon.setText(AppUtils.getIcon(context, iconNames[position].toString()));
        TextView title = view.findViewById(R.id.title);
        title.setText(titles.get(position).toString());
        return view;
    }
}
