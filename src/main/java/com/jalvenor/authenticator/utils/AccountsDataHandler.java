/*
 * Keeps the app's accounts as one Gson-serialized JSON array under a single key in a private
 * SharedPreferences file. Every public operation reads the whole array with getAccounts, changes
 * the decoded objects, and writes the whole array back with saveAccounts. Adding or selecting an
 * account clears the selected flag on the others. resetOtpAndGetAccounts and getNewAccountObj keep
 * a cached OTP and date string per account: a cached OTP with the same date string seeds the next
 * generated OTP, while a missing or different date starts again from UTCOTP's default value.
 */
package com.jalvenor.authenticator.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.jalvenor.authenticator.models.JalvenorAccount;
import com.jalvenor.authenticator.pin.UTCOTP;

import java.lang.reflect.Array;
import java.util.Date;

public class AccountsDataHandler
{
    /**
     * Name of the private preferences file holding every account; renaming it means data already
     * stored under the old name is no longer read.
     */
    private static final String ACC_PREFS_NAME = "AccountsPrefsFile";   // PREFERENCES FILE NAME
    /**
     * A missing key means no accounts, and saveAccounts removes it when asked to store an empty
     * array.
     */
    private static final String ACC_KEY = "Accounts";           // KEY IN PREFERENCES FILE FOR STORING JSON STRING OF ACCOUNTS DATA

    /**
     * Appends a new account and makes it the only selected one; if the uid already exists, only
     * the selection moves to it, and its email and cached OTP are kept. A null or empty uid or a
     * null activity does nothing.
     */
    public static void addNewAccount(String accountUid, String email, Activity activity)
    {
        if(accountUid == null || accountUid.length() == 0)
            return;

        if(activity == null)
            return;

        // getAccounts returns an empty array rather than null when nothing is stored, so a first
        // account takes the branch below.
        JalvenorAccount [] allAccounts= getAccounts(activity);

        // CHANGE SELECTED FLAG IF SELECTED ACCOUNT WITH UID "accountUid" ALREADY EXISTS
        if(allAccounts == null || allAccounts.length == 0)
        {
            allAccounts = new JalvenorAccount[1];
            JalvenorAccount newAccountObj = getNewAccountObj(accountUid, email);
            Array.set(allAccounts, 0, newAccountObj);
        }
        else
        {
            // getIndexAccountWithUid reads the preferences again; its index matches allAccounts
            // because nothing has been saved since the read above.
            int index = getIndexAccountWithUid(accountUid, activity);
            if(index < 0)
            {
                JalvenorAccount [] newAccounts = new JalvenorAccount[allAccounts.length + 1];

                for(int i=0; i<allAccounts.length; i++)
                {
                    JalvenorAccount accountObj = allAccounts[i];
                    // Clearing every existing flag before appending leaves the new account,
                    // created with true as its last constructor argument, as the selected one.
                    // Example: [A(selected), B] plus C gives [A, B, C(selected)].
                    accountObj.setSelected(false);
                    Array.set(newAccounts, i, accountObj);
                }

                JalvenorAccount newAccountObj = getNewAccountObj(accountUid, email);
                Array.set(newAccounts, allAccounts.length, newAccountObj); // ADD ACCOUNT AT THE END

                allAccounts = newAccounts;
            }
            else
            {
                // The uid is already stored, so only the flags change: selecting index 1 in
                // [A(selected), B, C] gives [A, B(selected), C].
                for(int i=0; i<allAccounts.length; i++)
                {
                    JalvenorAccount accountObj = allAccounts[i];
                    if(i == index)
                        accountObj.setSelected(true);
                    else
                        accountObj.setSelected(false);

                    Array.set(allAccounts, i, accountObj);
                }
            }
        }

        saveAccounts(allAccounts, activity);
    }

