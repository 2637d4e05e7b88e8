/*
 * Supplies the navigation list's rows, each pairing a title from the array given at construction
 * with an icon chosen by position. getView inflates a fresh row on every call and highlights the
 * row whose position equals DroidInfo.currentSelected, using the selected icon and colours for it.
 */
package com.evdefen.droidinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class NavListAdapter extends BaseAdapter {

    Context context;
    String[] mTitle;
    /**
     * Indexed by row position in getView, so the title array must have no more than these nine
     * entries or getView throws ArrayIndexOutOfBoundsException.
     */
    int[] mIcon = new int[] {
            R.drawable.device_tab,
            R.drawable.system_tab,
            R.drawable.memory_tab,
            R.drawable.camera_tab,
            R.drawable.features_tab,
            R.drawable.temperature_tab,
            R.drawable.battery_tab,
            R.drawable.sensor_tab,
            R.drawable.report_tab
        };
    /**
     * Same order as mIcon; used only for the row that is currently selected.
     */
    int[] mIcon_selected = new int[] {
            R.drawable.device_tab_on,
            R.drawable.system_tab_on,
            R.drawable.memory_tab_on,
            R.drawable.camera_tab_on,
            R.drawable.features_tab_on,
            R.drawable.temperature_tab_on,
            R.drawable.battery_tab_on,
            R.drawable.sensor_tab_on,
            R.drawable.report_tab_on
        };
    LayoutInflater inflater;

    public NavListAdapter(Context context, String[] title) {
        this.context = context;
        this.mTitle = title;
    }

    @Override
    public int getCount() {
        return mTitle.length;
    }

    @Override
    public Object getItem(int position) {
        return mTitle[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs shift if the title array is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imgIcon;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.imagelist_row_item,
                parent, false);
        TextView txtTitle = (TextView) itemView.findViewById(R.id.title);
        txtTitle.setText(mTitle[position]);
        imgIcon = (ImageView) itemView.findViewById(R.id.icon);
        View selectedIndicator = itemView.findViewById(R.id.selected_indicator);
        // Both branches set the background, indicator and icon so that every row's look depends
        // only on whether its position is selected.
        if(position == DroidInfo.currentSelected) {
            itemView.setBackgroundResource(R.color.button_norm);
            selectedIndicator.setBackgroundResource(R.color.main_app_bar);
            imgIcon.setImageResource(mIcon_selected[position]);
        } else {
            itemView.setBackgroundResource(android.R.color.transparent);
            selectedIndicator.setBackgroundResource(android.R.color.transparent);
            imgIcon.setImageResource(mIcon[position]);
        }
        return itemView;
    }
}
