/*
 * Binds each row through SimpleAdapter's usual key-to-view mapping, then recolours every view
 * listed in to with a colour fixed at construction: black on the white theme, white on any other
 * theme.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import util.AppConfig;

/** A SimpleAdapter whose row texts take the theme's text colour. */
public class ResultListAdapter extends SimpleAdapter
{
    private final int[] to;
    protected final int textColor;

    public ResultListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, int theme)
    {
        super(context, data, resource, from, to);
        this.to = to;
        this.textColor = theme == AppConfig.themeWhite ? Color.BLACK : Color.WHITE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = super.getView(position, convertView, parent);
        // Walks the same ids SimpleAdapter just filled; each one must be a TextView in the row
        // layout, or the cast fails.
        for (int id : to)
        {
            ((TextView) row.findViewById(id)).setTextColor(textColor);
        }
        return row;
    }
}