    /**
     * Generates the next OTP for every stored account, saves all of them and returns the same
     * array; with nothing stored it returns an empty array and writes nothing.
     */
    public static JalvenorAccount [] resetOtpAndGetAccounts(Activity activity)
    {
        JalvenorAccount[] allAccounts = getAccounts(activity);

        if (allAccounts == null || allAccounts.length == 0)
        {
            return new JalvenorAccount[0];
        }
        else
        {
            JalvenorAccount [] newAccounts = new JalvenorAccount[allAccounts.length];
            UTCOTP utcotp = new UTCOTP(2);

            // This date string is compared as text with each account's cached date; an equal value
            // lets the chain continue from the cached OTP.
            String currentDate = utcotp.GenerateDateTimeValue();
            for (int i = 0; i < allAccounts.length; i++)
            {
                JalvenorAccount accountObj = allAccounts[i];

                String cachedOtp = accountObj.getCachedOtp();
                String cachedDate = accountObj.getCachedDate();

                // A missing OTP is seeded with UTCOTP's default so GenerateOTP always receives a
                // previous value.
                if (cachedOtp == null)
                {
                    cachedOtp = utcotp.DefaultOTP();
                }

                // A missing or differing cached date restarts the chain.
                if (cachedDate == null || !cachedDate.equalsIgnoreCase(currentDate))
                {
                    cachedOtp = utcotp.DefaultOTP();
                }

                String accountUid = accountObj.getUid();
                Log.d("otpcheck", "resetOtpAndGetAccounts ## currentDate: " + currentDate);
                // The previous OTP goes in and the result is cached, so the value saved here seeds
                // the next call made with the same date string.
                String newOtp = utcotp.GenerateOTP(accountUid, currentDate, cachedOtp);
                Log.d("otpcheck", "resetOtpAndGetAccounts ## newOtp generated");

                accountObj.setCachedOtp(newOtp);
                accountObj.setCachedDate(currentDate);
                // The decoded objects are changed in place and copied into the new array in the
                // same order.
                Array.set(newAccounts, i, accountObj);
            }

            Log.d("otpcheck", "####----####----####----####");

            saveAccounts(newAccounts, activity);

            return newAccounts;
        }
    }

    /**
     * Builds an account stamped with the current time and true as its last constructor argument,
     * generates its first OTP from UTCOTP's default seed, and caches that OTP with the current
     * date string so a later resetOtpAndGetAccounts on the same date continues from it.
     */
    private static JalvenorAccount getNewAccountObj(String accountUid, String email)
    {
        Date curDate = new Date();
        JalvenorAccount newAccountObj = new JalvenorAccount(accountUid, email, curDate, true);

        UTCOTP utcotp = new UTCOTP(2);
        String currentDate = utcotp.GenerateDateTimeValue();
        String currentOtp = utcotp.DefaultOTP();

        Log.d("otpcheck", "getNewAccountObj ## currentDate: " + currentDate);
        String newOtp = utcotp.GenerateOTP(accountUid, currentDate, currentOtp);
        Log.d("otpcheck", "getNewAccountObj ## newOtp generated");

        Log.d("otpcheck", "####----####----####----####");

        newAccountObj.setCachedOtp(newOtp);
        newAccountObj.setCachedDate(currentDate);

        return newAccountObj;
    }

    /**
     * Compares uids with case-sensitive equals and skips stored accounts whose uid is null;
     * invalid input gives false.
     */
    public static boolean checkIfUidAccountExists(String accountUid, Activity activity)
    {
        if(accountUid == null || accountUid.length() == 0)
            return false;

        if(activity == null)
            return false;

        JalvenorAccount [] allAccounts= getAccounts(activity);
        if(allAccounts == null)
            return false;

        for(int i=0; i<allAccounts.length; i++)
        {
            JalvenorAccount obj = allAccounts[i];
            if(obj.getUid() == null)
                continue;

            if(obj.getUid().equals(accountUid))
                return true;
        }

        return false;
    }

    /**
     * Returns the first account whose uid matches, or null. The object is freshly decoded from
     * JSON, so changes to it are kept only if it is passed back through saveAccounts.
     */
    public static JalvenorAccount getAccountWithUid(String accountUid, Activity activity)
    {
        JalvenorAccount retObj = null;

        if(accountUid == null || accountUid.length() == 0)
            return retObj;

        if(activity == null)
            return retObj;

        JalvenorAccount [] allAccounts= getAccounts(activity);
        if(allAccounts == null)
            return retObj;

        for(int i=0; i<allAccounts.length; i++)
        {
            JalvenorAccount obj = allAccounts[i];
            if(obj.getUid() == null)
                continue;

            if(obj.getUid().equals(accountUid))
            {
                retObj = obj;
                break;
            }
        }

        return retObj;
    }

