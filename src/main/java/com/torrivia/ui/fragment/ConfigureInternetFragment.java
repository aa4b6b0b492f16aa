/*
 * Shows a picker for the chosen internet plan, loads the current plan from the server, and lets
 * the user save or discard changes. onCreate starts InternetPlanActualConfigTask with the token
 * passed to newInstance. On an "OK" answer it keeps the profile and its chosen plan, and moves the
 * picker to that plan's step. Dragging the picker shows a save/discard bar. Save maps the picker
 * step to a plan id and posts it in a background task. Discard puts the picker back to the plan
 * loaded first, and either button hides the bar again.
 */
package com.torrivia.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torrivia.R;
import com.torrivia.controller.exception.TorriViaException;
import com.torrivia.controller.network.UpdateInternetPlanConfigRequest;
import com.torrivia.model.network.InternetProfileItem;
import com.torrivia.model.task.InternetPlanActualConfigTask;
import com.torrivia.ui.views.CircledPicker;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigureInternetFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = ConfigureSplashFragment.class.getSimpleName();
    /**
     * Read from the arguments in onCreate and sent with both the plan fetch and the update
     * request.
     */
    private String actualToken;
    private Context context;

    private CircledPicker circledPicker;
    private LinearLayout menuSaveDiscard;
    private Button saveButton, discardButton;
    /**
     * Set only by an "OK" fetch answer; while it is null, Save shows the error toast and sends
     * nothing.
     */
    private InternetProfileItem internetProfileItem;
    /**
     * The plan loaded from the server, kept so Discard can restore it; it is null when the fetch
     * failed, has not ended, or the profile has no chosen plan.
     */
    private InternetProfileItem.SingleInternetPlan initialPlan;

    /**
     * The token goes into the fragment's arguments so that onCreate can read it back.
     */
    public static ConfigureInternetFragment newInstance(String actualToken) {
        ConfigureInternetFragment fragment = new ConfigureInternetFragment();
        Bundle args = new Bundle();
        args.putString("actualToken", actualToken);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) actualToken = getArguments().getString("actualToken");
            context = getActivity();
            // The fetch starts once per fragment instance; a non-"OK" answer leaves the profile
            // and initial plan null.
            new InternetPlanActualConfigTask(context){
                @Override
                protected void onPostExecute(InternetProfileItem internetProfileItem) {
                    super.onPostExecute(internetProfileItem);
                    if ("OK".equalsIgnoreCase(internetProfileItem.getResultField())) {
                        ConfigureInternetFragment.this.internetProfileItem = internetProfileItem;
                        InternetProfileItem.SingleInternetPlan chosenPlan = internetProfileItem.getChosenPlan();
                        ConfigureInternetFragment.this.initialPlan = chosenPlan;
                        setPickerValueCorrectly(chosenPlan);
                    }
                }
            }.execute(actualToken);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.configure_internet_fragment, container, false);
        circledPicker = (CircledPicker) root.findViewById(R.id.configure_internet_picker);
        menuSaveDiscard = (LinearLayout) root.findViewById(R.id.configure_internet_save_button_container);
        // The bar starts hidden and is shown only by a drag on the picker.
        menuSaveDiscard.setVisibility(View.INVISIBLE);
        saveButton = (Button) root.findViewById(R.id.configure_save_button);
        saveButton.setOnClickListener(this);
        discardButton = (Button) root.findViewById(R.id.configure_discard_button);
        discardButton.setOnClickListener(this);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        circledPicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a drag shows the bar; a plain tap does not. Returning false leaves the
                // event to the picker, so it still moves.
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                    menuSaveDiscard.setVisibility(View.VISIBLE);
                return false;
            }
        });
    }


    /**
     * Picker steps are 0 for no plan or an unknown name, then 1 to 7 for "30min" through "24h" in
     * that order; for example, "2h" puts the picker at 3. The plan object itself is handed to the
     * picker whatever the step.
     */
    private void setPickerValueCorrectly(InternetProfileItem.SingleInternetPlan chosenPlan) {
        if (chosenPlan == null) circledPicker.setValue(0f);
        else {
            switch (chosenPlan.getName()) {
                case "30min":
                    circledPicker.setValue(1f);
                    break;
                case "1h":
                    circledPicker.setValue(2f);
                    break;
                case "2h":
                    circledPicker.setValue(3f);
                    break;
                case "3h":
                    circledPicker.setValue(4f);
                    break;
                case "6h":
                    circledPicker.setValue(5f);
                    break;
                case "12h":
                    circledPicker.setValue(6f);
                    break;
                case "24h":
                    circledPicker.setValue(7f);
                    break;
                default:
                    circledPicker.setValue(0f);
                    break;
            }
        }
        circledPicker.setActualSelectedPlan(chosenPlan);
    }



    @Override
    public void onClick(View v) {
        // Only the save and discard buttons use this listener.
        switch (v.getId()) {
            case R.id.configure_save_button:
                // Without a loaded profile there is no plan id to send, so the save fails at once.
                if (internetProfileItem != null) sendDataAndNotifyUser();
                else Toast.makeText(context, context.getString(R.string.config_singin_error_saving_data), Toast.LENGTH_LONG).show();
                break;
            case R.id.configure_discard_button:
                setPickerValueCorrectly(initialPlan);
                break;
        }
        // Runs for both buttons, so the bar is hidden even when the save was refused.
        menuSaveDiscard.setVisibility(View.INVISIBLE);
    }

    private void sendDataAndNotifyUser() {
        // The picker value is read here on the main thread and truncated to int; the background
        // code uses only this copy and the list taken below.
        final int value = (int) circledPicker.getValue();
        final List<InternetProfileItem.SingleInternetPlan> allAvailableInternetPlan = internetProfileItem.getAllAvailableInternetPlan();
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject serverResponse = null;
                String idToSend;
                // Step N stands for the Nth plan of the server's list, at index N-1. Steps 0 and 8
                // send "0", and so does a step beyond the list: with 5 plans, step 3 sends the id
                // at index 2, while with 2 plans it sends "0".
                switch (value) {
                    case 0:
                    case 8:
                        idToSend = "0";
                        break;
                    default:
                        if (allAvailableInternetPlan.size() < value)
                            idToSend = "0";
                        else idToSend = allAvailableInternetPlan.get(value - 1).getId();
                        break;
                }

                // setMethod and setRequestBody are called before startRequest; a TorriViaException
                // is printed and leaves the response null.
                UpdateInternetPlanConfigRequest updateInternetPlanConfigRequest = new UpdateInternetPlanConfigRequest(actualToken, idToSend);
                updateInternetPlanConfigRequest.setMethod("POST");
                updateInternetPlanConfigRequest.setRequestBody();
                try {
                    serverResponse = updateInternetPlanConfigRequest.startRequest();
                } catch (TorriViaException e) {
                    e.printStackTrace();
                }
                return serverResponse;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                String result = null;
                // context is the activity taken in onCreate; when it is null, no toast is shown
                // and nothing is logged.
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
