/*
 * Signs a user in: the sign-in button copies the two text fields into fields and a list, and a
 * LoginTask posts them through LoginServerRequest off the main thread. The result decides between
 * an error toast and success. On success the token, the typed credentials and the profile values
 * are written through ObscuredSharedPref into the private preferences file named
 * SharedPreferences, where NewCouponActivity later reads AuthToken. BasicActivity is then started
 * with the profile values as extras. The progress and credential containers swap visibility around
 * the request and swap back on each failure path, and a text link opens a fixed web page in a
 * browser.
 */
package com.torrivia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrivia.R;
import com.torrivia.Utils.ObscuredSharedPref;
import com.torrivia.controller.exception.TorriViaException;
import com.torrivia.controller.network.LoginServerRequest;
import com.torrivia.model.network.LoginJSONResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends Activity
{

    private static final String TAG = LoginActivity.class.getSimpleName();

    private static final String URL_WEB_PANEL = "https://panel.example/";
    //     Activity views
    private TextView usernameField;
    private TextView passwordField;
    private TextView forgotPasswordText;

    private Button loginButton;
    private LinearLayout progressContainer;
    private LinearLayout credentialContainer;
    /**
     * Holds the last successful response; it is set only in onPostExecute, just before being
     * handed to saveCredentialsAndStartActivity.
     */
    private LoginJSONResponse firstResponse;
    /**
     * Set from the text fields on each sign-in click and read later by
     * saveCredentialsAndStartActivity, so the stored credentials are whatever was typed at the
     * most recent click.
     */
    private String username;
    private String password;



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_login);

        //        setup fields and containers
        progressContainer = (LinearLayout) findViewById(R.id.login_progress_container);
        credentialContainer = (LinearLayout) findViewById(R.id.login_credential_container);

        usernameField = (TextView) findViewById(R.id.login_username_txt);
        passwordField = (TextView) findViewById(R.id.login_password_txt);
        forgotPasswordText = (TextView) findViewById(R.id.login_forget_password_lbl);

        loginButton = (Button) findViewById(R.id.login_signin_button);
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The task reads the username at index 0 and the password at index 1, so the order
                // of the two add calls below must match.
                List<String> parameters = new ArrayList<>();
                username = usernameField.getText().toString();
                password = passwordField.getText().toString();
                parameters.add(username);
                parameters.add(password);
                new LoginTask().execute(parameters);
            }
        });

