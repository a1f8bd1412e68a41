/*
 * Drives the launcher, the rate prompt and the reminding screen under Robolectric, checking the
 * activities each action starts through the shadow's started-intent queue. All settings go through
 * SettingsStore on the test application's preferences. The stock list is saved before a screen is
 * created, and launches are counted toward the rate prompt. The tests compare intent extras, row
 * texts, colours read from views, and whether an activity is finishing.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.yourlondonstock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;

import util.AppConfig;
import util.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private static String text(View row, int id)
    {
        // Reads a TextView's text by id inside a row or screen.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Intent launch()
    {
        // Creates, starts and resumes a launcher, then returns the activity it started, or null if
        // it started none; each call counts as one launch.
        return shadowOf(Robolectric.setupActivity(MainActivity.class)).getNextStartedActivity();
    }

    private static void press(Activity activity, String label)
    {
        ArrayList<View> found = new ArrayList<View>();
        // findViewsWithText collects every view whose text matches the label, and the first one
        // found is clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** The launcher lists page "0"'s stocks, and a tap opens the quote screen for that stock. */
    @Test
    public void launcherListsStocksAndOpensOne()
    {
        // The list must be saved before the launcher is set up, because the launcher reads page
        // "0" when it is created.
        new SettingsStore(RuntimeEnvironment.getApplication())
                .saveStocks("0", "S;VOD.L;Vodafone Group plc;-;-@@S;BP.L;BP p.l.c.;-;-@@");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) main.findViewById(R.id.stockList);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // The row shows the code without its ".L" suffix, but the extra carries the full saved
        // symbol "BP.L".
        assertEquals("BP", text(row, R.id.stock_number));
        assertEquals("BP p.l.c.", text(row, R.id.stock_name));
        list.performItemClick(row, 1, 1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleStockActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("BP.L", started.getStringExtra("stockNumber"));
        assertEquals("BP p.l.c.", started.getStringExtra("stockName"));
        assertEquals("S", started.getStringExtra("stockType"));
        assertEquals("0", started.getStringExtra("page"));
    }

    /** The rate prompt comes after rateLaunches launches (a theme switch is none), again as late after Later, never after Never. */
    @Test
    public void ratePromptFollowsLaterAndNever()
    {
        // Round 0 answers Later and round 1 answers Never, and both rounds take the same number of
        // launches to reach the prompt.
        for (int round = 0; round < 2; round++)
        {
            // With rateLaunches = 5, there are four launches here, each followed by a theme
            // switch, and none of them may start an activity.
            for (int i = 1; i < AppConfig.rateLaunches; i++)
            {
                MainActivity main = Robolectric.setupActivity(MainActivity.class);
                main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_theme));
                assertNull(shadowOf(main).getNextStartedActivity());
            }
            // The fifth launch must open the rate prompt.
            Intent prompt = launch();
            assertEquals(RateActivity.class.getName(), prompt.getComponent().getClassName());
            RateActivity rate = Robolectric.buildActivity(RateActivity.class, prompt).setup().get();
            // Back must not close the prompt, so only one of its buttons can dismiss it.
            rate.onBackPressed();
            assertTrue(!rate.isFinishing());
            press(rate, round == 0 ? "Later" : "Never");
            assertTrue(rate.isFinishing());
        }
        // After Never, rateLaunches + 1 further launches, which is one more than a full count,
        // still start nothing.
        for (int i = 0; i <= AppConfig.rateLaunches; i++)
        {
            assertNull(launch());
        }
    }

    /** The menu's theme switch makes every screen inflate its black layout, with light text on dark. */
    @Test
    public void themeSwitchPicksBlackLayouts()
    {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_theme));
        // The switch is saved at once, so a fresh store reads the black theme.
        assertEquals(AppConfig.themeBlack, new SettingsStore(main).getTheme());
        RemindingActivity reminding = Robolectric.setupActivity(RemindingActivity.class);
        // The first child of the content frame is the inflated layout root, and its background
        // colour is what gets checked.
        View root = ((android.view.ViewGroup) reminding.findViewById(android.R.id.content)).getChildAt(0);
        int background = ((ColorDrawable) root.getBackground()).getColor();
        int text = ((TextView) reminding.findViewById(R.id.tvMsg4)).getCurrentTextColor();
        // Luminance thresholds are used instead of exact colours, so the test checks dark
        // background and light text without tying it to specific values.
        assertTrue(Color.luminance(background) < 0.2f && Color.luminance(text) > 0.6f);
    }

    /** The reminding screen's app button opens the store listing of the app its message names. */
    @Test
    public void remindingAppButtonOpensStore()
    {
        RemindingActivity reminding = Robolectric.setupActivity(RemindingActivity.class);
        reminding.findViewById(R.id.btnApp).performClick();
        Intent started = shadowOf(reminding).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.sampledev.worldquotes", started.getDataString());
        // The screen closes itself after opening the store listing.
        assertTrue(reminding.isFinishing());
    }
}
