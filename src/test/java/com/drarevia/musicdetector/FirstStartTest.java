/*
 * Checks that the showcase hints appear only on a screen's first launch. Each test builds the same
 * activity twice through Robolectric. The first build must show its hint and set the preference
 * flag guarding it to false. The second build reads the same application preferences and must show
 * no hint. Hints are found as FancyShowCaseView children of the activity's content view.
 */
package com.drarevia.musicdetector;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import me.toptas.fancyshowcase.FancyShowCaseView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 9: the showcase hints of the home and found-song pages show on their first start only.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    @Rule
    public final AppRule app = new AppRule();

    /**
     * The titles of the hints over the activity's content.
     */
    private static String hints(Activity activity) {
        // Appends the text of each showcase view's first child, read as a TextView. Several hints
        // run together with no separator, and with none shown the result stays empty.
        StringBuilder titles = new StringBuilder();
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof FancyShowCaseView) {
                titles.append(((TextView) ((ViewGroup) content.getChildAt(i)).getChildAt(0)).getText());
            }
        }
        return titles.toString();
    }

    private static boolean flag(String name) {
        // The default is true, so a flag never written reads as a first start. The screen writes
        // false once it has shown its hint.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, MODE_PRIVATE).getBoolean(name, true);
    }

    @Test
    public void homeHintShowsOnTheFirstStartOnly() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The title is matched exactly as the hint view holds it, with its trailing line breaks.
        assertEquals("Press & Hold to Auto Identify Music!\n \n \n \n", hints(first));
        assertFalse(flag("firstStart"));

        // The second activity shares the application's preferences, so firstStart is already false
        // and no hint is added.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("", hints(next));
    }

    @Test
    public void foundSongHintShowsOnTheFirstStartOnly() {
        // The found-song hint names the title read from these preferences, so "Song" appears in
        // the expected text.
        RuntimeEnvironment.getApplication().getSharedPreferences("SongTitle", MODE_PRIVATE).edit().putString("song_title", "Song").commit();
        // A fromAdapter value of "No" opens the page as after a recognition rather than from the
        // recent list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FoundSongActivity.class).putExtra("fromAdapter", "No");
        FoundSongActivity first = Robolectric.buildActivity(FoundSongActivity.class, intent).setup().get();
        assertEquals("To listen Song\nClick Here!", hints(first));
        assertFalse(flag("firstStartFoundHome"));

        FoundSongActivity next = Robolectric.buildActivity(FoundSongActivity.class, intent).setup().get();
        assertEquals("", hints(next));
    }
}
