/*
 * Spinner adapter over a list of strings, with separate layouts for the closed spinner and its
 * dropdown. Each view is tagged with its kind, so a recycled view of the other kind is inflated
 * again rather than reused.
 */
package pl.cysavo.pda.android.shared.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.cysavo.pda.android.shared.AppResources.LayoutRes;

public class StringSpinnerAdapter extends BaseAdapter {
    private Activity activity;
    private List<String> items = new ArrayList<>();
    private int layoutResId;

    public StringSpinnerAdapter(Activity activity, List<String> items, int layoutResId){
        this.activity = activity;
        this.layoutResId = layoutResId;
        addItems(items);
    }

    /**
     * Positions outside the list give an empty string instead of throwing.
     */
    private String getItemText(int position) {
        return position >= 0 && position < items.size() ? items.get(position).toString() : "";
    }

    /**
     * Appends to the adapter's own list; no change notification is sent from here.
     */
    public void addItems(List<String> items) {
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The tag check re-inflates any recycled view that was not made as a dropdown row, since
        // both kinds may share the same text view id.
        if (convertView == null || !convertView.getTag().toString().equals("DROPDOWN")) {
            convertView = activity.getLayoutInflater().inflate(LayoutRes.toolbar_spinner_item_dropdown, parent, false);
            convertView.setTag("DROPDOWN");
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItemText(position));
        return convertView;
    }

    @Override
    public Object getItem(int position) {
        // Unlike getItemText, an out-of-range position throws here.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null || !convertView.getTag().toString().equals("NON_DROPDOWN")) {
            convertView = activity.getLayoutInflater().inflate(layoutResId, parent, false);
            convertView.setTag("NON_DROPDOWN");
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItemText(position));
        return convertView;
    }
}
