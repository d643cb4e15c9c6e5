/*
 * Shows a bottom sheet for a recognized song, taken from the "song" and "song_artist" arguments,
 * and offers to open it in several music apps. onCreateView binds the views, puts a spinner in the
 * cover view and fires three requests: a cover scrape whose callback only re-enables cancelling, a
 * Deezer search whose hit supplies the cover (with a second scrape when there is none), and a
 * YouTube search that stores a video id for the YouTube button. The Deezer, Apple Music, Spotify,
 * VK and Yandex buttons first check that the app's package is visible; if not, showAppAlert shows
 * an install button for its store page. The fields uri, cleanedText and jsonVideoID are shared by
 * these callbacks and overwritten as they run.
 */
package com.drarevia.musicdetector.fragemnt;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.rishabhharit.roundedimageview.RoundedImageView;
import com.drarevia.musicdetector.R;
import com.drarevia.musicdetector.util.DownloadCoverArt;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomSheetFragment extends BottomSheetDialogFragment {

    LinearLayout btnInstall, btnApple, btnDeezer, btnYandex, btnSpotify,
            btnVk, btnYoutube;
    TextView textInstall;
    /**
     * song keeps the raw text for the header, while songTitleBottomSheet holds the cleaned copy
     * used by every search and deep link.
     */
    String song, songTitleBottomSheet, songArtist, cleanedText, uri, mTitle, coverXL, jsonVideoID;
    CircularProgressDrawable circularProgressDrawable, circularProgressDrawableLoader;
    RoundedImageView imgAlbum;
    View rootView;
    TextView topText;

    /**
     * The caller must set arguments holding a non-null "song", since onCreateView calls replace on
     * it.
     */
    public static BottomSheetFragment newInstance() {
        return new BottomSheetFragment();
    }

    String tAG = "BottomSheetFragment";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView is both the source of every findViewById below and the view returned to the
        // dialog.
        rootView = inflater.inflate(R.layout.bottom_sheet, container, false);

        btnInstall = rootView.findViewById(R.id.btn_install);
        btnApple = rootView.findViewById(R.id.btn_apple);
        btnDeezer = rootView.findViewById(R.id.btn_deezer);
        btnYandex = rootView.findViewById(R.id.btn_yandex);
        btnSpotify = rootView.findViewById(R.id.btn_spotify);
        btnVk = rootView.findViewById(R.id.btn_vk);
        btnYoutube = rootView.findViewById(R.id.btn_youtube);
        textInstall = rootView.findViewById(R.id.TextInstall);
        imgAlbum = rootView.findViewById(R.id.img_album);
        topText = rootView.findViewById(R.id.top_txt);
        // The install button stays hidden until a tapped app turns out to be missing.
        btnInstall.setVisibility(View.GONE);
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            song = arguments.getString("song");
            songArtist = arguments.getString("song_artist");
        }

        // Slashes and line breaks become spaces, e.g. "AC/DC\nThunder" becomes "AC DC Thunder",
        // before the text goes into URLs.
        cleanedText = song.replace("/", " ").replace("\n", " ");
        songTitleBottomSheet = cleanedText;
        // Back press and outside taps do nothing until the first scrape reports back.
        setCancelable(false);

        // The cover view spins until a cover arrives, whichever answer comes first.
        circularProgressDrawableLoader = new CircularProgressDrawable(
                Objects.requireNonNull(getContext()));
        circularProgressDrawableLoader.setStrokeWidth(5f);
        circularProgressDrawableLoader.setCenterRadius(30f);
        circularProgressDrawableLoader.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.colorAccent));

        circularProgressDrawableLoader.start();
        // The spinner placeholder fills imgAlbum until a callback below loads a real cover into
        // the same view.
        Glide.with(getContext())
        .load("")
        .placeholder(circularProgressDrawableLoader)
        .into(imgAlbum);
        // resp is not used here. This callback only makes the sheet cancelable again.
        DownloadCoverArt.ScrapingCoverImage(songTitleBottomSheet, resp -> {
            setCancelable(true);
        }, getContext());
        // Deezer is searched with title and artist together and one result asked for; e.g. title
        // "Hello" and artist "Adele" give q=Hello%20Adele.
        String urlSearchCoverDeezer = "https://api.deezer.com/search?q=" + Uri.encode(songTitleBottomSheet + " " + songArtist) + "&limit=1";
        Log.e("tAG", "getOfferList: " + urlSearchCoverDeezer);
        AndroidNetworking.get(urlSearchCoverDeezer)
        .setPriority(Priority.IMMEDIATE)
        .build()
        .getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("tAG", "onResponse: " + response);
                try {
                    // A total of zero means no hit, so the cover is scraped instead and the return
                    // skips the data parsing below.
                    if (response.getInt("total") == 0) {
                                    DownloadCoverArt.ScrapingCoverImage(songTitleBottomSheet, resp -> {
                                    // The sheet may have been dismissed in the meantime.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // The first spinner is stopped and a fresh one serves as
                                    // placeholder while the scraped cover URL loads.
                                    circularProgressDrawableLoader.stop();
                                    circularProgressDrawable =
                                    new CircularProgressDrawable(
                                                getActivity());
                                        circularProgressDrawable.setStrokeWidth(5f);
                                        circularProgressDrawable.setCenterRadius(30f);
                                        circularProgressDrawable.setColorSchemeColors(
                                                ContextCompat.getColor(
                                                getActivity(),
                                                R.color.colorAccent));

                                        circularProgressDrawable.start();
                                // Glide bound to the fragment ties this load to the fragment's
                                // lifecycle.
                                Glide.with(BottomSheetFragment.this)
                                                .load(resp)
                                                .placeholder(circularProgressDrawable)
                                                .into(imgAlbum);
                                        Log.d("strstr", resp);
                                    }, getContext());
                                    return;
                                }
                    // Each returned track overwrites mTitle and coverXL and restarts the cover
                    // load; with limit=1 there is at most one pass, showing that album's cover_xl.
                    JSONArray data = response.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject track = data.getJSONObject(i);
                        mTitle = track.getString("title");
                        JSONObject album = track.getJSONObject("album");
                        coverXL = album.getString("cover_xl");
                        circularProgressDrawableLoader.stop();
                        circularProgressDrawable =
                            new CircularProgressDrawable(getActivity());
                        circularProgressDrawable.setStrokeWidth(5f);circularProgressDrawable.setCenterRadius(30f);
                        circularProgressDrawable.setColorSchemeColors(
                                ContextCompat.getColor(
                                getActivity(),
                                R.color.colorAccent));

                        circularProgressDrawable.start();
                        Glide.with(BottomSheetFragment.this)
                                .load(coverXL)
                                .placeholder(circularProgressDrawable)
                                .into(imgAlbum);
                        Log.d("cover_xl", coverXL);
                    }
                    return;
                    }catch (Exception e) {
                    // A missing key or any other failure while parsing is only printed, and the
                    // spinner stays in the cover view.
                    e.printStackTrace();
                    return;
                    }}

                @Override
                public void onError(ANError anError) {
                    // A failed Deezer request is only logged; no scrape follows, so the cover
                    // keeps spinning.
                    Log.e("tAG", "onError: " + anError.getErrorBody());
                }
            });

        String youtubeApiKey = "YOUR_YOUTUBE_API_KEY";
        // YouTube is searched with the cleaned title alone, without the artist, for a single
        // video.
        String urlSearchYoutube = "https://www.googleapis.com/youtube/v3/search?q=" +
                Uri.encode(songTitleBottomSheet) + "&part=snippet&maxResults=1&type=video&key=" + youtubeApiKey;
        // The API key is masked so it never ends up in the log
        Log.e("tAG", "getOfferList2: " + urlSearchYoutube.replace(youtubeApiKey, "***"));
        AndroidNetworking.get(urlSearchYoutube)
        .setPriority(Priority.IMMEDIATE)
        .build()
        .getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("tAG2", "onResponse: " + response);
                try {
                    // Each item's id.videoId overwrites jsonVideoID for the YouTube button; until
                    // a response arrives, or if it fails, the field stays null.
                    JSONArray items = response.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject id = items.getJSONObject(i).
                            getJSONObject("id");
                        jsonVideoID = id.getString("videoId");
                        Log.d("JsonvideoId", jsonVideoID);
                        }}
                        catch (Exception e) {
                            e.printStackTrace();
                            return;
                    }}
                @Override
                public void onError(ANError anError) {
                    Log.e("tAG", "onError: " + anError.getErrorBody());
                }
            });

        // The header shows the raw song text, so line breaks in it remain visible.
        topText.setText(song);
        btnYoutube.setOnClickListener(view -> {
            // Until the search has found a video there is nothing to open.
            if (jsonVideoID == null) {
                return;
            }
            uri = "https://www.youtube.com/watch?v=" + jsonVideoID;
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            BottomSheetFragment.this.dismiss();
        });

        btnDeezer.setOnClickListener(v -> {
            // Deezer
                if (appInstalledOrNot("deezer.android.app", getActivity())) {
                    try {
                        // The title is percent-encoded, so the app reads it back as it is, e.g.
                        // "100% Rock+Roll" goes as "100%25%20Rock%2BRoll".
                        uri = "deezer://www.deezer.com/search//" + URLEncoder.encode(songTitleBottomSheet, "UTF-8").replace("+", "%20") + "/";
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                        BottomSheetFragment.this.dismiss();
                    } catch (UnsupportedEncodingException exception) {
                        // Every Java platform supports UTF-8, so this catch exists only because
                        // encode declares the checked exception.
                        Log.d("XXX", "ignored");
                    }
                }else{
                    showAppAlert("Deezer", "https://play.google.com/store/apps/details?id=deezer.android.app&hl=us");
                }
            });

        btnApple.setOnClickListener(v -> {
            // Apple
                if (appInstalledOrNot("com.apple.android.music", getActivity())){
                    try {
                        // Every part is searched for: "X - Y" gives ["X", "Y"] and searches "X Y",
                        // and a title without " - " is searched whole.
                        String[] searchParams = songTitleBottomSheet.split(" - ");
                        // The sheet stays open while iTunes is queried for one match; the deep
                        // link is only opened from the response.
                        AndroidNetworking.get("https://itunes.apple.com/search?term=" + URLEncoder.encode(String.join(" ", searchParams), "UTF-8") + "&limit=1").build().getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onError(ANError anError) {
                                Log.e(tAG, "onError: " + anError.getErrorBody());
                            }
                            @Override
                            public void onResponse(JSONObject response) {
                                // The sheet may have been dismissed in the meantime.
                                if (!isAdded()) {
                                    return;
                                }
                                try {
                                    // With no result nothing happens: no link opens and the sheet
                                    // stays shown.
                                    if (response.getInt("resultCount") != 0) {
                                        JSONObject jsonRootObject = response.getJSONArray("results").getJSONObject(0);
                                        cleanedText = jsonRootObject.getString("trackViewUrl").replace("https://", "");
                                        uri = "apple-music://" + cleanedText;
                                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                                        dismiss();
                                    }

                                } catch (JSONException exception) {
                                    Log.d("XXX", exception.getLocalizedMessage());
                                }
                            }
                        });
                    } catch (UnsupportedEncodingException exception) {
                        Log.d("XXX", "ignored");
                    }
                } else {
                    showAppAlert("Apple music", "https://play.google.com/store/apps/details?id=com.apple.android.music&hl=en");
                }

        });

        btnSpotify.setOnClickListener(v -> {
            // Spotify
                if (appInstalledOrNot("com.spotify.music", getActivity())) {
                    try {
                        uri = "spotify://search/" + URLEncoder.encode(songTitleBottomSheet, "UTF-8").replace("+", "%20") + "/";
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                        BottomSheetFragment.this.dismiss();
                    } catch (UnsupportedEncodingException exception) {
                        Log.d("XXX", exception.getLocalizedMessage());
                    }
                }else{
                    showAppAlert("Spotify", "https://play.google.com/store/apps/details?id=com.spotify.music&hl=en");
                }


        });

        btnVk.setOnClickListener(v -> {
            // Vk
              if (appInstalledOrNot("com.vkontakte.android", getActivity()) || appInstalledOrNot("com.vtosters.android", getActivity())) {
                    try {
                        uri = "vk://vk.com/audio?q=" + URLEncoder.encode(songTitleBottomSheet, "UTF-8").replace("+", "%20");
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                        BottomSheetFragment.this.dismiss();
                    } catch (UnsupportedEncodingException exception) {
                        Log.d("XXX", exception.getLocalizedMessage());
                    }
                } else{
                    showAppAlert("Vk", "https://play.google.com/store/apps/details?id=com.vkontakte.android&hl=en");
                }

        });

        btnYandex.setOnClickListener(v -> {
            // Yandex
                if (appInstalledOrNot("ru.yandex.music", getActivity())) {
                    try {
                        uri = "yandexmusic://search/?text=" + URLEncoder.encode(songTitleBottomSheet, "UTF-8").replace("+", "%20");
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                        BottomSheetFragment.this.dismiss();
                    } catch (UnsupportedEncodingException exception) {
                        Log.d("XXX", exception.getLocalizedMessage());
                    }
                } else {
                    showAppAlert("Yandex music", "https://play.google.com/store/apps/details?id=ru.yandex.music&hl=en");
                }
        });

        return rootView;
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package named is
     * absent or not visible to this app, which on Android 11 and later depends on manifest
     * queries.
     */
    public boolean appInstalledOrNot(String packageName, Activity activity) {
        try {
            // The activity list that GET_ACTIVITIES fills is not read; only whether the lookup
            // throws matters.
            activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException exception) {
            return false;
        }
    }

    private void showAppAlert(String appName, String storeUrl) {
        // A single install button is reused, so tapping another missing app replaces its text and
        // listener with that app's store page.
        btnInstall.setVisibility(View.VISIBLE);
        textInstall.setText(getString(R.string.please_install) + appName);
        // The store opens from the fragment without dismissing the sheet.
        btnInstall.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl))));
        topText.setText(getString(R.string.please_install) + appName + " App!");
    }
}
