package it.lannorio.Country;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.lannorio.newsengine.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * List of the supported countries or languages: supportedLanguages without its first (global)
 * entry, so position i matches supportedLanguagesValues[i + 1]. One row can be highlighted.
 */
public class CountrySelectAdapter extends BaseAdapter {

    private ArrayList<String> mCountries;
    private LayoutInflater mLayoutInflater;
    private int highlightedPosition = -1;

    public CountrySelectAdapter(Context context) {
        mLayoutInflater = LayoutInflater.from(context);
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and remove(0)
        // would throw.
        mCountries = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.supportedLanguages)));
        mCountries.remove(0); // drop the first entry
    }

    /**
     * Marks the row at position (for example the detected locale) as highlighted; -1 for none.
     */
    public void setHighlightedPosition(int position) {
        // No range check; a value outside 0 to getCount() - 1 matches no row, so nothing is
        // highlighted.
        highlightedPosition = position;
    }

    @Override
    public int getCount() {
        return mCountries.size();
    }

    @Override
    public Object getItem(int position) {
        return mCountries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(android.R.layout.simple_list_item_activated_1, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        // Text and activated state are set on every call, because convertView may be a recycled
        // row from another position.
        text.setText(mCountries.get(position));
        // The highlighted row is drawn in the activated state.
        convertView.setActivated(position == highlightedPosition);
        return convertView;
    }
}
