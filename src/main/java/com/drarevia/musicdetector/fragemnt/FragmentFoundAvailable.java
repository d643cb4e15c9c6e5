/*
 * Shows a recognised song's title, artist and blurred cover art, with six buttons that open the
 * song in music services. onCreateView reads the title, the artist and a cached cover URL from two
 * SharedPreferences files. It then starts asynchronous requests: a Deezer cover search, with a
 * scraping fallback, when no cover is cached, and always a YouTube video search. Each cover found
 * is written back to the cover preference, so a later view loads it directly. The YouTube response
 * fills jsonVideoID, which the YouTube button reads later; the other buttons build a deep link
 * from the cleaned title, querying iTunes first for Apple Music, or offer a store dialog when the
 * app is missing.
 */
package com.drarevia.musicdetector.fragemnt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.drarevia.musicdetector.R;
import com.drarevia.musicdetector.util.BlurTransformation;
import com.drarevia.musicdetector.util.DownloadCoverArt;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in fields filled in onCreateView; the network callbacks and click listeners
 * write to or read from them after that method has returned.
 */
public class FragmentFoundAvailable extends Fragment {
    LinearLayout btnYandex, btnVk, btnApple, btnYoutube, btnDeezer, btnSpotify;
    View rootView;
    TextView songTitle_txt, songArtist_txt;
    /**
     * Created anew inside each cover callback and handed to Glide as the spinner shown until the
     * image arrives.
     */
    CircularProgressDrawable circularProgressDrawable;
    ImageView coverArt;
    /**
     * uri is shared scratch space: every button overwrites it just before launching, so its value
     * only matters inside the listener that set it. jsonVideoID stays null until the YouTube
     * search answers.
     */
    String songTitle, coverArtMain, songArtist, cleanedTitle, uri, jsonVideoID;
    /**
     * Holds the dialog most recently built by showAppAlert; each call replaces it.
     */
    SweetAlertDialog pDialog;
    String tAG = "FragmentFoundAvailable";

