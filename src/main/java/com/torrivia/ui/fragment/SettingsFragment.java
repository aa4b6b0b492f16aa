/*
 * Shows a settings list whose rows appear only after an account-info request, started in onCreate
 * with a token read through ObscuredSharedPref, returns a result field of OK. SettingsAdapter
 * renders each SettingsItems object as a header, a checkbox row or a title-and-summary row.
 * Tapping the privacy, terms or web panel row loads a fixed page into a WebView that shares the
 * screen with the list. The WebView is hidden again on pause, on resume and on a tap on any other
 * row, and it also serves as the list's empty view.
 */
package com.torrivia.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.torrivia.R;
import com.torrivia.Utils.ObscuredSharedPref;
import com.torrivia.model.network.AccountInfoData;
import com.torrivia.model.task.AccountInfoRequestTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SettingsFragment extends ListFragment {

    /**
     * Pages for the terms row (position 4), the privacy row (position 3) and the web panel row
     * (position 6), picked by position in onListItemClick.
     */
    private static final String URL_TERMS = "https://portal.example/eula";
    private static final String URL_PRIVACY = "https://portal.example/privacy";
    private static final String URL_WEB_PANEL = "https://portal.example/";

    private WebView webView;
    private List<SettingsItems> items;
    private SettingsAdapter adapter;
    private Context context;
    /**
     * Filled from preferences in onCreate before the request starts; if no token is stored it
     * stays null and is sent as null.
     */
    private String actualToken;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured before the token is read; retrieveTokenFromPref must come before execute,
        // because execute takes actualToken's value at that moment.
        context = getActivity();
        retrieveTokenFromPref();
		/*
         * call for getting the AccountInfoData from server
		 */

        new AccountInfoRequestTask(context) {

            @Override
            protected void onPostExecute(AccountInfoData result) {
                super.onPostExecute(result);
                // Runs when the request completes, possibly after the view is gone; the adapter is
                // set only then, so the list stays empty until the server answers with "OK". A
                // fragment that was left and detached meanwhile has no resources to fill them from.
                if (getActivity() != null && "OK".equalsIgnoreCase(result.getResultField())) fillItems(result);
            }
        }

                .execute(actualToken);
    }

    @Override
    public void onResume() {
        super.onResume();

        // webView is assigned in onCreateView, which runs before onResume; hiding it here shows
        // the list again when the user comes back.
        if (webView.getVisibility() == View.VISIBLE)
            webView.setVisibility(View.GONE);
    }

    private void fillItems(AccountInfoData data) {


        // A new list and adapter are built on each successful response, replacing any earlier
        // ones.
        items = new ArrayList<SettingsItems>();


        // Parses server text made of year-month-day plus 24-hour time and reformats it as day,
        // short month name and year; both formats use the default locale, so month names follow
        // the device language.
        SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        Date date;

        // Indexes 0 to 7 here are the positions onListItemClick switches on (3 privacy, 4 terms, 6
        // web panel), so reordering rows means changing that switch as well.
        items.add(0, new SettingsItems(true, false, getResources().getString(R.string.pref_feedback_title), null, null));
        items.add(1, new SettingsItems(false, true, null, getResources().getString(R.string.pref_flurry_title), getResources().getString(R.string.pref_flurry_summary)));
        items.add(2, new SettingsItems(true, false, "Info", null, null));
        items.add(3, new SettingsItems(false, false, null, getResources().getString(R.string.pref_privacy_title), null));
        items.add(4, new SettingsItems(false, false, null, getResources().getString(R.string.pref_terms_title), null));
        items.add(5, new SettingsItems(false, false, null, getResources().getString(R.string.pref_version_title), "1.0"));
        items.add(6, new SettingsItems(false, false, null, getResources().getString(R.string.pref_web_control_panel), null));
        String dateString;
        try{
            // A start date that does not match the server pattern falls back to the
            // pref_account_summary string.
            date = serverDateFormat.parse(data.getAccountInfoDataObject().getAccountStart());
            dateString = displayDateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            dateString = getResources().getString(R.string.pref_account_summary);
        }
        items.add(7, new SettingsItems(false, false, null, getResources().getString(R.string.pref_account_title), dateString));

        // setListAdapter swaps in the rows; before this the list is empty and its empty view is
        // shown.
        adapter = new SettingsAdapter(getActivity(), R.layout.row_settings, items);
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters are not applied by a parent
        // here.
        View v = inflater.inflate(R.layout.settings_layout, null);
        // Carrying android.R.id.empty makes ListFragment use this WebView as the list's empty
        // view; onListItemClick also loads pages into it.
        webView = (WebView) v.findViewById(android.R.id.empty);

        return v;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getListView needs the created view, which is why this runs in onViewCreated rather than
        // in onCreateView.
        getListView().setBackgroundColor(getResources().getColor(R.color.color_background_list));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Positions follow fillItems; any other row, headers included, hides the WebView again.
        switch (position) {
            case 3:
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(URL_PRIVACY);
                break;
            case 4:
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(URL_TERMS);
                break;
            case 6:
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(URL_WEB_PANEL);
                break;
            default:
                webView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onPause() {
        // Hidden before pausing, so the list is what shows when the fragment returns.
        webView.setVisibility(View.GONE);
        super.onPause();
    }

    /**
     * Row model: in SettingsAdapter isHeader takes precedence over isCheckbox, headerText is read
     * only for header rows, and titleText and summaryText only for the others.
     */
    public class SettingsItems {

        public boolean isHeader;
        public boolean isCheckbox;
        public String headerText;
        public String titleText;
        public String summaryText;

        public SettingsItems(boolean isHeader, boolean isCheckbox, @Nullable String headerText, @Nullable String titleText, String summaryText) {
            this.isHeader = isHeader;
            this.isCheckbox = isCheckbox;
            this.headerText = headerText;
            this.titleText = titleText;
            this.summaryText = summaryText;
        }
    }

    public class SettingsAdapter extends ArrayAdapter<SettingsItems> {

        private Context context;
        private int resource;
        /**
         * Holds the same list that is passed to super; getCount and getItem read it directly.
         */
        List<SettingsItems> items = new ArrayList<SettingsItems>();

        public SettingsAdapter(Activity context, int resource, List<SettingsItems> objects) {
            super(context, resource, objects);
            this.context = context;
            this.resource = resource;
            this.items = objects;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public SettingsItems getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A holder is created on every call, but for a recycled row it is replaced by the one
            // in the row's tag, so each row view keeps the holder made when it was inflated.
            ViewHolder holder = new ViewHolder();
            SettingsItems item = items.get(position);
            if(convertView==null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(resource, parent, false);
                holder.header = (TextView) row.findViewById(R.id.row_pref_header);
                holder.checkBox = (CheckBox) row.findViewById(R.id.row_pref_checkbox);
                holder.title = (TextView) row.findViewById(R.id.row_pref_title);
                holder.summary = (TextView) row.findViewById(R.id.row_pref_summary);
                row.setTag(holder);

            }
            else {
                holder= (ViewHolder) row.getTag();
            }



            // Every branch sets all four visibilities, because a recycled row may come from a
            // different row type.
            if (item.isHeader) {
                holder.header.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
                holder.summary.setVisibility(View.GONE);

                holder.header.setText(item.headerText);

            } else if (item.isCheckbox) {
                // Checkbox rows set only the title and summary; the checkbox's checked state is
                // left as the view already has it.
                holder.header.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.summary.setVisibility(View.VISIBLE);

                holder.title.setText(item.titleText);
                holder.summary.setText(item.summaryText);
            } else {
                // Plain rows show a title and summary; a null summary, as on the privacy, terms
                // and web panel rows, shows as empty text.
                holder.header.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
                holder.title.setVisibility(View.VISIBLE);
                holder.summary.setVisibility(View.VISIBLE);

                holder.title.setText(item.titleText);
                holder.summary.setText(item.summaryText);

            }

            return row;
        }

        /**
         * Caches the four child views so that findViewById runs only when a row is first inflated.
         */
        private class ViewHolder {
            public TextView header;
            public CheckBox checkBox;
            public TextView title;
            public TextView summary;
        }
    }
    /**
     * Reads the AuthToken key through ObscuredSharedPref, wrapped around a private
     * SharedPreferences file; a missing key gives null.
     */
    private void retrieveTokenFromPref(){
        SharedPreferences preferences = getActivity().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);

        ObscuredSharedPref obscuredSharedPref = new ObscuredSharedPref(getActivity(),preferences);
        actualToken = obscuredSharedPref.getString("AuthToken", null);

    }
}
