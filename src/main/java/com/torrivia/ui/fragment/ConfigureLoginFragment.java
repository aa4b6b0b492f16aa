/*
 * Lets the user edit the sign-in options: a switch for social login, toggles for two provider
 * icons, and three radio buttons. onViewCreated starts SigninActualConfigTask with the token from
 * newInstance. On an "OK" answer the data item is kept as the discard target and copied into the
 * switch and icons. Any change shows a save/discard bar. Save reads the switch and icon states
 * into three 0/1 values and posts them with the configuration id in a background task, while
 * Discard copies the kept item back. Turning the switch off clears the icons, and turning an icon
 * on turns the switch on.
 */
package com.torrivia.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.torrivia.R;
import com.torrivia.controller.exception.TorriViaException;
import com.torrivia.controller.network.UpdateSignInConfigRequest;
import com.torrivia.model.network.SignUpConfigureItem;
import com.torrivia.model.task.SigninActualConfigTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigureLoginFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private static final String TAG = ConfigureSplashFragment.class.getSimpleName();
    private static final String ACTUAL_TOKEN = "actualToken";
    /**
     * actualToken comes from the arguments; signinConfigurationId is set from the fetched item and
     * sent with the update, and it stays null until a fetch succeeds.
     */
    private String actualToken, signinConfigurationId;
    private Context context;


    private SwitchCompat switchSocial;
    private ImageView facebookIcon;
    private ImageView gplusIcon;

    private RadioGroup radioContainer;
    private RadioButton userAccountRadio;
    private RadioButton clickThroughRadio;
    private RadioButton noneRadio;

    private LinearLayout menuDiscardContainer;
    private LinearLayout iconContainer;

    private Button saveButton, discardButton;
    /**
     * The item from the last "OK" fetch; Discard copies it back into the views.
     */
    private SignUpConfigureItem.SignUpDataItem initialItem;


    public static ConfigureLoginFragment newInstance(String actualToken) {
        ConfigureLoginFragment fragment = new ConfigureLoginFragment();
        Bundle args = new Bundle();
        args.putString(ACTUAL_TOKEN, actualToken);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) actualToken = getArguments().getString(ACTUAL_TOKEN);
        // Kept for the toasts shown after the update request ends.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_configure_login, container, false);
        switchSocial = (SwitchCompat) root.findViewById(R.id.configure_login_social_switch);
        switchSocial.setOnCheckedChangeListener(this);
        facebookIcon = (ImageView) root.findViewById(R.id.configure_login_fb_icon);
        facebookIcon.setOnClickListener(this);
        gplusIcon = (ImageView) root.findViewById(R.id.configure_login_gplus_icon);
        gplusIcon.setOnClickListener(this);

        iconContainer = (LinearLayout) root.findViewById(R.id.configure_login_social_icon_container);

        userAccountRadio = (RadioButton) root.findViewById(R.id.config_login_useraccount_radio);
        userAccountRadio.setOnClickListener(this);
        clickThroughRadio = (RadioButton) root.findViewById(R.id.config_login_click_radio);
        clickThroughRadio.setOnClickListener(this);
        noneRadio = (RadioButton) root.findViewById(R.id.config_login_none_radio);
        noneRadio.setOnClickListener(this);

        // The bar is not hidden here; it is hidden once a fetch answers "OK".
        menuDiscardContainer = (LinearLayout) root.findViewById(R.id.configure_internet_save_button_container);
        saveButton = (Button) root.findViewById(R.id.configure_save_button);
        saveButton.setOnClickListener(this);
        discardButton = (Button) root.findViewById(R.id.configure_discard_button);
        discardButton.setOnClickListener(this);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fetch starts only after the views exist, because its onPostExecute writes into them.
        initializeUiWithDataFromServer();
    }

    private void initializeUiWithDataFromServer() {
        new SigninActualConfigTask(context) {
            @Override
            protected void onPostExecute(SignUpConfigureItem signUpConfigureItem) {
                super.onPostExecute(signUpConfigureItem);
                // initialItem is set only on "OK". Before that, a Discard only hides the bar.
                if ("OK".equalsIgnoreCase(signUpConfigureItem.getResultField())) {
                    initialItem = signUpConfigureItem.getSignUpDataItem();
                    initializeUiValues(signUpConfigureItem.getSignUpDataItem());
                    // setChecked in initializeUiValues fires onCheckedChanged when the state
                    // changes, which shows the bar; hiding it after the copy keeps loaded values
                    // from looking like an edit.
                    menuDiscardContainer.setVisibility(View.INVISIBLE);
                }

            }
        }.execute(actualToken);
    }

    /**
     * Copies a server item into the views. With socialEnabled 1, the switch is checked and each
     * icon is activated when its flag is 1. Any other value unchecks the switch; if it was
     * checked, onCheckedChanged then clears the icons.
     */
    private void initializeUiValues(SignUpConfigureItem.SignUpDataItem signUpDataItem) {
        signinConfigurationId = signUpDataItem.getId();
        if (signUpDataItem.getSocialEnabled() == 1) {
            switchSocial.setChecked(true);
            facebookIcon.setActivated(signUpDataItem.getFacebookEnabled() == 1);
            gplusIcon.setActivated(signUpDataItem.getGoogleEnabled() == 1);
        } else switchSocial.setChecked(false);
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every change of the switch shows the bar, whether the user made it or setChecked did.
        menuDiscardContainer.setVisibility(View.VISIBLE);
        // Unchecking clears all children of iconContainer, not only the two icons bound here.
        if (!isChecked) {
            for (int i = 0; i < iconContainer.getChildCount(); i++)
                iconContainer.getChildAt(i).setActivated(false);
        }
    }



    @Override
    public void onClick(View v) {
        // The bar is hidden as soon as the request starts, without waiting for the answer.
        if (v.getId() == R.id.configure_save_button) {
            collectAndSendDataToServer();
            menuDiscardContainer.setVisibility(View.INVISIBLE);
            return;
        } else if (v.getId() == R.id.configure_discard_button) {
            // Before a successful fetch there is nothing to restore, so only the bar is hidden.
            // Afterwards, setChecked may show the bar through onCheckedChanged, and the next line
            // hides it again.
            if (initialItem != null) initializeUiValues(initialItem);
            menuDiscardContainer.setVisibility(View.INVISIBLE);
            return;
        }

        // A radio choice only shows the bar; collectAndSendDataToServer sends no value for it.
        if (v.getId() == R.id.config_login_useraccount_radio || v.getId() == R.id.config_login_click_radio || v.getId() == R.id.config_login_none_radio)
            menuDiscardContainer.setVisibility(View.VISIBLE);
        else {
            // Any other view reaching this branch is a provider icon, whose activated state serves
            // as its on/off toggle.
            menuDiscardContainer.setVisibility(View.VISIBLE);
            if (v.isActivated()) {
                v.setActivated(false);
                // The switch is turned off only when exactly 4 children of iconContainer are inactive.
                int inactiveCounter = 0;
                for (int i = 0; i < iconContainer.getChildCount(); i++)
                    if (!iconContainer.getChildAt(i).isActivated()) inactiveCounter++;
                // Turning the switch off fires onCheckedChanged, which also clears every icon.
                if (inactiveCounter == 4 && switchSocial.isChecked())
                    //si disattiva lo switch
                    switchSocial.setChecked(false);
            } else {
                v.setActivated(true);
                // Checking the switch fires onCheckedChanged with true, which only shows the bar
                // and leaves the icons as they are.
                if (!switchSocial.isChecked())
                    //si attiva lo switch
                    switchSocial.setChecked(true);
            }

        }
    }


    private void collectAndSendDataToServer() {
        // The values are read from the views on the main thread and captured as finals for the
        // background task.
        final int socialValue, facebookValue, gplusValue;
        // With the switch off, all three values are 0 whatever the icons show. With it on, an
        // active facebookIcon and an inactive gplusIcon give 1, 1, 0.
        if (switchSocial.isChecked()) {
            socialValue = 1;
            if (facebookIcon.isActivated())
                facebookValue = 1;
            else facebookValue = 0;

            if (gplusIcon.isActivated())
                gplusValue = 1;
            else gplusValue = 0;
        } else {
            socialValue = 0;
            facebookValue = 0;
            gplusValue = 0;
        }

        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject serverResponse = null;
                // A TorriViaException from startRequest is printed and leaves the response null.
                UpdateSignInConfigRequest updateSignInConfigRequest = new UpdateSignInConfigRequest(actualToken, signinConfigurationId, socialValue, facebookValue, gplusValue);
                updateSignInConfigRequest.setMethod("POST");
                updateSignInConfigRequest.setRequestBody();
                try {
                    serverResponse = updateSignInConfigRequest.startRequest();
                } catch (TorriViaException e) {
                    e.printStackTrace();
                }
                return serverResponse;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                String result = null;
                // Without a context, no toast is shown and nothing is logged.
                if (context != null) {

                    if (jsonObject != null) {
                        try {
                            result = jsonObject.getString("result");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // A null response, a missing "result" key, or any value other than "OK" (case
                    // ignored) gives the error toast.
                    if ("OK".equalsIgnoreCase(result))
                        Toast.makeText(context, context.getString(R.string.config_signin_data_saved), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(context, context.getString(R.string.config_singin_error_saving_data), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "Server Response: " + jsonObject);


                }
            }
        }.execute();

    }


}
