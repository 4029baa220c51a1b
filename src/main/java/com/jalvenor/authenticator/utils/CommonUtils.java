package com.jalvenor.authenticator.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class CommonUtils {

    /**
     * Hides the soft keyboard shown for the given view. A null view (nothing has focus) is ignored.
     */
    public static void hideKeyboard(Context context, View view) {
        if (view == null)
            return;

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
