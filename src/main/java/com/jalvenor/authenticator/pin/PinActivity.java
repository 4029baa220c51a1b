/*
 * Runs a four-digit PIN screen in three modes chosen by the intent's MPIN_SCREEN_TYPE_NAME extra:
 * configure, confirm and enter. Configure keeps the typed PIN in memory and switches to confirm.
 * Confirm saves it under "MPIN" when both entries match and then opens DashboardActivity. Enter
 * compares the typed PIN with the saved one and then opens the screen that matches the intent's
 * notification type, or the dashboard. configActivity must run after every mode change, because it
 * sets the title, masking and button visibility. Back from confirm returns to configure; in the
 * other modes, two presses within two seconds are needed to leave.
 */
package com.jalvenor.authenticator.pin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.goodiebag.pinview.Pinview;
import com.jalvenor.authenticator.DashboardActivity;
import com.jalvenor.authenticator.FcmMessagingService;
import com.jalvenor.authenticator.LoadUrlActivity;
import com.jalvenor.authenticator.NotifType;
import com.jalvenor.authenticator.R;
import com.jalvenor.authenticator.ReadNotifActivity;
import com.jalvenor.authenticator.SendResponseActivity;
import com.jalvenor.authenticator.utils.CommonUtils;
import com.jalvenor.authenticator.utils.JalvenorConstants;
import com.jalvenor.authenticator.utils.MobilePINScreenType;

public class PinActivity extends AppCompatActivity {

    ImageButton proceedButton;
    Pinview pinView;
    Button touchIdButton;
    TextView orTextView;

    /**
     * Same file name as in LoginFragment, so MPIN is stored beside the session values.
     */
    private static final String MY_PREFS_NAME = "MyPrefsFile";

    SharedPreferences.Editor editor;
    /**
     * Holds the first entry between configure and confirm, and stays empty until then.
     */
    String configPinStr = "";
    Intent sourceIntent;


    /**
     * Static, so the mode is shared across instances. onCreate overwrites it from the intent
     * extra.
     */
    private static String screenTypeStr = MobilePINScreenType.CONFIGURE_MPIN.toString();

