/*
 * Screen that only inflates its layout; it sets no listeners and reads no intent extras.
 */
package com.jalvenor.authenticator;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Reply_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply_);
    }
}
