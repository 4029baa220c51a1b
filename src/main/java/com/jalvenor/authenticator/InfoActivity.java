/*
 * Shows three information tabs over a ViewPager and keeps the two in step in both directions. Page
 * swipes move the selected tab through TabLayoutOnPageChangeListener, and tab selections move the
 * pager. The pager adapter is given the tab count, so the tabs added here set how many pages it is
 * told about.
 */
package com.jalvenor.authenticator;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        Toolbar myToolbar = findViewById(R.id.toolbar_darkactionbar);
        setSupportActionBar(myToolbar);
        configToolbar();

        final TabLayout tabLayout = findViewById(R.id.info_tab_layout);
        // The tabs must be added before the adapter is built, because getTabCount() supplies its
        // page count.
        tabLayout.addTab(tabLayout.newTab().setText("About"));
        tabLayout.addTab(tabLayout.newTab().setText("3rd Party"));
        tabLayout.addTab(tabLayout.newTab().setText("Help"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager = findViewById(R.id.info_pager);
        final PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Without this listener, swiping pages would not update the highlighted tab.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tab's position is used directly as the page index.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void configToolbar() {
        ActionBar actionbar = getSupportActionBar();
        // The built-in title is blanked, and the visible text comes from the toolbar_title view
        // instead.
        actionbar.setTitle("");
        actionbar.setElevation(0);

        Toolbar myToolbar = findViewById(R.id.toolbar_darkactionbar);
        TextView textView = myToolbar.findViewById(R.id.toolbar_title);
        textView.setText("INFO");
    }
}