    /**
     * Set by the first back press outside confirm mode and cleared by a Handler callback two
     * seconds later.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pin);

        sourceIntent = getIntent();
        screenTypeStr  = sourceIntent.getStringExtra(JalvenorConstants.MPIN_SCREEN_TYPE_NAME);

        Toolbar toolbar = findViewById(R.id.toolbar_lightactionbar);
        setSupportActionBar(toolbar);

        proceedButton = findViewById(R.id.proceedButton);
        touchIdButton = findViewById(R.id.touchIdBuutton);
        pinView = findViewById(R.id.pinview);
        orTextView = findViewById(R.id.orTextView);

        editor = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            String typedPinStr = pinView.getValue();

                // Each branch compares the mode with the enum's toString text, so the extra must
                // carry exactly those values.
                if(screenTypeStr.equals(MobilePINScreenType.CONFIGURE_MPIN.toString())){
                    // Only an exact length of 4 moves on. For example, "123" shows a toast and
                    // stays in configure mode.
                    if(typedPinStr.length() == 4){
                        // Save current code
                        configPinStr = typedPinStr;

                        screenTypeStr = MobilePINScreenType.CONFIRM_MPIN.toString();
                        // Configure toolbar and pin view
                        configActivity();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please enter a 4-digit PIN", Toast.LENGTH_SHORT).show();
                    }

                } else if(screenTypeStr.equals(MobilePINScreenType.CONFIRM_MPIN.toString())){
                    // The confirm entry must exactly equal the stored first entry. On a mismatch
                    // the mode stays confirm, so the user can try again.
                    if(configPinStr.equals(typedPinStr)){
                        // The 2 codes match

                        // Save user preference here
                        editor.putString("MPIN",typedPinStr);
                        editor.apply();

                        CommonUtils.hideKeyboard(PinActivity.this.getBaseContext(), getCurrentFocus());

                        // Kill activity
                        PinActivity.this.finish();

                        // Start dashboard Activity
                        Intent i = new Intent(PinActivity.this, DashboardActivity.class);
                        // CLEAR_TOP with NEW_TASK removes any activities above an existing
                        // dashboard in its task.
                        i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_NEW_TASK );
                        startActivity(i);

                    } else {
                        // The 2 codes do not match. Show error message
                        Toast.makeText(getApplicationContext(), "PINs don't match !!!", Toast.LENGTH_SHORT).show();

                    }
                } else if(screenTypeStr.equals(MobilePINScreenType.ENTER_MPIN.toString())){
                    // The saved MPIN is read at each press, and a match routes by the message type
                    // extra.
                    if(getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).getString("MPIN", null).equals(typedPinStr)){
                        // hide keyboard
                        CommonUtils.hideKeyboard(PinActivity.this.getBaseContext(), getCurrentFocus());

                        // Kill activity
                        String msgType = sourceIntent.getStringExtra(FcmMessagingService.KEY_MSG_TYPE);
                        // finish is called before the next screen starts, so this activity leaves
                        // the back stack.
                        PinActivity.this.finish();


                        // Types match by prefix, checked in this order: TYPE_1 opens
                        // ReadNotifActivity with the title; TYPE_2 opens SendResponseActivity with
                        // the title, reply URL and notification id; TYPE_3 opens LoadUrlActivity
                        // with the URL. A null or any other value opens the dashboard.
                        if(msgType!=null && msgType.startsWith(NotifType.TYPE_1.strVal)) {
                            // Start read notification Activity
                            String messageTitle = sourceIntent.getStringExtra("messageTitle");

                            Intent i = new Intent(PinActivity.this, ReadNotifActivity.class);
                            i.putExtra("messageTitle", messageTitle);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                        else if(msgType!=null && msgType.startsWith(NotifType.TYPE_2.strVal)) {
                            // Start send response Activity
                            String messageTitle = sourceIntent.getStringExtra("messageTitle");
                            String replyUrl = sourceIntent.getStringExtra("replyUrl");
                            String notifId = sourceIntent.getStringExtra("notifId");

                            Intent i = new Intent(PinActivity.this, SendResponseActivity.class);
                            i.putExtra("messageTitle", messageTitle);
                            i.putExtra("replyUrl", replyUrl);
                            i.putExtra("notifId", notifId);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                        else if(msgType!=null && msgType.startsWith(NotifType.TYPE_3.strVal)) {
                            // Start load URL Activity
                            String weburl = sourceIntent.getStringExtra("weburl");

                            Intent i = new Intent(PinActivity.this, LoadUrlActivity.class);
                            i.putExtra("weburl", weburl);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                        else {
                            // Start dashboard Activity
                            Intent i = new Intent(PinActivity.this, DashboardActivity.class);
                            i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_NEW_TASK );
                            startActivity(i);
                        }

                    } else {

                        Toast.makeText(getApplicationContext(), "Wrong PIN !!!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Shows the proceed button once four digits are present; this listener never hides it.
        pinView.setPinViewEventListener(new Pinview.PinViewEventListener() {
            @Override
            public void onDataEntered(Pinview pinView, boolean fromUser) {
                String typedPinStr = PinActivity.this.pinView.getValue();
                if(typedPinStr.length() == 4){
                    proceedButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Opens FingerPrintActivity without finishing this activity.
        touchIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide keyboard before moving to next activity
                CommonUtils.hideKeyboard(PinActivity.this.getBaseContext(), getCurrentFocus());


                // Launch fingerprint activity
                Intent fingerPrintIntent = new Intent(PinActivity.this, FingerPrintActivity.class);
                PinActivity.this.startActivity(fingerPrintIntent);
            }
        });


        configActivity();
    }

    /**
     * Applies the current mode's look, with titles taken from string resources. Configure puts a
     * stored four-digit first entry back into the view, which covers returning from confirm with
     * Back. Confirm clears the view and hides proceed until four digits are typed again. Enter
     * masks the digits.
     */
    private void configActivity() {
        getSupportActionBar().setTitle("");
        Toolbar toolbar = PinActivity.this.findViewById(R.id.toolbar_lightactionbar);


        // Configure Title text view
        TextView appTitleTextView = toolbar.findViewById(R.id.toolbar_title);
        String titleStr;


        if(screenTypeStr.equals(MobilePINScreenType.CONFIGURE_MPIN.toString())){
            titleStr = getString(R.string.TITLE_CONFIG_PIN);
            appTitleTextView.setText(titleStr);


            // For example, after "1234" then Back from confirm, configPinStr is "1234", so the
            // view is refilled and proceed is shown.
            if(configPinStr.length() == 4){
                pinView.setValue(configPinStr);
                proceedButton.setVisibility(View.VISIBLE);
            }

            touchIdButton.setVisibility(View.VISIBLE);
            pinView.setPassword(false);
            orTextView.setVisibility(View.VISIBLE);


        } else if(screenTypeStr.equals(MobilePINScreenType.CONFIRM_MPIN.toString())){
            titleStr = getString(R.string.TITLE_CONFIRM_PIN);
            appTitleTextView.setText(titleStr);

            pinView.setValue("");
            proceedButton.setVisibility(View.GONE);
            touchIdButton.setVisibility(View.GONE);
            pinView.setPassword(false);
            orTextView.setVisibility(View.INVISIBLE);
        }
        else if(screenTypeStr.equals(MobilePINScreenType.ENTER_MPIN.toString())){
            titleStr = getString(R.string.TITLE_ENTER_PIN);
            appTitleTextView.setText(titleStr);

            pinView.setPassword(true);

            touchIdButton.setVisibility(View.GONE);
            orTextView.setVisibility(View.INVISIBLE);
        }

    }


    @Override
    public void onBackPressed() {
        // In confirm mode Back returns to configure instead of leaving, and configActivity refills
        // the first entry.
        if(screenTypeStr.equals(MobilePINScreenType.CONFIRM_MPIN.toString())){

            screenTypeStr = MobilePINScreenType.CONFIGURE_MPIN.toString();

            // Configure toolbar and pin view
            configActivity();
        }
        else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }

            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

            // The Handler runs the reset after 2000 ms. A second press inside that window calls
            // super and leaves.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 2000);
        }
    }

}
