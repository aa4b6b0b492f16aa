/*
 * An ArrayAdapter that draws a quick-action list in which each entry is either a header or a menu
 * item. Each row inflates one layout that holds both a header container and an item container.
 * getView shows one container and hides the other according to the entry's type. The list passed
 * to the constructor is used directly for getCount and getItem.
 */
package com.torrivia.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrivia.R;
import com.torrivia.model.QuickActionItem;

import java.util.ArrayList;
import java.util.List;

public class QuickActionMenuAdapter extends ArrayAdapter<QuickActionItem> {

    /**
     * Must be an Activity, because getView casts it to get the layout inflater.
     */
    Context context;
    private int layout;
    /**
     * The constructor replaces this empty list with the caller's list object, so later changes to
     * that list change the rows.
     */
    private List<QuickActionItem> items = new ArrayList<QuickActionItem>();


    public QuickActionMenuAdapter(Context context, int resource, List<QuickActionItem> objects) {
        super(context, resource, objects);
        this.context = context;
        this.layout = resource;
        this.items = objects;
    }

    public int getCount() {
        return this.items.size();
    }

    public QuickActionItem getItem(int index) {
        return this.items.get(index);
    }

    private class ViewHolder {
        public LinearLayout headerContainer;
        public LinearLayout itemContainer;
        public ImageView itemIcon;
        public TextView itemIconText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View mainView = convertView;
        ViewHolder viewHolder;
        if (mainView == null) {
            viewHolder = new ViewHolder();
            // A context that is not an Activity throws ClassCastException here.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            mainView = inflater.inflate(layout, parent, false);
            viewHolder.headerContainer = (LinearLayout) mainView.findViewById(R.id.quick_action_header);
            viewHolder.itemContainer = (LinearLayout) mainView.findViewById(R.id.quick_action_item);
            viewHolder.itemIcon = (ImageView) mainView.findViewById(R.id.quick_action_item_icon);
            viewHolder.itemIconText = (TextView) mainView.findViewById(R.id.quick_action_item_icon_text);

            // The holder is kept on the row so that recycled rows skip the findViewById lookups.
            mainView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) mainView.getTag();
        }

        QuickActionItem item =  getItem(position);
        if(item.isHeader()) {
            viewHolder.headerContainer.setVisibility(View.VISIBLE);
            viewHolder.itemContainer.setVisibility(View.GONE);
        }
        else if(item.isMenuItem()) {
            viewHolder.headerContainer.setVisibility(View.GONE);
            viewHolder.itemContainer.setVisibility(View.VISIBLE);
            // getMenuItemIcon is used as a drawable resource id.
            viewHolder.itemIcon.setImageDrawable(context.getResources().getDrawable(item.getMenuItemIcon()));
            viewHolder.itemIconText.setText(item.getMenuItemText());
        }

        return mainView;
    }
}
