/*
 * Colours the gain and loss fields of each portfolio row after the base adapter has filled them.
 * The base adapter binds the row from its map first, and only then are the change, total profit
 * and profit change views read back and coloured by their leading sign. A leading "+" turns the
 * text green, and a leading "-" followed by more characters turns it red. Any other text keeps the
 * colour the row already had.
 */
package u1;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrilix.yourlondonstock.R;

import java.util.List;
import java.util.Map;

import adapter.ResultListAdapter;

/** Portfolio rows: the change and the profit are green when they gain and red when they lose. */
public class PortfolioAdapter extends ResultListAdapter
{
    public PortfolioAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, int theme)
    {
        super(context, data, resource, from, to, theme);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The text must already be bound before its sign can be read, so the base adapter's view
        // comes first.
        View row = super.getView(position, convertView, parent);
        for (int id : new int[] { R.id.tvChange, R.id.tvTotalProfit, R.id.tvProfitChange })
        {
            TextView view = row.findViewById(id);
            String text = view.getText().toString();
            if (text.startsWith("+"))
            {
                // Plain green would be hard to read against the background used when rows have
                // black text, so a darker green is used in that case.
                view.setTextColor(textColor == Color.BLACK ? Color.rgb(0x00, 0x80, 0x00) : Color.GREEN);
            }
            else if (text.startsWith("-") && text.length() > 1)
            {
                view.setTextColor(Color.RED);
            }
        }
        return row;
    }
}
