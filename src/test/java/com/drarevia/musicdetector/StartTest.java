/*
 * Launches MainActivity as a fresh start, without granting RECORD_AUDIO, and prints the shown
 * views that have an id or text to standard output. It then checks that the app asks for the
 * microphone and shows the tap prompt and the start button. Last, it checks that the bottom bar's
 * Recent item reveals the RecyclerView.
 */
package com.drarevia.musicdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as the README runs it: MainActivity launched as Android would, and what its
 * screen shows printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void startOpensTheHomeScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRule.settle();
        System.out.println("MainActivity shows:");
        print(activity.getWindow().getDecorView(), "  ");

        // recognition records from the microphone: the app asks for it
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        TextView listening = activity.findViewById(R.id.Listening);
        assertEquals(activity.getString(R.string.tapToStart), listening.getText().toString());
        assertTrue(activity.findViewById(R.id.StartBtn).isShown());
        Menu menu = MainActivity.bottomBar.getMenu();
        assertEquals("Home", menu.getItem(0).getTitle());
        assertEquals("Recent", menu.getItem(1).getTitle());

        MainActivity.bottomBar.setSelectedItemId(R.id.nav_recent);
        AppRule.settle();
        RecyclerView history = activity.findViewById(R.id.recyclerview);
        assertTrue(history.isShown());
    }

    /**
     * Walks the view tree depth first, indenting two more spaces per level. A hidden view is
     * skipped together with its whole subtree, while a view with neither an id nor text prints
     * nothing but still has its children printed.
     */
    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