    /**
     * Returns the position of the first matching uid in the stored array, or -1 when it is not
     * found or the input is null or empty.
     */
    public static int getIndexAccountWithUid(String accountUid, Activity activity)
    {
        int retIndex = -1;

        if(accountUid == null || accountUid.length() == 0)
            return retIndex;

        if(activity == null)
            return retIndex;

        JalvenorAccount [] allAccounts= getAccounts(activity);
        if(allAccounts == null)
            return retIndex;

        for(int i=0; i<allAccounts.length; i++)
        {
            JalvenorAccount obj = allAccounts[i];
            if(obj.getUid() == null)
                continue;

            if(obj.getUid().equals(accountUid))
            {
                retIndex = i;
                break;
            }
        }

        return retIndex;
    }

    /**
     * Returns the first account with its selected flag set, or null when none is flagged.
     */
    public static JalvenorAccount getSelectedAccount(Activity activity)
    {
        JalvenorAccount retObj = null;

        if(activity == null)
            return retObj;

        JalvenorAccount [] allAccounts= getAccounts(activity);
        if(allAccounts == null)
            return retObj;

        for(int i=0; i<allAccounts.length; i++)
        {
            JalvenorAccount obj = allAccounts[i];
            if(obj.isSelected())
            {
                retObj = obj;
                break;
            }
        }

        return retObj;
    }

    /**
     * Sets the selected flag on the account at index and clears it on all others; an index outside
     * 0..length-1 returns false and saves nothing.
     */
    public static boolean setSelectedIndexAndSave(int index, Activity activity)
    {
        if(activity == null)
            return false;

        JalvenorAccount [] allAccounts= getAccounts(activity);
        if(allAccounts == null)
            return false;

        if(index < 0 || index >= allAccounts.length)
            return false;

        JalvenorAccount [] modifiedAccounts = new JalvenorAccount[allAccounts.length];

        for(int i=0; i<allAccounts.length; i++)
        {
            JalvenorAccount obj = allAccounts[i];
            if(i == index)
                obj.setSelected(true);
            else
                obj.setSelected(false);

            modifiedAccounts[i] = obj;
        }

        saveAccounts(modifiedAccounts, activity);
        return true;
    }

    /**
     * Removes the account with the given uid and returns false if it is not found. When the
     * removed account was selected, removing the last entry selects the one before it, and
     * removing any other entry selects the current last entry. Example: deleting B from [A,
     * B(selected), C] gives [A, C(selected)]; deleting C from [A, B, C(selected)] gives [A,
     * B(selected)].
     */
    public static boolean deleteAccountWithUid(String accountUid, Activity activity)
    {
        if(accountUid == null || accountUid.length() == 0)
            return false;

        if(activity == null)
            return false;

        JalvenorAccount [] allAccounts= getAccounts(activity);
        if(allAccounts == null || allAccounts.length == 0)
            return false;

        int index = getIndexAccountWithUid(accountUid, activity);
        if(index < 0)
            return false;

        // -1 means no flag changes: either the removed account was not selected or it was the only
        // account, in which case an empty array is saved and the key removed.
        int selectedIndexToSet = -1;

        if(allAccounts[index].isSelected())
        {
            if(index == allAccounts.length - 1)  // IF ACCOUNT TO BE DELETED IS THE LAST ONE
            {
                if(allAccounts.length > 1)
                    selectedIndexToSet = allAccounts.length - 2;
                else
                    selectedIndexToSet = -1;
            }
            else
                selectedIndexToSet = allAccounts.length - 1;
        }

        // SelectedIndexToSet INDEX ACCOUNT SETS selected = true
        JalvenorAccount [] modifiedAccounts = new JalvenorAccount[allAccounts.length -1];
        // idx is the write position in the shorter array and lags i by one after the removed
        // index, while selectedIndexToSet uses the old positions and is compared with i.
        int idx = 0;
        for(int i=0; i<allAccounts.length; i++)
        {
            if(i != index)
            {
                JalvenorAccount accountObj = allAccounts[i];

                // SET SELECTED FOR ACC WITH SELECTED INDEX
                if(selectedIndexToSet != -1)
                {
                    if(i == selectedIndexToSet)
                        accountObj.setSelected(true);
                }

                Array.set(modifiedAccounts, idx, accountObj);
                idx++;
            }
        }

        saveAccounts(modifiedAccounts, activity);
        return true;
    }

