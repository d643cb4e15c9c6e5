/*
 * Shows lyrics for the current song over a blurred copy of its saved cover. The lyrics are cached
 * in the "SongLyrics" preference. The default " " means the cache is empty, and then two chained
 * requests run: a track search by title and artist that yields a track id, then a lyrics request
 * for that id. The lyrics body has its newlines turned into `<br>`, is saved to the cache, and is
 * rendered as HTML. When the cache already holds text, it is rendered directly and no request is
 * made. Tapping a link or an image in the rendered text does nothing.
 */
package com.drarevia.musicdetector.fragemnt;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.drarevia.musicdetector.R;
import com.drarevia.musicdetector.util.BlurTransformation;

import java.util.List;
import java.util.Objects;

import me.wcy.htmltext.HtmlText;
import me.wcy.htmltext.OnTagClickListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentFoundLyrics extends Fragment {

    View root;
    TextView lyricsTxt;
    String lyricsBody, songLyrics, coverArtMain, songArtist, songTitle;
    ImageView coverArtLyrics, coverArtLoader;
    String mTagLyrics = "FragmentFoundLyrics";
    /**
     * Set inside the search loop, so it keeps the last id found. When track_list is empty it keeps
     * its earlier value, 0 on a fresh page, and the lyrics request is still sent with that value.
     */
    int trackID;
    CircularProgressDrawable circularProgressDrawable;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_found_lyrics, container, false);
        lyricsTxt = root.findViewById(R.id.lyricsTxt);



        SharedPreferences songLyricsSP = Objects.requireNonNull(getContext()).getSharedPreferences("SongLyrics", Context.MODE_PRIVATE);
        // The single space is the "nothing cached" marker tested below. This key is shared by all
        // songs and is not tied to one title.
        songLyrics = songLyricsSP.getString("SongLyrics", " ");

        //Get coverArt from shared preference
        coverArtMain = getContext().getSharedPreferences("SongCoverArt", Context.MODE_PRIVATE).getString("song_coverArt", " ");

        SharedPreferences songData = getContext().getSharedPreferences("SongTitle", Context.MODE_PRIVATE);
        songTitle = songData.getString("song_title", " ");
        songArtist = songData.getString("song_artist", "");


        //Initialize views
        coverArtLyrics = root.findViewById(R.id.cover_art);
        coverArtLoader = root.findViewById(R.id.cover_art_loader);




        // BlurTransformation is applied to the downloaded cover before it goes into the cover
        // view.
        Glide.with(this).load(coverArtMain).placeholder(circularProgressDrawable).transform(new BlurTransformation(getContext())).into(coverArtLyrics);

        if (songLyrics.equals(" ")) {
            // This is step one of two: find a track id. The search uses the title and artist,
            // f_has_lyrics=1 limits it to tracks with lyrics, and page_size=1 returns at most one
            // track.
            String searchUrl = "https://api.musixmatch.com/ws/1.1/track.search?q_track=" + Uri.encode(songTitle) + "&q_artist=" + Uri.encode(songArtist) + "&f_has_lyrics=1&apikey=YOUR_MUSIXMATCH_API_KEY&page_size=1";
            //Log url
            Log.d("searchUrl", searchUrl);

            AndroidNetworking.get(searchUrl)
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.e(mTagLyrics, "onResponse: " + response);
                            try {

                                // The track list is read from message, then body, then track_list;
                                // a missing level throws and is caught at the end.
                                JSONObject message = response.getJSONObject("message");
                                JSONObject body = message.getJSONObject("body");

                                JSONArray array = body.getJSONArray("track_list");
                                // page_size=1 keeps this to one pass. With more results, only the
                                // last track's id would survive.
                                for (int i = 0; i < array.length(); i++) {

                                    JSONObject item = array.getJSONObject(i);
                                    JSONObject track = item.getJSONObject("track");
                                    trackID = track.getInt("track_id");
                                }


                                // Built inside the search answer, so it runs only after trackID
                                // has been set from this response.
                                String url = "https://api.musixmatch.com/ws/1.1/track.lyrics.get?track_id=" + trackID + "&apikey=YOUR_MUSIXMATCH_API_KEY";
                                //Log url
                                Log.d("urlLyric", url);
                                AndroidNetworking.get(url)
                                        .setPriority(Priority.IMMEDIATE)
                                        .build()
                                        .getAsJSONObject(new JSONObjectRequestListener() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                Log.e(mTagLyrics, "onResponse: " + response);

                                                // An empty or null answer shows the string resource.
                                                // A 404 in the header below shows the literal text
                                                // "No Lyrics Found" instead.
                                                if (response != null && response.length() != 0) {
                                                    try {

                                                        JSONObject message = response.getJSONObject("message");
                                                        JSONObject header = message.getJSONObject("header");
                                                        int status_code = header.getInt("status_code");


                                                        if (status_code == 404) {
                                                            lyricsTxt.setText("No Lyrics Found");
                                                        } else {
                                                            JSONObject body = message.getJSONObject("body");
                                                            JSONObject lyrics = body.getJSONObject("lyrics");


                                                            lyricsBody = lyrics.getString("lyrics_body");

                                                            // HTML rendering collapses plain newlines, so each
                                                            // one becomes `<br>`; "a\nb" is shown as two lines.
                                                            // The cached copy keeps this form, so the cached
                                                            // branch renders it the same way.
                                                            lyricsBody = lyricsBody.replace("\n", "<br>");


                                                            // Saving here makes the next visit skip both
                                                            // requests, because the cache check no longer sees
                                                            // the " " default.
                                                            SharedPreferences songData3 = Objects.requireNonNull(getContext()).getSharedPreferences("SongLyrics", Context.MODE_PRIVATE);
                                                            SharedPreferences.Editor editor4 = songData3.edit();
                                                            editor4.putString("SongLyrics", lyricsBody);
                                                            editor4.apply();

                                                            // The listener's methods are empty, so links and
                                                            // images in the lyrics react to nothing when tapped.
                                                            HtmlText.from(lyricsBody)
                                                                    .setOnTagClickListener(new OnTagClickListener() {
                                                                        @Override
                                                                        public void onImageClick(Context context, List<String> imageUrlList, int position) {
                                                                        }

                                                                        @Override
                                                                        public void onLinkClick(Context context, String url) {
                                                                        }
                                                                    })
                                                                    .into(lyricsTxt);

                                                            Log.d("cover_xl", lyricsBody);
                                                        }
                                                    } catch (Exception ex) {
                                                        // Parsing errors in the lyrics answer are printed,
                                                        // and the text view keeps whatever it showed before.
                                                        ex.printStackTrace();
                                                    }

                                                } else {
                                                    // The view's own resources, as the page may be gone.
                                                    lyricsTxt.setText(R.string.no_lyrics_found);

                                                }
                                            }

                                            @Override
                                            public void onError(ANError error) {
                                                // handle error
                                                Log.e(mTagLyrics, "onError: " + error.getErrorBody());
                                            }
                                        });
                                // Runs right after the lyrics request is queued, before its answer
                                // comes back.
                                Log.d("trackID", String.valueOf(trackID));
                            } catch (Exception ex) {
                                // A failure while reading the search answer stops the chain here,
                                // so the lyrics request is never sent.
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(ANError error) {
                            // handle error
                            Log.e(mTagLyrics, "onError: " + error.getErrorBody());
                        }
                    });
        } else {
            // The cached text is already HTML with `<br>` breaks, so it is rendered exactly as a
            // fresh result would be.
            HtmlText.from(songLyrics)
                    .setOnTagClickListener(new OnTagClickListener() {
                        @Override
                        public void onImageClick(Context context, List<String> imageUrlList, int position) {
                        }

                        @Override
                        public void onLinkClick(Context context, String url) {
                        }
                    })
                    .into(lyricsTxt);
        }


        return root;
    }
}
