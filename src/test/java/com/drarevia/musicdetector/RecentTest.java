/*
 * Checks the Recent tab of MainActivity against rows written straight into the RecentDBHelper
 * database before the activity exists. openRecent seeds two songs, builds the activity and selects
 * the Recent tab. The tests then read the RecyclerView's bound rows, tap one to reopen it in
 * FoundSongActivity, leave the tab, or swipe a row away, and compare the list with the database's
 * row count.
 */
package com.drarevia.musicdetector;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarevia.musicdetector.dbhelper.RecentDBHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 8: the Recent tab lists the songs found, reopens one on a tap and deletes one on a swipe.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentTest {
    @Rule
    public final AppRule app = new AppRule();

    private SQLiteDatabase database;
    private MainActivity activity;
    private RecyclerView list;

    /**
     * Inserts a row into musicFinderList directly, so the list shows songs the app never
     * recognised itself.
     */
    private void keep(String name, String artist, String cover, String timestamp) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("artist", artist);
        row.put("coverImg", cover);
        row.put("timestamp", timestamp);
        database.insert("musicFinderList", null, row);
    }

    @Before
    public void openRecent() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        database = new RecentDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        keep("Older", "First Band", "cover-older", "2026-12-01 10:00:00");
        // Newer has both the later timestamp and the later insert, so newest-first ordering puts
        // it at position 0 whichever of the two the list sorts by.
        keep("Newer", "Second Band", "cover-newer", "2026-12-01 10:00:05");
        // The rows go in before the activity is built, so the Recent list finds them when the tab
        // opens.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRule.settle();
        MainActivity.bottomBar.setSelectedItemId(R.id.nav_recent);
        AppRule.settle();
        list = activity.findViewById(R.id.recyclerview);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // callers read rows only once the list has settled.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    @Test
    public void recentListsNewestFirstAndReopensASong() {
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Newer", text(0, R.id.textview_name_item));
        // The view with id textview_time_item shows the artist, not a time.
        assertEquals("Second Band", text(0, R.id.textview_time_item));
        assertEquals("Older", text(1, R.id.textview_name_item));

        row(0).performClick();
        assertEquals("cover-newer", activity.getSharedPreferences("SongCoverArtRecent", MODE_PRIVATE).getString("SongCoverArtRecent", null));
        assertEquals("Newer", activity.getSharedPreferences("SongTitle", MODE_PRIVATE).getString("song_title", null));
        assertEquals("Second Band", activity.getSharedPreferences("SongTitle", MODE_PRIVATE).getString("song_artist", null));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FoundSongActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Yes", started.getStringExtra("fromAdapter"));

        // even with a found song still marked as unsaved, the reopened one is not kept again
        activity.getSharedPreferences("savedTORecent", MODE_PRIVATE).edit().putString("savedTORecent", "Yes").commit();
        // FoundSongActivity looks the song up on Deezer's search; this reply's cover_big value,
        // cover-deezer, is what the check below expects in SongCoverArtRecent.
        app.answer("/api.deezer.com/search", "{\"total\":1,\"data\":[{\"album\":{\"cover_big\":\"cover-deezer\"}}]}");
        // Built from the same intent, so fromAdapter is Yes.
        Robolectric.buildActivity(FoundSongActivity.class, started).setup();
        app.finishRequests();
        assertEquals("cover-deezer", activity.getSharedPreferences("SongCoverArtRecent", MODE_PRIVATE).getString("SongCoverArtRecent", null));
        // Still two rows: the song opened from Recent is not inserted again.
        assertEquals(2, DatabaseUtils.queryNumEntries(database, "musicFinderList"));
    }

    @Test
    public void leavingRecentEmptiesItsList() {
        // The adapter is kept before leaving the tab, so the check sees that this same adapter is
        // emptied, not only hidden.
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        MainActivity.bottomBar.setSelectedItemId(R.id.nav_home);
        AppRule.settle();
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void swipingARowDeletesIt() {
        View newer = row(0);
        // getY is relative to the RecyclerView, which is where the events are dispatched.
        float y = newer.getY() + newer.getHeight() / 2f;
        long start = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Ten moves of 30 px, one every 10 ms, carry the touch from x 10 to x 310, a 300 px
        // rightward swipe in 110 ms.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10, MotionEvent.ACTION_MOVE, 10 + step * 30, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, 310, y, 0));
        AppRule.waitFor(() -> list.getAdapter().getItemCount() == 1);

        assertEquals(1, DatabaseUtils.queryNumEntries(database, "musicFinderList"));
        // Settled again before reading position 0, which after the deletion belongs to Older.
        AppRule.settle();
        assertEquals("Older", text(0, R.id.textview_name_item));
    }
}
