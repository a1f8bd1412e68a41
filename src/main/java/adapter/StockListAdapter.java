/*
 * Shows an editable stock list from four parallel lists held by reference, so index i in symbols,
 * names, checkedFlags and types describes one stock, and moveItem shifts all four together.
 * getView formats the code with its type, colours both texts for the theme and ties each check box
 * to checkedFlags, where 1 means ticked and any other value means unticked. Taps are written
 * straight back into that shared list.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorrilix.yourlondonstock.R;

import java.util.ArrayList;

import util.AppConfig;
import util.StockCodeFormatter;

/** Rows of the edit list: a check box for deletion, the code, the name and the drag icon. */
public class StockListAdapter extends BaseAdapter
{
    private final ArrayList<String> symbols;
    private final ArrayList<String> names;
    private final ArrayList<Integer> checkedFlags;
    private final ArrayList<String> types;
    private final int textColor;

    public StockListAdapter(Context context, ArrayList<String> symbols, ArrayList<String> names,
            ArrayList<Integer> checkedFlags, ArrayList<String> types, int theme)
    {
        this.symbols = symbols;
        this.names = names;
        this.checkedFlags = checkedFlags;
        this.types = types;
        this.textColor = theme == AppConfig.themeWhite ? Color.BLACK : Color.WHITE;
    }

    /** Moves the entry at from to position to, in all four lists. */
    public void moveItem(int from, int to)
    {
        // Removing first and then inserting at to uses the shortened list's indexes: with A, B, C,
        // moveItem(0, 2) removes A to leave B, C and inserts at 2, giving B, C, A.
        symbols.add(to, symbols.remove(from));
        names.add(to, names.remove(from));
        checkedFlags.add(to, checkedFlags.remove(from));
        types.add(to, types.remove(from));
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return symbols.size();
    }

    @Override
    public Object getItem(int position)
    {
        return symbols.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused as it is, and every field below is reset, including the check
        // box state and its listener, so nothing from the row's previous position survives.
        View row = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.stock_edit_list_item, parent, false);
        TextView number = row.findViewById(R.id.tvStockNumber);
        number.setText(StockCodeFormatter.format(symbols.get(position), types.get(position)));
        number.setTextColor(textColor);
        TextView name = row.findViewById(R.id.tvStockName);
        name.setText(names.get(position));
        name.setTextColor(textColor);
        CheckBox box = row.findViewById(R.id.cbStock);
        box.setChecked(checkedFlags.get(position) == 1);
        // A fresh listener on each bind captures this position, so a recycled row writes to its
        // new index rather than its old one.
        box.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                checkedFlags.set(position, ((CheckBox) v).isChecked() ? 1 : 0);
            }
        });
        return row;
    }
}
