/*
 * Fills each row of Android's two-line list layout from one CellTitleAndDetailModel, with its
 * title in text1 and its detail in text2.
 */
package com.braneto.android.customviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each CellTitleAndDetailModel as a row with its title above its detail.
 */
public class AdapterListTitleAndDetail extends ArrayAdapter<CellTitleAndDetailModel> {

    public AdapterListTitleAndDetail(Context context, List<CellTitleAndDetailModel> cells) {
        super(context, android.R.layout.simple_list_item_2, cells);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused as it is; only a new one is inflated, against parent without
        // being attached to it.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        CellTitleAndDetailModel cell = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(cell.title);
        ((TextView) row.findViewById(android.R.id.text2)).setText(cell.detail);
        return row;
    }
}
