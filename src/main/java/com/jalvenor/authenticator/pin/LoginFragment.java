/*
 * Collects protocol, server address, domain, username and password and sends them to the server
 * with GetUserLoginDetail; parseLoginResponse, onErrorSSLUnverified and onError are the public
 * handlers for the outcome. A successful reply stores the session token, the address and the
 * lowercased protocol in the shared "MyPrefsFile" preferences, which RaiseQueryFragment reads
 * later, and then starts UpdateUserFcmId. The static dashboardActivity is passed into every login
 * request, so it must be set through newInstance first. After success the fragment finishes a
 * hosting LoginOuterActivity, or shows the query screen in DashboardActivity when the stored
 * CALLBACK is "QUERY".
 */
package com.jalvenor.authenticator.pin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvenor.authenticator.DashboardActivity;
import com.jalvenor.authenticator.R;
import com.jalvenor.authenticator.network.GetUserLoginDetail;
import com.jalvenor.authenticator.network.UpdateUserFcmId;

import org.ksoap2.serialization.SoapObject;


public class LoginFragment extends Fragment {

    EditText input_uname,input_password,input_IP,input_domain_name;
    Button loginButton;
    ProgressBar progressBar;
    TextView errorText;
    /**
     * Static, so every instance shares it. Only newInstance sets it, and newInstanceLoginPage
     * leaves whatever an earlier call stored, or null.
     */
    static DashboardActivity dashboardActivity;
    private RadioButton radioProtocol;
    private RadioGroup radioProtcolGroup;

    /**
     * Assigned in onCreateView, so the response handlers and the dialog can use them only after
     * the view exists.
     */
    SharedPreferences prefs = null;
    SharedPreferences.Editor prefsEditor = null;
    public static final String MY_PREFS_NAME = "MyPrefsFile";

    public static LoginFragment newInstanceLoginPage(){
        LoginFragment fragment = new LoginFragment();
        return fragment;
    }

    public static LoginFragment newInstance(DashboardActivity mainActivity){
        LoginFragment fragment = new LoginFragment();
        dashboardActivity = mainActivity;
        return fragment;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor.
     */
    public LoginFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        // Both objects open the same private file by name, so values written here are visible to
        // RaiseQueryFragment and PinActivity, which use the same name.
        prefs = getActivity().getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        prefsEditor = getActivity().getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();

        loginButton = rootView.findViewById(R.id.btn_login);
        radioProtcolGroup = rootView.findViewById(R.id.radioProtocolGroup);
        input_uname = rootView.findViewById(R.id.input_uname);
        input_password = rootView.findViewById(R.id.input_password);
        input_IP = rootView.findViewById(R.id.input_IP);
        input_domain_name = rootView.findViewById(R.id.input_domain_name);

        progressBar = rootView.findViewById(R.id.loginProgressBar);
        errorText=rootView.findViewById(R.id.errorText);
        progressBar.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);