//        Setup a simple listener to start the web panel in the default browser
        forgotPasswordText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Uri webpage = Uri.parse(URL_WEB_PANEL);
                Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                // resolveActivity returns null when no app can show the page; skipping
                // startActivity then avoids an ActivityNotFoundException, and the click does
                // nothing.
                if (webIntent.resolveActivity(getPackageManager()) != null)
                {
                    startActivity(webIntent);
                }
            }
        });

    }

    /**
     * Setup debug button to use a particular set of credentials
     */
    private void setupDebugButton()
    {
        //        This button is only needed for demo and testing
        debugButton = (Button) findViewById(R.id.login_debug_button);
        // Shows the button and makes each click fill both fields with the debug constants; it does
        // not start a sign-in, so the sign-in button must still be pressed.
        debugButton.setVisibility(View.VISIBLE);
        debugButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                usernameField.setText(DEBUG_USERNAME);
                passwordField.setText(DEBUG_PASSWORD);
            }
        });
    }

    private static final String DEBUG_USERNAME = "<debug-username>";
    private static final String DEBUG_PASSWORD = "<debug-password>";
    private Button debugButton;

    /**
     * Saves the credentials and proceed to the next activity
     *
     * @param response response from the server after login
     */
    private void saveCredentialsAndStartActivity(LoginJSONResponse response)
    {
        //        Save settings required to make other calls
        final SharedPreferences encryptedPref = new ObscuredSharedPref(this, getSharedPreferences("SharedPreferences", Context
                .MODE_PRIVATE));
        // Each value uses its own edit() and apply(), so seven separate asynchronous writes are
        // queued; these key names, AuthToken in particular, are what other screens read back
        // through the same wrapper and file name.
        encryptedPref.edit().putString("AuthToken", response.getDataObject().getToken()).apply();
        encryptedPref.edit().putString("Username", username).apply();
        encryptedPref.edit().putString("Password", password).apply();
        encryptedPref.edit().putString("businessName", response.getDataObject().getBusinessName()).apply();
        encryptedPref.edit().putString("firstName", response.getDataObject().getFirstName()).apply();
        encryptedPref.edit().putString("lastName", response.getDataObject().getLastName()).apply();
        encryptedPref.edit().putString("accountId", response.getDataObject().getAccountId()).apply();


        //        After the first loginResponse is made the activity is closed, the users will use the saved credentials to retrieve info (ex token)
        Intent intent = new Intent(this, BasicActivity.class);
        // The profile values are passed again as extras; the username extra comes from the server
        // response, while the stored Username is the typed one.
        intent.putExtra("businessName", response.getDataObject().getBusinessName());
        intent.putExtra("firstName", response.getDataObject().getFirstName());
        intent.putExtra("lastName", response.getDataObject().getLastName());
        intent.putExtra("accountId", response.getDataObject().getAccountId());
        intent.putExtra("username", response.getDataObject().getUsername());
        startActivity(intent);
    }


    /**
     * Task to check if the log in credential are valid
     */
    private class LoginTask extends AsyncTask<List<String>, Void, LoginJSONResponse>
    {

        @Override
        protected void onPreExecute()
        {
            // Runs on the main thread before doInBackground; the form stays hidden until
            // onCancelled or the KO branch of onPostExecute restores it, and stays hidden on
            // success.
            super.onPreExecute();
            //        Shows the progress circle and hides any EditText
            progressContainer.setVisibility(View.VISIBLE);
            credentialContainer.setVisibility(View.GONE);
        }

        @Override
        protected LoginJSONResponse doInBackground(List<String>... parameters)
        {
            List<String> bodyParam = parameters[0];
            JSONObject response;
            LoginJSONResponse loginJSONResponse = null;

            // setRequestBody is called before startRequest so the credentials are in the body when
            // the request is sent.
            LoginServerRequest serverRequest = new LoginServerRequest(bodyParam.get(0), bodyParam.get(1));
            serverRequest.setRequestBody();
            serverRequest.setMethod("POST");
            try
            {
                response = serverRequest.startRequest();
                // A null JSON object leaves loginJSONResponse null, and that null is returned as
                // is.
                if (response != null)
                {
                    loginJSONResponse = new LoginJSONResponse(response);
                }
            } catch (TorriViaException e)
            {
                Log.e(TAG, "Problem in Task while making the request: " + e.toString());
                // cancel(true) makes AsyncTask call onCancelled with this method's return value,
                // null here, instead of onPostExecute; this is how a request exception reaches the
                // generic error toast.
                cancel(true);
                e.printStackTrace();
            }
            return loginJSONResponse;
        }

        @Override
        protected void onCancelled(LoginJSONResponse jsonResponse)
        {
            // Restores the form whenever the task was cancelled; the toast appears only when no
            // response object was built.
            progressContainer.setVisibility(View.GONE);
            credentialContainer.setVisibility(View.VISIBLE);
            if (jsonResponse == null)
            {
                Toast.makeText(LoginActivity.this, getString(R.string.login_generic_error), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPostExecute(LoginJSONResponse loginJSONResponse)
        {
            // Only a result field equal to KO, ignoring case, counts as failure; any other value,
            // including null, takes the success branch.
            super.onPostExecute(loginJSONResponse);
            //            Check the result of the response to see if the log in was successfully
            if ("KO".equalsIgnoreCase(loginJSONResponse.getResultField()))
            {
                //                Logging Error
                progressContainer.setVisibility(View.GONE);
                credentialContainer.setVisibility(View.VISIBLE);
                final String errorField = loginJSONResponse.getErrorField();
                // ERR002 maps to the wrong-password message and ERR001 to the unknown-username
                // message; any other code, for example ERR003, falls to the generic error.
                switch (errorField)
                {
                    case "ERR002":
                        Toast.makeText(LoginActivity.this, getString(R.string.login_invalid_password), Toast.LENGTH_LONG).show();
                        break;
                    case "ERR001":
                        Toast.makeText(LoginActivity.this, getString(R.string.login_invalid_username), Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(LoginActivity.this, getString(R.string.login_generic_error), Toast.LENGTH_LONG).show();
                        break;
                }

            }
            else
            {
                //                Log in was successfully
                firstResponse = loginJSONResponse;
                // This activity is not finished here; BasicActivity is started on top of it with
                // the form still hidden.
                saveCredentialsAndStartActivity(firstResponse);
            }
        }

    }

}
