/*
 * Lists three information entries and opens each as a web page in LoadWebpageActivity. Each entry
 * passes its page title, address and a short key through the EXTRA_WEBPAGE_* intent extras. Only
 * the list position decides which entry opens, so the array order in onCreate and the branches in
 * the click listener must match. A light toolbar with a back button that finishes the activity
 * sits above the list.
 */
package com.jalvenor.authenticator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

public class InfoNewActivity extends AppCompatActivity {

    private static final String TAG = InfoNewActivity.class.getName();

    /**
     * Keys for the extras put on each intent to LoadWebpageActivity. The receiving side must use
     * the same strings.
     */
    public static final String EXTRA_WEBPAGE_TITLE = "EXTRA_WEBPAGE_TITLE";
    public static final String EXTRA_WEBPAGE_URL = "EXTRA_WEBPAGE_URL";
    public static final String EXTRA_WEBPAGE_KEY = "EXTRA_WEBPAGE_KEY";

    ListView lvInfoOptions;

    ImageButton ibBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_new);

        Toolbar toolbar = findViewById(R.id.toolbar_lightactionbar);
        toolbar.setTitle("");
        TextView tvTitle = toolbar.findViewById(R.id.toolbar_title);
        tvTitle.setText("Information");

        ibBack = toolbar.findViewById(R.id.button_jalvenor_back);
        ibBack.setVisibility(View.VISIBLE);

        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() returns to whichever screen started this one.
                finish();
            }
        });

        setSupportActionBar(toolbar);

        lvInfoOptions = findViewById(R.id.lv_info_options);
        // Index 0 opens Help, 1 opens Third Party and 2 opens About, matching the branches below.
        String[] infoOptions = new String[]{"Help", "Third Party", "About"};
        InfoOptionsAdapter infoOptionsAdapter = new InfoOptionsAdapter(this, infoOptions);
        lvInfoOptions.setAdapter(infoOptionsAdapter);
        lvInfoOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position outside 0 to 2 opens nothing.
                if (position == 0) {
                    openHelp();
                } else if (1 == position) {
                    openThirdParty();
                } else if (2 == position) {
                    openAbout();
                }
            }
        });
    }

    private void openHelp() {
        Log.d(TAG, "openHelp");
        Intent intent = new Intent(this, LoadWebpageActivity.class);
        intent.putExtra(EXTRA_WEBPAGE_TITLE, "Help");
        intent.putExtra(EXTRA_WEBPAGE_URL, "https://acmecorp.example/android-help/");
        // Each page carries a fixed key of its own, separate from its displayed title and its
        // address.
        intent.putExtra(EXTRA_WEBPAGE_KEY, "help");
        startActivity(intent);
    }

    private void openThirdParty() {
        Log.d(TAG, "openThirdParty");
        Intent intent = new Intent(this, LoadWebpageActivity.class);
        intent.putExtra(EXTRA_WEBPAGE_TITLE, "Third Party Notices");
        intent.putExtra(EXTRA_WEBPAGE_URL, "https://acmecorp.example/android-third-party/");
        intent.putExtra(EXTRA_WEBPAGE_KEY, "thirdParty");
        startActivity(intent);
    }

    private void openAbout() {
        Log.d(TAG, "openAbout");
        Intent intent = new Intent(this, LoadWebpageActivity.class);
        intent.putExtra(EXTRA_WEBPAGE_TITLE, "About");
        intent.putExtra(EXTRA_WEBPAGE_URL, "https://acmecorp.example/mobile-app-information/");
        intent.putExtra(EXTRA_WEBPAGE_KEY, "about");
        startActivity(intent);
    }
}