        // Login button click event
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Nothing is sent unless username, password and address are all filled in. The
                // domain may be empty.
                if(checkFieldsForEmptyValues()) {
                    progressBar.setVisibility(View.VISIBLE);
                    errorText.setTextColor(getResources().getColor(R.color.JalvenorRoyalBlue));
                    errorText.setText("Logging In ...");
                    errorText.setVisibility(View.VISIBLE);

                    int selectedId = radioProtcolGroup.getCheckedRadioButtonId();
                    // The checked radio button is found by ID in the activity's view tree, and its
                    // label text becomes the protocol argument.
                    radioProtocol = getActivity().findViewById(selectedId);

                    // Arguments in order: protocol label, address, domain, username, password, and
                    // "false" for accepting an untrusted certificate. The retry in
                    // onErrorSSLUnverified sends the same values with "true".
                    new GetUserLoginDetail(dashboardActivity, LoginFragment.this).execute(radioProtocol.getText().toString(),
                        input_IP.getText().toString(), input_domain_name.getText().toString(),
                        input_uname.getText().toString(), input_password.getText().toString(), "false");
                }
            }
        });



        return rootView;
    }

    /**
     * Clears the progress state first. A non-empty LastErrorMessage is shown in errorText and
     * nothing is stored. Otherwise the session values are saved, the FCM update starts, and the
     * host screen changes.
     */
    public void parseLoginResponse(SoapObject response)
    {
        progressBar.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        String session_token = response.getPrimitivePropertyAsString("SessionToken");
        String lastErrorMessage = response.getPrimitivePropertyAsString("LastErrorMessage");
        Log.i("Session Token Log :", "Session Token received");

        // A null or empty LastErrorMessage counts as success, whatever SessionToken holds.
        if(lastErrorMessage!=null && !lastErrorMessage.isEmpty()){
            progressBar.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
            errorText.setTextColor(getResources().getColor(R.color.text_focused));
            errorText.setText(lastErrorMessage);
        }
        else{
            Toast.makeText(getActivity(), "Login Success !!!", Toast.LENGTH_SHORT).show();
            errorText.setVisibility(View.GONE);

            // Each apply schedules its own write, and the values end up under SESSION_TOKEN,
            // IP_DNS and PROTOCOL.
            prefsEditor.putString("SESSION_TOKEN", session_token);
            prefsEditor.apply();

            String ip_dns=input_IP.getText().toString();
            prefsEditor.putString("IP_DNS", ip_dns);
            prefsEditor.apply();

            int selectedId=radioProtcolGroup.getCheckedRadioButtonId();
            radioProtocol=getActivity().findViewById(selectedId);
            // Lowercased, so a label such as "HTTPS" is stored as "https", ready for
            // RaiseQueryFragment to put in front of "://".
            String protocol = radioProtocol.getText().toString().toLowerCase();
            prefsEditor.putString("PROTOCOL", protocol);
            prefsEditor.apply();

            // acceptUntrustedSSL becomes "true" only when the stored ALLOW_UNTRUSTED_SSL string
            // exactly equals the new session token. Null or any other value keeps "false".
            String allowUntrustedSSLToken = prefs.getString("ALLOW_UNTRUSTED_SSL", null);
            String acceptUntrustedSSL = "false";
            if(allowUntrustedSSLToken!=null && allowUntrustedSSLToken.equals(session_token)){
                acceptUntrustedSSL = "true";
            }
            // update FCM id
            new UpdateUserFcmId().execute(protocol, ip_dns, session_token,
                "", acceptUntrustedSSL);


            // Close activity for Login
            if(getActivity().getClass()==LoginOuterActivity.class){
                // When hosted by LoginOuterActivity, the whole activity closes. Otherwise the host
                // is cast to DashboardActivity, and the query screen opens only if CALLBACK equals
                // "QUERY", ignoring case.
                getActivity().finish();
            }
            else if(prefs.getString("CALLBACK", "").equalsIgnoreCase("QUERY")){
                ((DashboardActivity)getActivity()).loadRaiseQueryFrag();
            }
        }
    }



    /**
     * Asks whether to go on despite an untrusted certificate authority. OK stores the entered
     * domain under ALLOW_UNTRUSTED_SSL and repeats the login with the flag "true", provided the
     * fields still pass validation. Cancel hides the progress bar and shows a fixed message.
     */
    public void onErrorSSLUnverified(){
        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();

        String errMessage = "The certificate authority is not trusted.";
        String titleStr = "SSL Certificate Error";

        errMessage += " Do you want to continue anyway?";
        alertDialog.setTitle(titleStr);
        alertDialog.setMessage(errMessage);


        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String domainName = input_domain_name.getText().toString();

                // set ALLOW_UNTRUSTED_SSL = null
                prefsEditor.putString("ALLOW_UNTRUSTED_SSL", null).apply();
                // store the entered domain name
                prefsEditor.putString("ALLOW_UNTRUSTED_SSL", domainName).apply();


                // Same request as the login button, except that the last argument is "true".
                if(checkFieldsForEmptyValues()) {
                    progressBar.setVisibility(View.VISIBLE);
                    errorText.setTextColor(getResources().getColor(R.color.JalvenorRoyalBlue));
                    errorText.setText("Logging In ...");
                    errorText.setVisibility(View.VISIBLE);

                    int selectedId = radioProtcolGroup.getCheckedRadioButtonId();
                    radioProtocol = getActivity().findViewById(selectedId);

                    new GetUserLoginDetail(dashboardActivity, LoginFragment.this).execute(radioProtocol.getText().toString(),
                            input_IP.getText().toString(), input_domain_name.getText().toString(),
                            input_uname.getText().toString(), input_password.getText().toString(), "true");
                }
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                progressBar.setVisibility(View.GONE);
                errorText.setVisibility(View.VISIBLE);
                errorText.setTextColor(getResources().getColor(R.color.text_focused));
                errorText.setText("SSL certificate authority not trusted");
            }

        });
        alertDialog.show();
    }

    /**
     * Hides the progress bar and shows a fixed text in errorText.
     */
    public void onError(String message){
        progressBar.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        errorText.setTextColor(getResources().getColor(R.color.text_focused));
        errorText.setText("Error while logging in.");
    }


    /**
     * Checks every field instead of stopping at the first one, so each empty field gets its error
     * marker at once. For example, a blank username and a blank address set two errors and return
     * false. The domain field is not checked.
     */
    private boolean checkFieldsForEmptyValues(){
      String  username = input_uname.getText().toString();
      String  password = input_password.getText().toString();
      String ip_dns = input_IP.getText().toString();

       boolean retVal=true;

        if(username.equals("")){input_uname.setError( "Enter User Name" ); retVal=false;}
        if(password.equals("")){input_password.setError( "Enter Password" ); retVal=false;}
        if(ip_dns.equals("")){ input_IP.setError("Enter IP/DNS"); retVal=false; }
        return retVal;
    }


}
