/*
 * Drives FoundSongActivity through Robolectric while AppRule's local server answers every web
 * request. Each test starts from recognisedSong: a song titled "Song" by "Artist" in preferences,
 * plus canned JSON or HTML answers whose image URLs point back at the local server. Tests open the
 * activity, switch pages through the bottom bar and click buttons. They then let requests finish
 * and check the views, the preferences the pages write, the recent-list table and the intents
 * started. Installed apps are registered in Robolectric's package manager, and held answers let a
 * test leave a page before its reply arrives.
 */
package com.drarevia.musicdetector;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.drarevia.musicdetector.dbhelper.RecentDBHelper;
import com.drarevia.musicdetector.fragemnt.BottomSheetFragment;
import com.drarevia.musicdetector.util.BlurTransformation;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.pedant.SweetAlert.SweetAlertDialog;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 4 to 7: the found song's home, lyrics and available pages and its bottom sheet, in
 * FoundSongActivity as the app opens it, with every web answer from the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class FoundSongTest {
    @Rule
    public final AppRule app = new AppRule();

    /**
     * These are cover URLs on the local server. Tests compare preferences and database rows
     * against them.
     */
    private String big, xl, apple;

    @Before
    public void recognisedSong() {
        big = app.server.url("/big.png").toString();
        xl = app.server.url("/xl.png").toString();
        apple = app.server.url("/apple.png").toString();
        prefs("SongTitle").edit().putString("song_title", "Song").putString("song_artist", "Artist").commit();
        // "Yes" lets the home page store the song in the recent list.
        prefs("savedTORecent").edit().putString("savedTORecent", "Yes").commit();
        // Keys are request paths as AppRule rewrites them, original host first, with the query
        // left out. So one answer serves every query sent to that path.
        app.answer("/api.deezer.com/search", deezer(1));
        app.answer("/music.apple.com/us/search", applePage());
        app.answer("/www.googleapis.com/youtube/v3/search", "{\"items\":[{\"id\":{\"videoId\":\"vid42\"}}]}");
        app.answer("/itunes.apple.com/search", "{\"resultCount\":1,\"results\":[{\"trackViewUrl\":\"https://music.apple.com/us/album/song/1?i=2\"}]}");
        app.answer("/api.musixmatch.com/ws/1.1/track.search", "{\"message\":{\"body\":{\"track_list\":[{\"track\":{\"track_id\":42}}]}}}");
    }

    private String deezer(int total) {
        // deezer(1) gives {"total":1,"data":[{...}]} and deezer(0) gives an empty data array. The
        // empty array is the case in which the app takes the scraped Apple cover instead.
        String data = total == 0 ? "" : "{\"title\":\"Song\",\"album\":{\"cover_big\":\"" + big + "\",\"cover_xl\":\"" + xl + "\"}}";
        return "{\"total\":" + total + ",\"data\":[" + data + "]}";
    }

    private String applePage() {
        return "<html><head><meta property=\"og:image\" content=\"" + apple + "\"></head><body></body></html>";
    }

    /**
     * Serves the app's placeholder PNG so that Glide gets a decodable image. The path is resolved
     * against the directory the tests run in.
     */
    private static MockResponse image() throws Exception {
        return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(Paths.get("src/main/res/drawable/placeholder.png"))));
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, MODE_PRIVATE);
    }

    private static String pref(String name, String key) {
        // Returns null when the key was never written.
        return prefs(name).getString(key, null);
    }

    private static FoundSongActivity open(String fromAdapter) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FoundSongActivity.class).putExtra("fromAdapter", fromAdapter);
        // setup() takes the activity through create, start and resume. settle then runs posted
        // main-thread work, but web replies still need finishRequests.
        FoundSongActivity activity = Robolectric.buildActivity(FoundSongActivity.class, intent).setup().get();
        AppRule.settle();
        return activity;
    }

    private static void page(Activity activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        AppRule.settle();
    }

    private static String opened(Activity activity) {
        // Consumes the next started intent, so successive calls see successive launches.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static List<String> recentRows() {
        List<String> rows = new ArrayList<>();
        // Reads the recent table directly, in insertion order by _id, with each row formatted as
        // name|artist|cover.
        try (Cursor cursor = new RecentDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT name, artist, coverImg FROM musicFinderList ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2));
            }
        }
        return rows;
    }

    private static BottomSheetFragment openSheet(FoundSongActivity activity) {
        // The play button opens the sheet. The loop then finds it among the activity's fragments
        // and fails if it is not there.
        activity.findViewById(R.id.PlayBtn).performClick();
        AppRule.settle();
        for (Object fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BottomSheetFragment) {
                return (BottomSheetFragment) fragment;
            }
        }
        throw new AssertionError("no bottom sheet");
    }

    @Test
    public void homePageShowsTheSongAndKeepsItInRecent() {
        FoundSongActivity activity = open("No");
        // Waits for the search answers, which set the cover preferences and add the recent row.
        app.finishRequests();

        assertEquals("Song", text(activity.getWindow().getDecorView(), R.id.SongTitle));
        assertEquals("Artist", text(activity.getWindow().getDecorView(), R.id.SongArtist));
        // With one Deezer result, the home page keeps cover_big. The available page later keeps
        // cover_xl instead.
        assertEquals(big, pref("SongCoverArt", "song_coverArt"));
        assertEquals(big, pref("SongCoverArtRecent", "SongCoverArtRecent"));
        assertEquals(List.of("Song|Artist|" + big), recentRows());

        // The sheet gets the title and artist as arguments read from preferences.
        BottomSheetFragment sheet = openSheet(activity);
        assertEquals("Song", sheet.requireArguments().getString("song"));
        assertEquals("Artist", sheet.requireArguments().getString("song_artist"));
    }

    @Test
    public void homePageKeepsASongInRecentOnlyOnce() {
        open("No");
        app.finishRequests();
        // savedTORecent is "No" now
        open("No");
        app.finishRequests();
        // opened from the recent list
        prefs("savedTORecent").edit().putString("savedTORecent", "Yes").commit();
        open("Yes");
        app.finishRequests();

        // Three opens still leave a single row.
        assertEquals(List.of("Song|Artist|" + big), recentRows());
    }

    @Test
    public void scrapedCoverStandsInWhenDeezerHasNone() throws Exception {
        // Deezer reports no result, so the cover comes from the Apple page's og:image. The server
        // also answers that URL with a real image for the sheet.
        app.answer("/api.deezer.com/search", deezer(0));
        app.answer("/apple.png", image());
        FoundSongActivity activity = open("No");
        app.finishRequests();
        assertEquals(apple, pref("SongCoverArt", "song_coverArt"));
        assertEquals(List.of("Song|Artist|" + apple), recentRows());

        // Cleared so that the assertion below proves the available page writes the scraped cover
        // itself.
        prefs("SongCoverArt").edit().clear().commit();
        page(activity, R.id.nav_available);
        app.finishRequests();
        assertEquals(apple, pref("SongCoverArt", "song_coverArt"));

        page(activity, R.id.nav_found_home);
        ImageView sheetCover = openSheet(activity).requireView().findViewById(R.id.img_album);
        // Glide loads asynchronously, so this waits until the sheet's ImageView holds a decoded
        // bitmap.
        AppRule.waitFor(() -> sheetCover.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void lyricsPageShowsTheLyricsThenTheCache() throws Exception {
        app.answer("/api.musixmatch.com/ws/1.1/track.lyrics.get",
                "{\"message\":{\"header\":{\"status_code\":200},\"body\":{\"lyrics\":{\"lyrics_body\":\"line one\\nline two\"}}}}");
        FoundSongActivity activity = open("No");
        page(activity, R.id.nav_lyrics);
        app.finishRequests();

        assertEquals("line one\nline two", text(activity.getWindow().getDecorView(), R.id.lyricsTxt));
        // The cache keeps br tags where the answer has line breaks, while the view shows plain
        // line breaks.
        assertEquals("line one<br>line two", pref("SongLyrics", "SongLyrics"));
        // Lyrics take two requests. track.search by title and artist gives the track_id 42
        // answered in recognisedSong, then track.lyrics.get asks by that id. The trailing & allows
        // further parameters after these.
        assertTrue(app.requests().stream().anyMatch(path -> path.startsWith("/api.musixmatch.com/ws/1.1/track.search?q_track=Song&q_artist=Artist&")));
        assertTrue(app.requests().stream().anyMatch(path -> path.startsWith("/api.musixmatch.com/ws/1.1/track.lyrics.get?track_id=42&")));

        // Counted before reopening. An unchanged count afterwards shows the second lyrics page
        // read the SongLyrics cache.
        long lyricsRequests = app.requests().stream().filter(path -> path.contains("musixmatch")).count();
        FoundSongActivity again = open("No");
        page(again, R.id.nav_lyrics);
        app.finishRequests();
        assertEquals("line one\nline two", text(again.getWindow().getDecorView(), R.id.lyricsTxt));
        assertEquals(lyricsRequests, app.requests().stream().filter(path -> path.contains("musixmatch")).count());
    }

    @Test
    public void lyricsPageTellsWhenThereAreNone() {
        // Status 404 with an empty body array must show the no-lyrics text.
        app.answer("/api.musixmatch.com/ws/1.1/track.lyrics.get", "{\"message\":{\"header\":{\"status_code\":404},\"body\":[]}}");
        FoundSongActivity activity = open("No");
        page(activity, R.id.nav_lyrics);
        app.finishRequests();

        assertEquals("No Lyrics Found", text(activity.getWindow().getDecorView(), R.id.lyricsTxt));
    }

    @Test
    public void lyricsPageLeftBeforeAnEmptyAnswer() {
        // The answer {} has no message at all, and holding it makes it arrive only after the
        // lyrics page is left.
        app.answer("/api.musixmatch.com/ws/1.1/track.lyrics.get", "{}");
        app.hold("/api.musixmatch.com/ws/1.1/track.lyrics.get");
        FoundSongActivity activity = open("No");
        page(activity, R.id.nav_lyrics);
        // The view is taken before leaving, so the assertion reads the detached page's own
        // TextView.
        TextView lyrics = activity.findViewById(R.id.lyricsTxt);
        page(activity, R.id.nav_found_home);
        app.release();
        app.finishRequests();

        // The late empty answer still puts the no-lyrics string on that detached view, without
        // failing.
        assertEquals(activity.getString(R.string.no_lyrics_found), lyrics.getText().toString());
    }

    @Test
    public void availablePageCachesTheCoverAndOpensAppsOrTheStore() {
        FoundSongActivity activity = open("No");
        app.finishRequests();
        // Cleared after the home page wrote cover_big, so the value checked below comes from the
        // available page, which keeps cover_xl.
        prefs("SongCoverArt").edit().clear().commit();
        page(activity, R.id.nav_available);
        app.finishRequests();
        assertEquals(xl, pref("SongCoverArt", "song_coverArt"));

        // Only the Deezer app is installed. Its button opens a deezer URI built from the title,
        // while Spotify, not installed, gets an alert whose confirm button opens the store page.
        install("deezer.android.app");
        activity.findViewById(R.id.btn_deezer).performClick();
        assertEquals("deezer://www.deezer.com/search//Song/", opened(activity));
        activity.findViewById(R.id.btn_youtube).performClick();
        // The video id vid42 comes from the YouTube search answer set in recognisedSong.
        assertEquals("https://www.youtube.com/watch?v=vid42", opened(activity));

        activity.findViewById(R.id.btn_spotify).performClick();
        AppRule.settle();
        SweetAlertDialog alert = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please install Spotify app!", text(alert.getWindow().getDecorView(), cn.pedant.SweetAlert.R.id.content_text));
        alert.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.spotify.music&hl=en", opened(activity));
    }

    @Test
    public void blurTransformationBlursTheCover() {
        // white left of column 15, black from it on
        int[] colors = new int[31 * 31];
        // The bitmap is filled row by row, so i % 31 is the column.
        for (int i = 0; i < colors.length; i++) {
            colors[i] = i % 31 < 15 ? Color.WHITE : Color.BLACK;
        }
        Bitmap cover = Bitmap.createBitmap(colors, 31, 31, Bitmap.Config.ARGB_8888);

        Bitmap blurred = new BlurTransformation(RuntimeEnvironment.getApplication())
                .transform(RuntimeEnvironment.getApplication(), BitmapResource.obtain(cover, new BitmapPoolAdapter()), 31, 31)
                .get();

        // Pixel (15,15) averages columns 5 to 25 of its row: 10 white and 11 black, so red is 2550
        // / 21 = 121. Every row is alike, so the column pass keeps it.
        int edge = blurred.getPixel(15, 15);
        assertTrue(Color.red(edge) > 0 && Color.red(edge) < 255);
        assertEquals(Color.alpha(Color.WHITE), Color.alpha(edge));
        // Corner (0,0) averages columns 0 to 10, all white, and (30,30) averages columns 20 to 30,
        // all black. So the clipped edge windows keep pure colours.
        assertEquals(Color.WHITE, blurred.getPixel(0, 0));
        assertEquals(Color.BLACK, blurred.getPixel(30, 30));
    }

    @Test
    public void appButtonsHandOnTheTitleAsItIs() throws Exception {
        // This title contains characters that URL encoding changes. Each app link and the iTunes
        // term must decode back to exactly this text.
        String title = "100% Rock + Roll & More";
        prefs("SongTitle").edit().putString("song_title", title).commit();
        install("deezer.android.app");
        install("com.apple.android.music");
        FoundSongActivity activity = open("No");
        openSheet(activity).requireView().findViewById(R.id.btn_deezer).performClick();
        // getLastPathSegment decodes the segment, so equality shows the title survives the deezer
        // URI unchanged.
        assertEquals(title, Uri.parse(opened(activity)).getLastPathSegment());

        page(activity, R.id.nav_available);
        activity.findViewById(R.id.btn_deezer).performClick();
        assertEquals(title, Uri.parse(opened(activity)).getLastPathSegment());
        activity.findViewById(R.id.btn_apple).performClick();
        app.finishRequests();
        String search = app.requests().stream().filter(path -> path.startsWith("/itunes.apple.com/")).findFirst().get();
        // The recorded path has no host, so a placeholder host makes it parseable. queryParameter
        // then decodes the term.
        assertEquals(title, HttpUrl.get("http://localhost" + search).queryParameter("term"));
    }

    @Test
    public void youtubeOpensNothingWithoutAVideo() {
        // With no items there is no video id, so neither YouTube button may start anything.
        app.answer("/www.googleapis.com/youtube/v3/search", "{\"items\":[]}");
        FoundSongActivity activity = open("No");
        app.finishRequests();
        page(activity, R.id.nav_available);
        app.finishRequests();
        activity.findViewById(R.id.btn_youtube).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        page(activity, R.id.nav_found_home);
        BottomSheetFragment sheet = openSheet(activity);
        app.finishRequests();
        sheet.requireView().findViewById(R.id.btn_youtube).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The sheet stays open when nothing was launched.
        assertTrue(sheet.isAdded());
    }

    @Test
    public void answersAfterTheirPageIsLeftKeepTheSongAndOpenNothing() {
        // Deezer has no result, so the cover depends on the Apple page. That page is held,
        // together with the iTunes search, until after every page is left.
        app.answer("/api.deezer.com/search", deezer(0));
        app.hold("/music.apple.com/us/search", "/itunes.apple.com/search");
        install("com.apple.android.music");
        install("com.spotify.music");
        FoundSongActivity activity = open("No");
        View sheet = openSheet(activity).requireView();
        sheet.findViewById(R.id.btn_apple).performClick();
        sheet.findViewById(R.id.btn_spotify).performClick();
        // Spotify needs no web lookup, so it opens at once, while both Apple clicks wait on the
        // held iTunes search.
        assertEquals("spotify://search/Song/", opened(activity));
        page(activity, R.id.nav_available);
        activity.findViewById(R.id.btn_apple).performClick();
        page(activity, R.id.nav_lyrics);
        // Released only after the lyrics page is showing. The late answers must launch nothing,
        // yet the scraped cover still reaches the recent row.
        app.release();
        app.finishRequests();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of("Song|Artist|" + apple), recentRows());
    }

    @Test
    public void appleMusicSearchesWithTheTitleItHas() throws Exception {
        install("com.apple.android.music");
        FoundSongActivity activity = open("No");
        app.finishRequests();
        page(activity, R.id.nav_available);
        activity.findViewById(R.id.btn_apple).performClick();
        app.finishRequests();
        // This is the iTunes trackViewUrl with its https scheme replaced by apple-music.
        assertEquals("apple-music://music.apple.com/us/album/song/1?i=2", opened(activity));

        page(activity, R.id.nav_found_home);
        openSheet(activity).requireView().findViewById(R.id.btn_apple).performClick();
        app.finishRequests();
        assertEquals("apple-music://music.apple.com/us/album/song/1?i=2", opened(activity));
        // Each Apple button searches afresh, so two iTunes requests carry the title and limit 1.
        assertEquals(2, app.requests().stream().filter(path -> path.startsWith("/itunes.apple.com/search?term=Song&limit=1")).count());
    }

    @Test
    public void bottomSheetShowsTheDeezerCoverAndOpensAppsOrTheStore() throws Exception {
        app.answer("/xl.png", image());
        // Deezer answers before the scraped page
        app.answer("/music.apple.com/us/search", new MockResponse().setBody(applePage()).setHeadersDelay(1, TimeUnit.SECONDS));
        FoundSongActivity activity = open("No");
        app.finishRequests();

        BottomSheetFragment sheet = openSheet(activity);
        ImageView cover = sheet.requireView().findViewById(R.id.img_album);
        app.finishRequests();
        AppRule.waitFor(() -> cover.getDrawable() instanceof BitmapDrawable);

        View install = sheet.requireView().findViewById(R.id.btn_install);
        // The install prompt stays hidden until an app button finds its app missing.
        assertEquals(View.GONE, install.getVisibility());
        sheet.requireView().findViewById(R.id.btn_deezer).performClick();
        assertEquals(View.VISIBLE, install.getVisibility());
        assertEquals("Please install Deezer", text(sheet.requireView(), R.id.TextInstall));
        install.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=deezer.android.app&hl=us", opened(activity));

        install("com.spotify.music");
        sheet.requireView().findViewById(R.id.btn_spotify).performClick();
        assertEquals("spotify://search/Song/", opened(activity));
        AppRule.settle();
        // Launching an installed app dismisses the sheet, and settle lets the dismissal run.
        assertFalse(sheet.isAdded());
    }
}
