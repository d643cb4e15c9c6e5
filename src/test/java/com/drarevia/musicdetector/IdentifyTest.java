/*
 * Drives song recognition from MainActivity's home screen. Each recognition is answered by
 * ACRCloudClient from the queue the tests fill through queueAnswer, or with its status 1001 No
 * result answer when the queue is empty. Each test grants RECORD_AUDIO and opens the activity in
 * openHome, taps or long-presses the start button, and lets ACRCloudClient's posted answer arrive
 * with AppRule.settle. The checks then read what the app left behind: the SharedPreferences
 * entries for the found song, the FoundSongActivity intent, the listening text, the bottom bar and
 * the WAV files under the MusicFinder folder.
 */
package com.drarevia.musicdetector;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.acrcloud.rec.ACRCloudClient;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 2, 2a, 2b and 3: identifying a song from the home screen, with the recognizer's answers
 * queued on the ACRCloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentifyTest {
    @Rule
    public final AppRule app = new AppRule();

    private MainActivity activity;
    private View startBtn;
    private TextView listening;

    /**
     * Wraps the given metadata entries in a reply with status code 0 and msg Success; the entries
     * are pasted in raw, so the caller must supply valid JSON.
     */
    static String answer(String musicEntries) {
        return "{\"status\":{\"msg\":\"Success\",\"code\":0},\"metadata\":{" + musicEntries + "}}";
    }

    /**
     * Builds one music entry with album Album and two artists, the given one first and Guest
     * second; the tests expect the first artist as the song's artist. Title and artist go in
     * unescaped, so a backslash must already be JSON-escaped: the Java literal AC/DC\\\\Live is
     * the text AC/DC\\Live, which JSON reads as AC/DC\Live.
     */
    static String music(String title, String artist) {
        return "{\"title\":\"" + title + "\",\"album\":{\"name\":\"Album\"},\"artists\":[{\"name\":\"" + artist + "\"},{\"name\":\"Guest\"}]}";
    }

    @Before
    public void openHome() {
        // Granted before the activity is built; StartTest, which skips this step, sees the app ask
        // for the permission instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRule.settle();
        startBtn = activity.findViewById(R.id.StartBtn);
        listening = activity.findViewById(R.id.Listening);
    }

    private String text(int id) {
        return activity.getString(id);
    }

    private File recordings() {
        return new File(Environment.getExternalStorageDirectory(), "MusicFinder");
    }

    private void assertSongFound(String title, String artist) {
        assertEquals(title, activity.getSharedPreferences("SongTitle", MODE_PRIVATE).getString("song_title", null));
        assertEquals(artist, activity.getSharedPreferences("SongTitle", MODE_PRIVATE).getString("song_artist", null));
        assertEquals("Yes", activity.getSharedPreferences("savedTORecent", MODE_PRIVATE).getString("savedTORecent", null));
        // getNextStartedActivity removes the intent it returns, so this helper can check one found
        // song per started activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FoundSongActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("No", started.getStringExtra("fromAdapter"));
    }

    @Test
    public void tapIdentifiesTheLastSongAndKeepsItsRecording() throws Exception {
        byte[] pcm = {1, 2, 3, 4, 5, 6};
        // Two music entries are queued and the expected song is the second, so the app takes the
        // last entry of the list.
        ACRCloudClient.queueAnswer(answer("\"music\":[" + music("First", "Nobody") + "," + music("AC/DC\\\\Live", "Band") + "]"), pcm);

        startBtn.performClick();
        // ACRCloudClient posts its answer to the main looper, so until settle the screen stays in
        // the listening state with the bottom bar hidden.
        assertEquals(text(R.string.listening), listening.getText().toString());
        assertEquals(View.GONE, MainActivity.bottomBar.getVisibility());

        AppRule.settle();
        assertEquals(View.VISIBLE, MainActivity.bottomBar.getVisibility());
        assertSongFound("AC/DC\\Live", "Band");

        // The title AC/DC\Live gives the file name AC_DC_Live_record.wav, with both the slash and
        // the backslash turned into underscores.
        byte[] wav = Files.readAllBytes(new File(recordings(), "AC_DC_Live_record.wav").toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        // The RIFF size is the file length less 8: 44 header bytes plus 6 PCM bytes, less 8, is
        // 42.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        // The short at offset 22 is the channel count, so the recording is mono; with 8000 Hz and
        // 16 bits that gives the byte rate 8000 × 1 × 2 = 16000 checked next.
        assertEquals(1, header.getShort(22));
        assertEquals(8000, header.getInt(24));
        assertEquals(16000, header.getInt(28));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4));
        assertEquals(pcm.length, header.getInt(40));
        // Everything after the 44-byte header is the queued PCM, unchanged.
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void secondTapCancelsAndNoAnswerComes() {
        // The second tap comes before the posted answer runs, and ACRCloudClient.cancel removes
        // it; had it run, its No result answer would have shown NoMusicFound instead of
        // tapToStart.
        startBtn.performClick();
        startBtn.performClick();
        AppRule.settle();

        assertEquals(text(R.string.tapToStart), listening.getText().toString());
        assertEquals(View.VISIBLE, MainActivity.bottomBar.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void answerWithoutMusicFindsNothing() {
        // the stand-in's own answer: status code 1001, "No result"
        startBtn.performClick();
        AppRule.settle();
        assertEquals(text(R.string.NoMusicFound), listening.getText().toString());

        // code 0 without a music list, and a music entry without artists
        ACRCloudClient.queueAnswer(answer("\"custom_files\":[]"), new byte[]{1, 2});
        // Answers are taken in queue order: the first tap gets the reply without a music list, and
        // the second gets the entry with an empty artists array.
        ACRCloudClient.queueAnswer(answer("\"music\":[{\"title\":\"T\",\"album\":{\"name\":\"A\"},\"artists\":[]}]"), new byte[]{1, 2});
        startBtn.performClick();
        AppRule.settle();
        startBtn.performClick();
        AppRule.settle();

        // After both replies the text is Please_wait, not the NoMusicFound that the 1001 answer
        // gave.
        assertEquals(text(R.string.Please_wait), listening.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The list is an empty array, not null, so the MusicFinder folder exists but neither
        // reply's recording was written.
        assertArrayEquals(new String[0], recordings().list());
    }

    @Test
    public void longPressRunsAutoModeUntilClosed() {
        // No PCM is queued, so the song is found without a recording to keep.
        ACRCloudClient.queueAnswer(answer("\"music\":[" + music("Auto", "Band") + "]"), null);
        startBtn.performLongClick();
        assertEquals(text(R.string.autoModeActive), ShadowToast.getTextOfLatestToast());
        assertEquals(text(R.string.listening), listening.getText().toString());
        assertFalse(startBtn.isEnabled());
        View close = activity.findViewById(R.id.closeauto);
        assertEquals(View.VISIBLE, close.getVisibility());

        AppRule.settle();
        assertSongFound("Auto", "Band");

        // Closing cancels auto recognition, which removes the next scheduled run; if a run still
        // happened, it would find the queue empty and answer No result, changing the text.
        close.performClick();
        assertEquals(View.GONE, close.getVisibility());
        assertTrue(startBtn.isEnabled());
        assertEquals(text(R.string.tapToStart), listening.getText().toString());
        // stopped: no further "No result" answer comes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(text(R.string.tapToStart), listening.getText().toString());
    }
}
