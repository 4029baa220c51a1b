/*
 * Robolectric tests of the two information screens. The first is the list reached from the
 * dashboard menu, whose rows open bundled HTML assets in a web view. The second is the tabbed
 * screen, whose pager shows a raw text resource on each tab. Both tests compare titles, order and
 * loaded content against fixed expectations.
 */
package com.jalvenor.authenticator;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Scanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    /**
     * The "\\A" delimiter matches only at the start of input, so next() returns the whole stream
     * as one token; an empty stream would make next() throw.
     */
    private static String read(InputStream in) {
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /** Job 9: the Info list opens each bundled page with its title. */
    @Test
    public void infoListOpensBundledPages() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(dashboard).clickMenuItem(R.id.info);
        // The menu click only records the intent; building InfoNewActivity from that intent checks
        // which screen the dashboard starts.
        Intent info = shadowOf(dashboard).getNextStartedActivity();
        InfoNewActivity list = Robolectric.buildActivity(InfoNewActivity.class, info).setup().get();
        assertEquals("Information", ((TextView) list.findViewById(R.id.toolbar_title)).getText().toString());

        ListView options = list.findViewById(R.id.lv_info_options);
        // Each entry gives the list text, the page title and the asset folder. The list order
        // Help, Third Party, About is the reverse of the tab order.
        String[][] pages = {{"Help", "Help", "info-help"}, {"Third Party", "Third Party Notices", "info-third-party"},
                {"About", "About", "info-about"}};
        for (int i = 0; i < pages.length; i++) {
            assertEquals(pages[i][0], options.getAdapter().getItem(i));
            // A null view is accepted here, and the position and id both equal the row index.
            options.performItemClick(null, i, i);
            LoadWebpageActivity page = Robolectric.buildActivity(LoadWebpageActivity.class,
                    shadowOf(list).getNextStartedActivity()).setup().get();
            assertEquals(pages[i][1], ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
            assertEquals("file:///android_asset/" + pages[i][2] + "/index.html",
                    shadowOf((WebView) page.findViewById(R.id.wv_url)).getLastLoadedUrl());
            // The asset is opened directly to show that the file exists and holds a heading.
            assertTrue(read(page.getAssets().open(pages[i][2] + "/index.html")).contains("<h1>"));
        }
        list.findViewById(R.id.button_jalvenor_back).performClick();
        assertTrue(list.isFinishing());
    }

    /** Job 10: the Info tabs page through About, 3rd Party and Help, each with its text. */
    @Test
    public void infoTabsShowTheirTexts() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        // Idling lets the pager attach its first fragments before the tabs are read.
        shadowOf(getMainLooper()).idle();
        assertEquals("INFO", ((TextView) info.findViewById(R.id.toolbar_title)).getText().toString());
        TabLayout tabs = info.findViewById(R.id.info_tab_layout);
        ViewPager pager = info.findViewById(R.id.info_pager);
        String[] titles = {"About", "3rd Party", "Help"};
        int[] views = {R.id.aboutTextView, R.id.tpTextView, R.id.helpTextView};
        int[] texts = {R.raw.info_about, R.raw.info_tparty, R.raw.info_help};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            // Selecting tab i must move the pager to page i, and that page's TextView must hold
            // exactly the raw resource's text.
            tabs.getTabAt(i).select();
            shadowOf(getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            TextView text = info.findViewById(views[i]);
            assertEquals(read(info.getResources().openRawResource(texts[i])), text.getText().toString());
        }
    }
}
