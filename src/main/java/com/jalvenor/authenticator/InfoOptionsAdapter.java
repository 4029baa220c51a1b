package com.jalvenor.authenticator;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * One row per option name in InfoNewActivity's list.
 */
public class InfoOptionsAdapter extends ArrayAdapter<String> {

    public InfoOptionsAdapter(Context context, String[] infoOptions) {
        super(context, android.R.layout.simple_list_item_1, infoOptions);
    }
}
