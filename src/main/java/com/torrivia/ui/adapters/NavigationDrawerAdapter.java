/*
 * Renders the navigation drawer list. Each NavigationMenuItem becomes the account header, a
 * primary entry or a secondary entry, shown through one of three containers in the same inflated
 * row. Rows are recycled through a ViewHolder kept in the view's tag, so getView resets visibility
 * and selection on every call. The selected row comes from setSelectedItemPosition. The header's
 * business name and username come from the first header item drawn or from setAccountParameters,
 * which then redraws the list.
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
import com.torrivia.model.NavigationMenuItem;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerAdapter extends ArrayAdapter<NavigationMenuItem> {
    Context context;
    /**
     * getCount and getItem read this list rather than the one ArrayAdapter keeps. The two-argument
     * constructor never assigns it, which leaves an empty drawer.
     */
    private List<NavigationMenuItem> items = new ArrayList<>();
    private int layout;
    /**
     * -1 matches no row, so nothing is highlighted until a nonzero position is selected.
     */
    private int selectedItemPosition = -1;
    /**
     * Cached header values; once set, they are shown instead of those on the header item.
     */
    private String businessName, username;

    public NavigationDrawerAdapter(Context context, int resource) {
        super(context, resource);
    }

    public NavigationDrawerAdapter(Context context, int resource, List<NavigationMenuItem> objects) {
        super(context, resource, objects);
        this.context = context;
        layout = resource;
        this.items = objects;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public NavigationMenuItem getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if (row == null) {
            holder = new ViewHolder();
            // The context must be an Activity, since it is cast to one to get the inflater.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            row = inflater.inflate(layout, parent, false);

            holder.accountContainer = (LinearLayout) row.findViewById(R.id.account_header_item_container);
            holder.primaryItemContainer = (LinearLayout) row.findViewById(R.id.primary_menu_item_container);
            holder.secondaryItemContainer = (LinearLayout) row.findViewById(R.id.secondary_menu_item_container);
            holder.dividerContainer = (LinearLayout) row.findViewById(R.id.navigation_menu_divider_container);

            holder.avatar = (ImageView) row.findViewById(R.id.profile_image);
            holder.businessNameTextView = (TextView) row.findViewById(R.id.profile_business_name_text);
            holder.usernameTextView = (TextView) row.findViewById(R.id.profile_username_text);
            holder.primaryItemIcon = (ImageView) row.findViewById(R.id.navigation_menu_primary_icon);
            holder.primaryItemText = (TextView) row.findViewById(R.id.navigation_menu_primary_icon_text);
            holder.secondaryItemIcon = (ImageView) row.findViewById(R.id.navigation_menu_secondary_icon);
            holder.secondaryItemText = (TextView) row.findViewById(R.id.navigation_menu_secondary_icon_text);
            // Storing the holder in the tag lets a recycled row skip the findViewById lookups.
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        NavigationMenuItem menuItem = getItem(position);

        if (menuItem.isAccountElement()) {
            holder.secondaryItemContainer.setVisibility(View.GONE);
            holder.primaryItemContainer.setVisibility(View.GONE);
            holder.accountContainer.setVisibility(View.VISIBLE);
            holder.accountContainer.setClickable(false);

            // Only the first bind copies the names from the item and later binds reuse the cache,
            // so a change made only on the item is not shown until setAccountParameters replaces
            // the cached names.
            if (businessName == null) {
                businessName = menuItem.getBusinessName();
                username = menuItem.getUsername();
            }

            holder.businessNameTextView.setText(businessName);
            holder.usernameTextView.setText(username);

        } else if (menuItem.isPrimaryItem()) {
            holder.secondaryItemContainer.setVisibility(View.GONE);
            holder.primaryItemContainer.setVisibility(View.VISIBLE);
            // Selection is cleared first because a recycled row may still be marked selected from
            // another position.
            holder.primaryItemContainer.setSelected(false);
            holder.accountContainer.setVisibility(View.GONE);

            if (position == selectedItemPosition) {
                holder.primaryItemContainer.setSelected(true);
                holder.secondaryItemContainer.setSelected(false);
            }
            
            holder.primaryItemIcon.setImageDrawable(context.getResources().getDrawable(menuItem.getPrimaryIconResId()));
            holder.primaryItemText.setText(menuItem.getPrimaryIconNameText());

        } else {
            holder.secondaryItemContainer.setVisibility(View.VISIBLE);
            holder.secondaryItemContainer.setSelected(false);
            holder.primaryItemContainer.setVisibility(View.GONE);
            holder.accountContainer.setVisibility(View.GONE);

            if (position == selectedItemPosition) {
                holder.primaryItemContainer.setSelected(false);
                holder.secondaryItemContainer.setSelected(true);
            }

            holder.secondaryItemIcon.setImageDrawable(context.getResources().getDrawable(menuItem.getSecondaryIconResId()));

            String textToBeShown = menuItem.getSecondaryIconNameText();

            // A String switch compares exactly, so only Settings or Setting shows the divider; any
            // other text, including settings in lower case, hides it, and a null text would throw
            // NullPointerException.
            switch (textToBeShown) {
                case "Settings":
                    holder.dividerContainer.setVisibility(View.VISIBLE);
                    break;
                case "Setting":
                    holder.dividerContainer.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.dividerContainer.setVisibility(View.GONE);
                    break;
            }


            holder.secondaryItemText.setText(textToBeShown);
        }

        return row;
    }

    public void setSelectedItemPosition(int selectedItemPosition) {

        // Position 0 is ignored, so calling with 0 keeps the previous selection; any other value,
        // including a negative one or one past the end, is stored and the list is redrawn.
        if (selectedItemPosition != 0) {
            this.selectedItemPosition = selectedItemPosition;
            notifyDataSetChanged();
        }
    }

    public void setAccountParameters(NavigationMenuItem headerItem) {
        businessName = headerItem.getBusinessName();
        username = headerItem.getUsername();
        // Invalidating rather than just notifying a change makes the list rebuild its rows, so the
        // header picks up the new names.
        this.notifyDataSetInvalidated();
    }

    private class ViewHolder {

        public LinearLayout accountContainer, primaryItemContainer, secondaryItemContainer, dividerContainer;
        public ImageView avatar;
        public TextView businessNameTextView, usernameTextView;
        public ImageView primaryItemIcon, secondaryItemIcon;
        public TextView primaryItemText, secondaryItemText;
    }

}
