/*
 * Runs the main screen, swapping one fragment at a time into a single frame layout. It shows the
 * account list when stored accounts exist and the UID/QR setup fragment otherwise. This choice is
 * made again on every onResume, after logout, and when the list fragment reports that all accounts
 * were removed. Shared state lives in one SharedPreferences file: a CALLBACK value controls
 * back-stack and back-button handling, and logout clears the session keys. A static field exposes
 * the most recently created instance through getInstance().
 */
package com.jalvenor.authenticator;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.jalvenor.authenticator.models.JalvenorAccount;
import com.jalvenor.authenticator.pin.LoginFragment;
import com.jalvenor.authenticator.pin.LoginOuterActivity;
import com.jalvenor.authenticator.pin.RaiseQueryFragment;
import com.jalvenor.authenticator.pin.UID_QR_Fragment;
import com.jalvenor.authenticator.utils.AccountsDataHandler;

public class DashboardActivity extends AppCompatActivity implements ManageAccountsFragment.ManageAccountsListener {

    /**
     * LoadUrlActivity opens the same preferences file by its literal name, so that literal and
     * this constant must stay equal.
     */
    public static final String MY_PREFS_NAME = "MyPrefsFile";
    SharedPreferences prefs = null;
    SharedPreferences.Editor prefsEditor = null;
    private Menu mOptionsMenu;

    /**
     * Set by the first back press and cleared 2000 ms later by a posted runnable. See
     * onBackPressed.
     */
    boolean doubleBackToExitPressedOnce = false;

    static DashboardActivity dashboardActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        Toolbar toolbar = findViewById(R.id.toolbar_dashboard);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowTitleEnabled(false);

        // Assigned in onCreate and never cleared, so getInstance() returns the last created
        // instance, or null before any onCreate.
        dashboardActivity = this;
        prefs = this.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);

        SharedPreferences pref = this.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        // This editor is used by onBackPressed to remove CALLBACK.
        prefsEditor = pref.edit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Deciding again on every resume means the right fragment shows after another screen has
        // added or removed accounts.
        loadCorrectFrag();
    }

    public void loadCorrectFrag () {
        // Display account list or register user
        boolean isAccountsStored = false;
        // A null array and an empty array both count as having no accounts.
        JalvenorAccount[] jalvenorAccountArr = AccountsDataHandler.getAccounts(this);
        if (jalvenorAccountArr != null) {
            if (jalvenorAccountArr.length > 0) {
                isAccountsStored = true;
            }
        }
        if (isAccountsStored) {
            loadManageAccountsFrag();
        } else {
            loadUidFrag();
        }
    }

    public void loadUidFrag () {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        UID_QR_Fragment uid_qr_fragment = UID_QR_Fragment.newInstance();
        fragmentTransaction.replace(R.id.frame_layout, uid_qr_fragment);
        String callback = this.getSharedPreferences(DashboardActivity.MY_PREFS_NAME, MODE_PRIVATE).getString("CALLBACK", null);
        // When CALLBACK equals "UID_CONFIG", the setup fragment goes on the back stack so that
        // back pops it. With no value or any other value, it simply replaces the current fragment.
        if ((callback != null)&&(callback.equals("UID_CONFIG"))) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();
    }

    public void loadManageAccountsFrag () {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        ManageAccountsFragment manageAccountsFragment = ManageAccountsFragment.newInstance();
        fragmentTransaction.replace(R.id.frame_layout, manageAccountsFragment);
        // Never added to the back stack, so back from the list reaches the double-press exit logic
        // in onBackPressed.
        fragmentTransaction.commit();
    }

    public void loadRaiseQueryFrag() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        RaiseQueryFragment raiseQueryFragment = RaiseQueryFragment.newInstance(this);
        fragmentTransaction.replace(R.id.frame_layout, raiseQueryFragment);
        fragmentTransaction.commit();
    }

    public void loadLoginFrag () {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        LoginFragment loginFragment = LoginFragment.newInstance(this);
        fragmentTransaction.replace(R.id.frame_layout, loginFragment);
        fragmentTransaction.commit();
    }

    private void configMenuItems () {
        if (mOptionsMenu != null) {
            // Items are found by position in menu_main, not by id, so whatever sits at positions
            // 2, 3 and 4 is hidden. getItem throws if the menu has fewer than five items.
            MenuItem miSettings = mOptionsMenu.getItem(2);
            miSettings.setVisible(false);
            MenuItem miLogout = mOptionsMenu.getItem(3);
            miLogout.setVisible(false);
            MenuItem miLogin = mOptionsMenu.getItem(4);
            miLogin.setVisible(false);
        }
    }

    /**
     * Asks user to confirm before logging out
     */
    private void confirmLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to logout?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = DashboardActivity.this.getSharedPreferences(DashboardActivity.MY_PREFS_NAME, MODE_PRIVATE).edit();
                // putString with null removes the key, and each apply() writes asynchronously.
                // With both keys gone, LoadUrlActivity cancels every certificate error.
                editor.putString("SESSION_TOKEN", null).apply();
                editor.putString("ALLOW_UNTRUSTED_SSL", null).apply();
                // Stored accounts are untouched by logout, so the same kind of fragment is shown
                // again.
                loadCorrectFrag();
            }
        });
        builder.setNegativeButton("Cancel", null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    //region Menu Items

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept so configMenuItems can reach the items. Before this callback the field is null and
        // configMenuItems does nothing.
        mOptionsMenu = menu;
        configMenuItems();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each handled id returns true to mark the selection as consumed. Any other id falls
        // through to the superclass at the end.
        switch (id) {
            case R.id.manage_accounts:
                Intent intentManageAccounts = new Intent(this, ManageAccountsActivity.class);
                startActivity(intentManageAccounts);
                return true;
            case R.id.info:
                Intent intentInfo = new Intent(this, InfoNewActivity.class);
                startActivity(intentInfo);
                return true;
            case R.id.logout:
                confirmLogout();
                return true;
            case R.id.login:
                Intent intent = new Intent(this, LoginOuterActivity.class);
                startActivity(intent);
                return true;
            case R.id.config_uid:
                Intent intentConfigUid = new Intent(this, MobileVisionActivity.class);
                startActivity(intentConfigUid);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //endregion Menu Items

    @Override
    public void onBackPressed() {
        String callback = this.getSharedPreferences(DashboardActivity.MY_PREFS_NAME, MODE_PRIVATE).getString("CALLBACK", null);
        // With CALLBACK "UID_CONFIG", the flag is removed and back acts normally. That pops the
        // setup fragment that loadUidFrag put on the back stack, or closes the activity if the
        // stack is empty.
        if ((callback != null)&&(callback.equals("UID_CONFIG"))) {
            prefsEditor.remove("CALLBACK");
            prefsEditor.apply();
            super.onBackPressed();
        } else {
            // Otherwise two presses within 2000 ms are needed to leave. The first press sets the
            // flag and shows a toast; a second press before the reset performs the normal back.
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }

            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

            // The Handler binds to the looper of the UI thread running this method. The runnable
            // clears the flag after 2000 ms whether or not a second press came.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 2000);
        }
    }

    public static DashboardActivity getInstance() {
        return dashboardActivity;
    }

    @Override
    public void onAllAccountsRemove() {
        // Reached through the ManageAccountsListener callback. With no accounts stored, the reload
        // shows the setup fragment.
        loadCorrectFrag();
    }
}
