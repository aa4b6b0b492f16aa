/*
 * Loads the current splash setup (text, logo and splash image) for a token, shows it in a text
 * field and two image views, lets the user replace either image from the gallery, and posts the
 * text and the picked images as base64 to the server. onCreate reads the token, onViewCreated
 * starts the load, and its result both fills the UI and is kept so discard can put it back. An add
 * button records which image it targets and opens the picker. onActivityResult then shows the
 * picked file and encodes it in the background into the logo or splash field that save sends. The
 * save/discard bar appears when the text changes or an image is picked, and is hidden again after
 * save or discard.
 */
package com.torrivia.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torrivia.R;
import com.torrivia.Utils.Constants;
import com.torrivia.Utils.Helper;
import com.torrivia.controller.exception.TorriViaException;
import com.torrivia.controller.network.UpdateSplashConfigRequest;
import com.torrivia.model.network.SplashSetupResponseItem;
import com.torrivia.model.task.SplashActualConfigTask;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigureSplashFragment extends Fragment implements View.OnClickListener {
   private static final String TAG = ConfigureSplashFragment.class.getSimpleName();
   private static final String ACTUAL_TOKEN = "actualToken";

   /**
    * Static, so it is shared by every instance and outlives any one of them. onActivityResult uses
    * it to pick the target view: the bottom button id sends the image to the bottom view, and any
    * other value, including the initial 0, sends it to the upper one.
    */
   private static int chosenViewId;
   private String actualToken;
   private Context context;
   private ImageView bottomImage;
   private ImageView upperImage;
   private ImageView upperButton;
   private ImageView bottomButton;
   private Button saveButton;
   private Button discardButton;
   private EditText splashEdittext;
   private TextWatcher watcher;
   private LinearLayout menuDiscardContainer;
   /**
    * Null until a logo is picked. It is written from a background task and sent as is, so a save
    * with no logo picked passes null to the request.
    */
   private String logoBase64;
   private String imageBase64;
   /**
    * Null until the load answers "OK". Discard restores from it only when it is set.
    */
   private SplashSetupResponseItem.SplashInfoItem initialSplashInfoItem;

   /**
    * The token travels in the arguments bundle so onCreate can read it back, also when the
    * fragment is recreated.
    */
   public static ConfigureSplashFragment newInstance(final String actualToken) {
      ConfigureSplashFragment fragment = new ConfigureSplashFragment();
      Bundle args = new Bundle();
      args.putString(ACTUAL_TOKEN, actualToken);
      fragment.setArguments(args);
      return fragment;
   }

   public ConfigureSplashFragment() {
      // Required empty public constructor
   }

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (getArguments() != null) {
         this.actualToken = getArguments().getString(ACTUAL_TOKEN);
      }
      this.context = getActivity();
      // Keeps the soft keyboard hidden when the window gets focus, although the layout has a text
      // field.
      getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
   }

   @Override
   public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
      final View root = inflater.inflate(R.layout.configure_splash_fragment, container, false);
      this.bottomImage = (ImageView) root.findViewById(R.id.configure_bottom_image);

      this.upperImage = (ImageView) root.findViewById(R.id.configure_upper_image);

      this.upperButton = (ImageView) root.findViewById(R.id.configure_upper_add_button);
      this.upperButton.setOnClickListener(this);

      this.bottomButton = (ImageView) root.findViewById(R.id.configure_bottom_add_button);
      this.bottomButton.setOnClickListener(this);

      this.splashEdittext = (EditText) root.findViewById(R.id.configure_bottom_text_main_hook);
      // Only shows the save/discard bar. On the first load it is attached after the server text is
      // set, so that fill does not show the bar. On discard it is already attached, and the click
      // handler hides the bar again afterwards.
      this.watcher = new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (menuDiscardContainer.getVisibility() == View.INVISIBLE) {
               menuDiscardContainer.setVisibility(View.VISIBLE);
            }
         }

         @Override
         public void afterTextChanged(Editable s) {
         }
      };

      this.menuDiscardContainer = (LinearLayout) root.findViewById(R.id.configure_internet_save_button_container);
      this.saveButton = (Button) root.findViewById(R.id.configure_save_button);
      this.saveButton.setOnClickListener(this);
      this.discardButton = (Button) root.findViewById(R.id.configure_discard_button);
      this.discardButton.setOnClickListener(this);

      return root;
   }

   @Override
   public void onViewCreated(final View view, final Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      initializeUiWithDataFromServer();
   }

   private void initializeUiWithDataFromServer() {
      // onPostExecute runs on the main thread once the task has finished. Any result field other
      // than "OK" in any case, including null, leaves the fields empty and initialSplashInfoItem
      // null.
      SplashActualConfigTask task = new SplashActualConfigTask(context) {
         @Override
         protected void onPostExecute(final SplashSetupResponseItem splashSetupResponseItem) {
            super.onPostExecute(splashSetupResponseItem);
            if ("OK".equalsIgnoreCase(splashSetupResponseItem.getResultField())) {
               initialSplashInfoItem = splashSetupResponseItem.getSplashInfoItem();
               setAllUiField(splashSetupResponseItem.getSplashInfoItem());
            }
         }
      };
      task.execute(actualToken);
   }

   private void setAllUiField(final SplashSetupResponseItem.SplashInfoItem splashInfoItem) {
      String splashText = splashInfoItem.getText();
      Uri logoUri = splashInfoItem.getCompleteLogoUri();
      Uri splashUri = splashInfoItem.getCompleteSplashImageUri();

      // Non-empty server text is shown trimmed, so " Welcome " shows as "Welcome".
      if (!"".equalsIgnoreCase(splashText)) {
         splashEdittext.setText(splashText.trim());
      } else {
         // An empty server text still clears what was typed when discard puts the values back.
         splashEdittext.setText("");
      }
      splashEdittext.addTextChangedListener(watcher);

      // Each image is loaded only when its URI string is non-empty. fit() waits until the view is
      // measured, and centerInside scales the image to fit inside the view while keeping its
      // aspect ratio.
      if (!"".equals(logoUri.toString())) {
         Picasso.with(context)
                 .load(logoUri)
                 .fit()
                 .centerInside()
                 .into(upperImage);
      }

      if (!"".equals(splashUri.toString())) {
         Picasso.with(context)
                 .load(splashUri)
                 .fit()
                 .centerInside()
                 .into(bottomImage);
      }
   }

   @Override
   public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      // Only answers requests started by startExtGallery. A cancelled pick or a null intent
      // changes nothing.
      if (requestCode == Constants.RESULT_LOAD_IMAGE) {
         if (resultCode == getActivity().RESULT_OK && null != data) {
            menuDiscardContainer.setVisibility(View.VISIBLE);
            final String picturePath = retrievePhotoFromGallery(data);
            if (R.id.configure_bottom_add_button == chosenViewId) {
               Picasso.with(context)
                       .load(picturePath)
                       .fit()
                       .centerInside()
                       .into(bottomImage);
               // Encoding runs off the main thread. Until it finishes, imageBase64 keeps its
               // previous value, and a save made in the meantime sends that value.
               new AsyncTask<Void, Void, Void>() {
                  @Override
                  protected Void doInBackground(final Void... params) {
                     imageBase64 = Helper.convertImageToBase64String(picturePath);
                     return null;
                  }
               }.execute();
            } else {
               Picasso.with(context)
                       .load(picturePath)
                       .fit()
                       .centerInside()
                       .into(upperImage);
               new AsyncTask<Void, Void, Void>() {
                  @Override
                  protected Void doInBackground(final Void... params) {
                     logoBase64 = Helper.convertImageToBase64String(picturePath);
                     return null;
                  }
               }.execute();
            }
         }
      }
   }

   private String retrievePhotoFromGallery(final Intent data) {
      Uri selectedImage = data.getData();
      String retrievedPath = Helper.getPath(context, selectedImage);
      return "file://" + retrievedPath;
   }


   @Override
   public void onClick(final View v) {

      // Both add buttons first record their own id as the target and then open the picker. The
      // result comes back later in onActivityResult.
      switch (v.getId()) {
         case R.id.configure_upper_add_button:
            chosenViewId = R.id.configure_upper_add_button;
            startExtGallery();
            break;
         case R.id.configure_bottom_add_button:
            chosenViewId = R.id.configure_bottom_add_button;
            startExtGallery();
            break;
         case R.id.configure_discard_button:
            // The picked images are dropped too; the server values come back only if they loaded.
            logoBase64 = null;
            imageBase64 = null;
            upperImage.setImageDrawable(null);
            bottomImage.setImageDrawable(null);
            if (initialSplashInfoItem != null) setAllUiField(initialSplashInfoItem);
            menuDiscardContainer.setVisibility(View.INVISIBLE);
            break;
         case R.id.configure_save_button:
            sendDataToServer();
            // The bar is hidden at once, before the asynchronous request has answered. Only the
            // toast tells whether the save worked.
            menuDiscardContainer.setVisibility(View.INVISIBLE);
            break;
         default:
            break;
      }
   }

   /**
    * Builds the request on a background thread from the current text field contents and both
    * base64 fields, with null for any image not picked, and sends it as POST. If startRequest
    * throws TorriViaException, the response stays null.
    */
   private void sendDataToServer() {
      new AsyncTask<Void, Void, JSONObject>() {
         @Override
         protected JSONObject doInBackground(final Void... params) {
            JSONObject serverResponse = null;
            UpdateSplashConfigRequest updateSplashConfigRequest =
                    new UpdateSplashConfigRequest(actualToken, splashEdittext.getText().toString(), logoBase64, imageBase64);
            updateSplashConfigRequest.setMethod("POST");
            updateSplashConfigRequest.setRequestBody();
            try {
               serverResponse = updateSplashConfigRequest.startRequest();
            } catch (TorriViaException e) {
               e.printStackTrace();
               Log.e(TAG, "");
            }
            return serverResponse;
         }

         @Override
         protected void onPostExecute(final JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            Log.d(TAG, "Server Response: " + jsonObject);

            // context comes from getActivity in onCreate. The toasts are shown only when it is
            // set.
            if (context != null) {
               String result = null;
               if (jsonObject != null) {
                  try {
                     result = jsonObject.getString("result");
                  } catch (JSONException e) {
                     e.printStackTrace();
                  }
               }
               // Success needs a "result" of "OK" in any case. A null response, a missing key (the
               // JSONException leaves result null) or any other value shows the error toast.
               if ("OK".equalsIgnoreCase(result)) {
                  Toast.makeText(context, context.getString(R.string.config_signin_data_saved), Toast.LENGTH_LONG)
                          .show();
               } else {
                  Toast.makeText(context, context.getString(R.string.config_singin_error_saving_data), Toast.LENGTH_LONG)
                          .show();
               }
            }
         }
      }.execute();
   }

   /**
    * Opens a picker over the shared image store. The chosen item comes back to onActivityResult
    * with RESULT_LOAD_IMAGE as the request code.
    */
   private void startExtGallery() {
      Intent intent = new Intent(Intent.ACTION_PICK,
              android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      // Start the Intent
      startActivityForResult(intent, Constants.RESULT_LOAD_IMAGE);
   }

}