    /**
     * Removes the account at the given position, using the same rules for moving the selection as
     * deleteAccountWithUid; an index out of range returns false without saving.
     */
    public static boolean deleteAccountAtIndex(int index, Activity activity)
    {
        if(activity == null)
            return false;

        JalvenorAccount [] allAccounts= getAccounts(activity);
        if(allAccounts == null || allAccounts.length == 0)
            return false;

        if(index < 0 || index >= allAccounts.length)
            return false;

        int selectedIndexToSet = -1;

        if(allAccounts[index].isSelected())
        {
            if(index == allAccounts.length - 1)  // IF ACCOUNT TO BE DELETED IS THE LAST ONE
            {
                if(allAccounts.length > 1)
                    selectedIndexToSet = allAccounts.length - 2;
                else
                    selectedIndexToSet = -1;
            }
            else
                selectedIndexToSet = allAccounts.length - 1;
        }

        // SelectedIndexToSet INDEX ACCOUNT SETS selected = true
        JalvenorAccount [] modifiedAccounts = new JalvenorAccount[allAccounts.length -1];
        int idx = 0;
        for(int i=0; i<allAccounts.length; i++)
        {
            if(i != index)
            {
                JalvenorAccount accountObj = allAccounts[i];

                // SET SELECTED FOR ACC WITH SELECTED INDEX
                if(selectedIndexToSet != -1)
                {
                    if(i == selectedIndexToSet)
                        accountObj.setSelected(true);
                }

                Array.set(modifiedAccounts, idx, accountObj);
                idx++;
            }
        }

        saveAccounts(modifiedAccounts, activity);
        return true;
    }

    /**
     * Returns the raw stored JSON string, or null when the key is absent.
     */
    public static String getAccountsJson(Activity activity)
    {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(ACC_PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPreferences == null)
            return null;

        String accountsObjsStr = sharedPreferences.getString(ACC_KEY,"");
        if(accountsObjsStr != null && accountsObjsStr != "")
            return accountsObjsStr;

        return null;
    }

    /**
     * Decodes the stored JSON into a new array on each call. It returns an empty array, never
     * null, when the key is missing or the JSON decodes to nothing.
     */
    public static JalvenorAccount [] getAccounts(Activity activity)
    {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(ACC_PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPreferences == null)
            return new JalvenorAccount[0];

        String accountsObjsStr = sharedPreferences.getString(ACC_KEY,"");
        if(accountsObjsStr != null && accountsObjsStr != "")
        {
            JalvenorAccount[] arrayAccounts  = new Gson().fromJson(accountsObjsStr, JalvenorAccount[].class);
            if(arrayAccounts == null || arrayAccounts.length == 0)
                return new JalvenorAccount[0];

            return arrayAccounts;
        }

        return new JalvenorAccount[0];
    }

    /**
     * Replaces the stored JSON with the serialized array; a null or empty array removes the key so
     * later reads find no accounts. apply() updates the in-memory preferences at once and writes
     * to disk in the background, so a true result does not confirm that the disk write finished.
     */
    public static boolean saveAccounts(JalvenorAccount[] accounts, Activity activity)
    {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(ACC_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if(sharedPreferences == null || editor == null)
            return false;

        if(accounts == null || accounts.length == 0)
        {
            editor.remove(ACC_KEY);
            editor.apply();
            return true;
        }

        if(activity == null)
            return false;

        if(sharedPreferences.contains(ACC_KEY))
            editor.remove(ACC_KEY);

        editor.putString(ACC_KEY, new Gson().toJson(accounts));
        editor.apply();

        return true;
    }
}