    /**
     * Android re-creates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public FragmentFoundAvailable() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_found_available, container, false);
        rootView = v;
        btnApple = v.findViewById(R.id.btn_apple);
        btnDeezer = v.findViewById(R.id.btn_deezer);
        btnYoutube = v.findViewById(R.id.btn_youtube);
        btnYandex = v.findViewById(R.id.btn_yandex);
        btnSpotify = v.findViewById(R.id.btn_spotify);
        btnVk = v.findViewById(R.id.btn_vk);

        SharedPreferences prefs = Objects.requireNonNull(getContext()).getSharedPreferences(
                "SongCoverArt", Context.MODE_PRIVATE);
        // The default " " (a single space) is the no-cover marker tested below; a stored URL
        // replaces it.
        coverArtMain = prefs.getString("song_coverArt", " ");

        SharedPreferences prefs1 = getContext().getSharedPreferences(
                "SongTitle", Context.MODE_PRIVATE);

        // The title also defaults to a single space, while the artist defaults to empty, so a
        // missing artist only adds a trailing space to the Deezer query.
        songTitle = prefs1.getString("song_title", " ");
        songArtist = prefs1.getString("song_artist", "");

        coverArt = v.findViewById(R.id.cover_art);
        songTitle_txt = v.findViewById(R.id.SongTitle);
        songArtist_txt = v.findViewById(R.id.SongArtist);

        songTitle_txt.setText(songTitle);
        songArtist_txt.setText(songArtist);


        // Only the deep-link buttons use this copy; the Deezer and YouTube searches send the raw
        // title. For example "AC/DC\nLive" becomes "AC DC Live".
        cleanedTitle = songTitle.replace("/", " ").replace("\n", " ");
        Log.d("CoverArtMain", coverArtMain);

        // No cached cover art: look it up on Deezer, falling back to scraping
        if (coverArtMain.equals(" ")) {

            // The title and artist go into the query encoded. limit=1 asks for at most one
            // result, so the loop below normally runs once.
            AndroidNetworking.get("https://api.deezer.com/search?q=" + Uri.encode(songTitle + " " + songArtist) + "&limit=1")
                    .setPriority(Priority.IMMEDIATE).build().getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e(tAG, "onResponse: " + response);

                    try {
                        // Deezer reports the match count in total. Zero sends the title alone to
                        // the scraper, whose callback receives a cover URL.
                        int total = response.getInt("total");
                        if (total == 0) {
                            DownloadCoverArt.ScrapingCoverImage(songTitle, coverUrl -> {

                                // requireContext throws if the fragment has been detached by the
                                // time this callback runs, so nothing is done then.
                                if (!isAdded()) {
                                    return;
                                }
                                circularProgressDrawable = new CircularProgressDrawable(requireContext());
                                circularProgressDrawable.setStrokeWidth(5f);
                                circularProgressDrawable.setCenterRadius(30f);
                                circularProgressDrawable.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.colorAccent));
                                circularProgressDrawable.start();

                                Glide.with(Objects.requireNonNull(getContext()))
                                        .load(coverUrl)
                                        .placeholder(circularProgressDrawable)
                                        .transform(new BlurTransformation(getContext()))
                                        .into(coverArt);

                                // Saving the URL makes the next onCreateView take the cached
                                // branch and skip both the Deezer and the scraping lookups.
                                SharedPreferences.Editor editor = getContext().getSharedPreferences("SongCoverArt", Context.MODE_PRIVATE).edit();
                                editor.putString("song_coverArt", coverUrl);
                                editor.apply();

                                Log.d("strstr", coverUrl);

                            }, getContext());


                        } else {

                            // requireContext sits inside the try, so if the fragment has been
                            // detached, the IllegalStateException it throws is caught below and
                            // the cover stays unset. With more than one track each pass overwrites
                            // the image and the preference, and the last wins.
                            JSONArray data = response.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject track = data.getJSONObject(i);
                                JSONObject album = track.getJSONObject("album");
                                String cover_xl = album.getString("cover_xl");

                                circularProgressDrawable = new CircularProgressDrawable(requireContext());
                                circularProgressDrawable.setStrokeWidth(5f);
                                circularProgressDrawable.setCenterRadius(30f);
                                circularProgressDrawable.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.colorAccent));
                                circularProgressDrawable.start();

                                Glide.with(Objects.requireNonNull(getContext()))
                                        .load(cover_xl)
                                        .placeholder(circularProgressDrawable)
                                        .transform(new BlurTransformation(getContext()))
                                        .into(coverArt);

                                SharedPreferences.Editor editor = getContext().getSharedPreferences("SongCoverArt", Context.MODE_PRIVATE).edit();
                                editor.putString("song_coverArt", cover_xl);
                                editor.apply();

                                Log.d("cover_xl", cover_xl);
                            }

                        }

                    } catch (Exception e) {
                        // A missing key or a malformed response only prints a stack trace; the
                        // cover view keeps what it showed and nothing is cached.
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(ANError anError) {
                    // After a failed request the preference still holds " ", so the next view
                    // tries the search again.
                    Log.e(tAG, "onError: " + anError.getErrorBody());
                }
            });


        } else {
            // A URL cached by either lookup in an earlier view is loaded straight away with the
            // same blur.
            Glide.with(getContext())
                    .load(coverArtMain)
                    .placeholder(circularProgressDrawable)
                    .transform(new BlurTransformation(getContext()))
                    .into(coverArt);
        }

        // Only the title is searched; maxResults=1 and type=video limit the answer to a single
        // video entry.
        String youtubeQuery = "https://www.googleapis.com/youtube/v3/search?q=" + Uri.encode(songTitle) + "&part=snippet&maxResults=1&type=video";
        String youtubeUrl = youtubeQuery + "&key=YOUR_YOUTUBE_API_KEY";
        Log.e("tAG", "getOfferList2: " + youtubeQuery);

        AndroidNetworking.get(youtubeUrl)
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("tAG2", "onResponse: " + response);
                        try {

                            // Each item's id.videoId overwrites jsonVideoID. A response without
                            // items throws here, leaving jsonVideoID null and the YouTube button
                            // doing nothing.
                            JSONArray items = response.getJSONArray("items");
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                JSONObject id = item.getJSONObject("id");
                                jsonVideoID = id.getString("videoId");

                                Log.d("JsonvideoId", jsonVideoID);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("tAG", "onError: " + anError.getErrorBody());
                    }
                });

        // The id is read when the button is tapped, not when the listener is set, so a tap before
        // the search has found a video opens nothing.
        btnYoutube.setOnClickListener(view -> {
            if (jsonVideoID == null) {
                return;
            }
            uri = "https://www.youtube.com/watch?v=" + jsonVideoID;
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        });
        btnDeezer.setOnClickListener(view -> {
            // The remaining buttons share one pattern: if the package is installed, launch a
            // search deep link, otherwise offer its store page through showAppAlert.
            if (appInstalledOrNot("deezer.android.app", getActivity())) {
                try {
                    // UTF-8 is a charset every Java runtime supports, so this catch is not
                    // expected to run. The title is percent-encoded, so "A+B" reaches the app as
                    // it is.
                    String values = URLEncoder.encode(cleanedTitle, "UTF-8").replace("+", "%20");
                    uri = "deezer://www.deezer.com/search//" + values + "/";

                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                } catch (UnsupportedEncodingException e) {
                    Log.d("XXX", "ignored");
                }
            } else {
                showAppAlert("Deezer", "https://play.google.com/store/apps/details?id=deezer.android.app&hl=us", getActivity());
            }
        });
        btnApple.setOnClickListener(view -> {
            if (appInstalledOrNot("com.apple.android.music", getActivity())) {
                try {
                    // Every part of the split is searched for: "X - Y" searches "X Y", and a title
                    // without " - " is searched whole.
                    String[] splitName = cleanedTitle.split(" - ");

                    // Nothing is sent until the tap, and the app is opened only from the callback,
                    // so a failed or slow search gives the user no feedback.
                    AndroidNetworking.get("https://itunes.apple.com/search?term=" + URLEncoder.encode(String.join(" ", splitName), "UTF-8") + "&limit=1")
                            .build().getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The page may have been left in the meantime.
                            if (!isAdded()) {
                                return;
                            }

                            try {
                                // With resultCount 0 the tap ends here; otherwise only the first
                                // result is used, which matches limit=1.
                                int resultCount = response.getInt("resultCount");
                                if (resultCount != 0) {
                                    JSONArray jsonArray = response.getJSONArray("results");
                                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                                    String trackViewUrl = jsonObject.getString("trackViewUrl");
                                    trackViewUrl = trackViewUrl.replace("https://", "");

                                    uri = "apple-music://" + trackViewUrl;
                                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                                }

                            } catch (JSONException e) {
                                Log.d("XXX", e.getLocalizedMessage());
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            Log.e(tAG, "onError: " + anError.getErrorBody());
                        }
                    });

                } catch (UnsupportedEncodingException e) {
                    Log.d("XXX", "ignored");
                }
            } else {
                showAppAlert("Apple music", "https://play.google.com/store/apps/details?id=com.apple.android.music&hl=en", getActivity());
            }
        });
        btnSpotify.setOnClickListener(view -> {
            if (appInstalledOrNot("com.spotify.music", getActivity())) {
                try {
                    String values = URLEncoder.encode(cleanedTitle, "UTF-8").replace("+", "%20");
                    uri = "spotify://search/" + values + "/";
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));

                } catch (UnsupportedEncodingException e) {
                    Log.d("XXX", e.getLocalizedMessage());
                }
            } else {
                showAppAlert("Spotify", "https://play.google.com/store/apps/details?id=com.spotify.music&hl=en", getActivity());
            }
        });
        btnVk.setOnClickListener(view -> {
            if (appInstalledOrNot("com.vtosters.android", getActivity())) {
                try {
                    String values = URLEncoder.encode(cleanedTitle, "UTF-8").replace("+", "%20");
                    // Here the encoded title goes into a q query parameter instead of a path
                    // segment.
                    uri = "vk://vk.com/audio?q=" + values;
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));

                } catch (UnsupportedEncodingException e) {
                    Log.d("XXX", e.getLocalizedMessage());
                }
            } else {
                showAppAlert("Vk", "https://play.google.com/store/apps/details?id=com.vkontakte.android&hl=en", getActivity());
            }
        });

        btnYandex.setOnClickListener(view -> {
            if (appInstalledOrNot("ru.yandex.music", getActivity())) {
                try {
                    String values = URLEncoder.encode(cleanedTitle, "UTF-8").replace("+", "%20");
                    // Yandex takes the encoded title as the text query parameter.
                    uri = "yandexmusic://search/?text=" + values;
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));

                } catch (UnsupportedEncodingException e) {
                    Log.d("XXX", e.getLocalizedMessage());
                }
            } else {
                showAppAlert("Yandex music", "https://play.google.com/store/apps/details?id=ru.yandex.music&hl=en", getActivity());
            }
        });
        return rootView;
    }

    /**
     * getPackageInfo returns normally for an installed package and throws NameNotFoundException
     * otherwise, which is turned into false. The GET_ACTIVITIES flag only widens what is fetched;
     * the result is not read.
     */
    public boolean appInstalledOrNot(String packageName, Activity activity) {
        PackageManager pm = activity.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void showAppAlert(String appName, String storeUrl, Activity mActivity) {
        pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE);
        // With setCancelable(false), back presses and outside taps leave the dialog open; only Not
        // Now or Install Now close it.
        pDialog.setCancelable(false);
        // The message is the please_install string, then the app name, then " app!", joined with
        // no added spacing.
        pDialog.setTitleText("Error!")
                .setContentText(getString(R.string.please_install) + appName + " app!")
                .setConfirmText("Install Now")
                .setCancelText("Not Now")
                .setCancelClickListener(Dialog::dismiss)
                .setConfirmClickListener(sDialog -> {
                            // storeUrl is the store page passed by the caller, opened with
                            // ACTION_VIEW.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                            // Launched through the fragment itself, which must still be attached
                            // when Install Now is pressed; the dialog is dismissed after the
                            // launch.
                            startActivity(i);
                            sDialog.dismiss();
                        }

                ).show();
    }
}
