/*
 * Shows the song that was just recognised, whose title and artist come from shared preferences,
 * and finds its cover art online. A search request for the title and artist supplies the cover in
 * most cases. When the search finds nothing, DownloadCoverArt looks the cover up by title instead.
 * Both answers load the cover with Glide, may add one row to the recent-songs SQLite table, and
 * write the cover address back to preferences. The play button pulses, and tapping it opens a
 * BottomSheetFragment for the song. A one-time showcase hint points at that button.
 */
package com.drarevia.musicdetector.fragemnt;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.drarevia.musicdetector.R;
import com.drarevia.musicdetector.dbhelper.RecentDBHelper;
import com.drarevia.musicdetector.util.DownloadCoverArt;

import java.util.Objects;

import me.toptas.fancyshowcase.FancyShowCaseView;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentFoundHome extends Fragment {
    View root;
    ImageView coverArtFHome, coverArtFHomeLoader, backHome;
    TextView songTitleTxtFHome, songArtistTxtFHome;
    ImageView playBtn;
    CircularProgressDrawable circularProgressDrawable;
    LinearLayout layoutBottomSheet;
    String tAG = "FragmentFoundHome";
    /**
     * appleImage holds the cover from the title-only fallback and coverXL the one from the search;
     * the insert uses whichever branch ran.
     */
    String songTitleFHome, coverArtMain, songArtistFHome, appleImage,coverXL,savedTORecentFHome,  fromAdapter;
    SQLiteDatabase mDatabase;
    CircularProgressDrawable circularProgressDrawableLoader;
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {

         root = inflater.inflate(R.layout.fragment_found_home, container, false);
        final Intent intent = requireActivity().getIntent();

        // Read from the activity's intent; the insert below runs only when it equals "No".
        fromAdapter= intent.getStringExtra("fromAdapter");

        Log.d("fromAdapter", fromAdapter);

        //SQLite database
        RecentDBHelper dbHelper = new RecentDBHelper(getContext());
         // Kept as a field so the asynchronous answers can insert into "musicFinderList" after
         // this method has returned.
         mDatabase = dbHelper.getWritableDatabase();


        //Get coverArt from shared preference
        coverArtMain = Objects.requireNonNull(getContext()).getSharedPreferences("SongCoverArt", Context.MODE_PRIVATE).getString("song_coverArt", "null");

        //Get the song title and artist from shared preference
        SharedPreferences songData = getContext().getSharedPreferences("SongTitle", Context.MODE_PRIVATE);
        songTitleFHome = songData.getString("song_title", " ");

        songArtistFHome = songData.getString("song_artist", "");




        //Initialize views
        coverArtFHome = root.findViewById(R.id.cover_art);
        coverArtFHomeLoader = root.findViewById(R.id.cover_art_loader);
        songTitleTxtFHome = root.findViewById(R.id.SongTitle);
        songArtistTxtFHome = root.findViewById(R.id.SongArtist);

        playBtn = root.findViewById(R.id.PlayBtn);
        backHome = root.findViewById(R.id.Back);

        layoutBottomSheet = root.findViewById(R.id.bottom_sheet);


        //Pulse the play button
        initPulseAnimation();


        songArtistTxtFHome.setText(songArtistFHome);
        songTitleTxtFHome.setText(songTitleFHome);

        Log.d("songTitle", songTitleFHome);
        Log.d("songArtist", songArtistFHome);

        SharedPreferences savedTORecent2 = getContext().getSharedPreferences("savedTORecent", Context.MODE_PRIVATE);
        // Read once here; the answers compare against this snapshot, not against the preference at
        // the time they arrive.
        savedTORecentFHome = savedTORecent2.getString("savedTORecent", " ");

        circularProgressDrawableLoader = new CircularProgressDrawable(requireContext());
        circularProgressDrawableLoader.setStrokeWidth(5f);
        circularProgressDrawableLoader.setCenterRadius(30f);
        circularProgressDrawableLoader.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.colorAccent));
        circularProgressDrawableLoader.start();

        // The load has an empty address, so Glide shows the placeholder, and the loader view spins
        // until a response stops the drawable.
        Glide.with(this).load("").placeholder(circularProgressDrawableLoader).into(coverArtFHomeLoader);

        Log.d("song_coverArt", coverArtMain);
        Log.d("savedTORecent",savedTORecentFHome);

        // The answers below may come after this page is gone, and they still keep the song in the
        // recent list, so they use the application's context rather than the page's.
        Context context = requireContext().getApplicationContext();
        // Title and artist are joined by one space before URI encoding, and limit=1 asks for a
        // single match, so the "data" loop below runs at most once.
        AndroidNetworking.get("https://api.deezer.com/search?q=" + Uri.encode(songTitleFHome + " " + songArtistFHome) + "&limit=1")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                            Log.e(tAG, "onResponse: " + response);
                            try {

                                // A missing "total" throws a JSONException, which the catch at the
                                // end only prints, leaving the loader spinning.
                                int total = response.getInt("total");

                                if (total == 0) {

                                    // The fallback searches by title alone and hands back the
                                    // image address through the lambda, together with the
                                    // application context.
                                    DownloadCoverArt. ScrapingCoverImage(songTitleFHome, appleImage -> {

                                        // The loader spinner stops here, and a second spinner
                                        // becomes the placeholder while the real cover downloads.
                                        circularProgressDrawableLoader.stop();
                                        circularProgressDrawable = new CircularProgressDrawable(context);
                                        circularProgressDrawable.setStrokeWidth(5f);
                                        circularProgressDrawable.setCenterRadius(30f);
                                        circularProgressDrawable.setColorSchemeColors(ContextCompat.getColor(context, R.color.colorAccent));
                                        circularProgressDrawable.start();

                                        Glide.with(context)
                                                .load(appleImage)
                                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                                .placeholder(circularProgressDrawable)
                                                .into(coverArtFHome);


                                        FragmentFoundHome.this.appleImage = appleImage;

                                        Log.d("appleImage",FragmentFoundHome.this.appleImage);

                                        // Both flags must match: savedTORecent "Yes" from
                                        // preferences and fromAdapter "No" from the intent. The
                                        // row stores name, artist and coverImg.
                                        if (savedTORecentFHome.equals("Yes") && fromAdapter.equals("No")) {
                                            ContentValues contentValues = new ContentValues();
                                            contentValues.put("name", FragmentFoundHome.this.songTitleFHome);
                                            contentValues.put("artist", FragmentFoundHome.this.songArtistFHome);
                                            contentValues.put("coverImg", FragmentFoundHome.this.appleImage);
                                            mDatabase.insert("musicFinderList",null,contentValues);

                                        }


                                        // Saving SongData to shared preference
                                        SharedPreferences savedTORecent = context.getSharedPreferences("savedTORecent", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor7 = savedTORecent.edit();
                                        editor7.putString("savedTORecent", "No");
                                        editor7.apply();


                                        // This branch writes only song_coverArt. The search branch
                                        // below also fills SongCoverArtRecent.
                                        SharedPreferences songData3 = context.getSharedPreferences("SongCoverArt", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor4 = songData3.edit();
                                        editor4.putString("song_coverArt", appleImage);
                                        editor4.apply();
                                        Log.d("strstr", appleImage);
                                    }, context);
                                } else {
                                    JSONArray array = response.getJSONArray("data");
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject track = array.getJSONObject(i);
                                        JSONObject album = track.getJSONObject("album");

                                        // The album's "cover_big" address is the one shown, stored
                                        // and used for the recent row.
                                        coverXL = album.getString("cover_big");


                                        circularProgressDrawableLoader.stop();

                                        circularProgressDrawable = new CircularProgressDrawable(context);
                                        circularProgressDrawable.setStrokeWidth(5f);
                                        circularProgressDrawable.setCenterRadius(30f);
                                        circularProgressDrawable.setColorSchemeColors(ContextCompat.getColor(context, R.color.colorAccent));
                                        circularProgressDrawable.start();

                                        Glide.with(context)
                                                .load(coverXL)
                                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                                .placeholder(circularProgressDrawable)
                                                .into(coverArtFHome);


                                        Log.d("savedTORecent",savedTORecentFHome);

                                        Log.d("fromAdapter", fromAdapter);

                                        // The same rule as the fallback branch applies, but the
                                        // row's coverImg is the search result's cover.
                                        if (savedTORecentFHome.equals("Yes") && fromAdapter.equals("No")) {

                                            ContentValues contentValues = new ContentValues();
                                            contentValues.put("name", FragmentFoundHome.this.songTitleFHome);
                                            contentValues.put("artist", FragmentFoundHome.this.songArtistFHome);
                                            contentValues.put("coverImg", FragmentFoundHome.this.coverXL);
                                            mDatabase.insert("musicFinderList",null,contentValues);
                                        }
                                        SharedPreferences savedTORecent2 = context.getSharedPreferences("savedTORecent", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor7 = savedTORecent2.edit();
                                        editor7.putString("savedTORecent", "No");
                                        editor7.apply();

                                        // Saving SongData to shared preference

                                        SharedPreferences songData2 = context.getSharedPreferences("SongCoverArtRecent", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor3 = songData2.edit();
                                        editor3.putString("SongCoverArtRecent", coverXL);
                                        editor3.apply();

                                        SharedPreferences songData3 = context.getSharedPreferences("SongCoverArt", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor4 = songData3.edit();
                                        editor4.putString("song_coverArt", coverXL);
                                        editor4.apply();

                                        Log.d("cover_xl", coverXL);
                                    }
                                }
                            } catch (Exception ex) {
                                // Any parsing failure is printed and nothing else happens: no
                                // cover is set and no row is added.
                                ex.printStackTrace();
                            }
                        }

                    @Override
                    public void onError(ANError error) {
                        // handle error
                        Log.e(tAG, "onError: " + error.getErrorBody());
                    }
                });



        //Buttons Function
        playBtn.setOnClickListener(v -> {
            // The sheet gets the title under "song", the artist under "song_artist", and a
            // "search" flag set to true.
            Bundle bundle = new Bundle();
            bundle.putString("song", songTitleFHome);
            bundle.putString("song_artist", songArtistFHome);

            bundle.putBoolean("search", true);
            BottomSheetFragment bottomSheetDialogFragment = BottomSheetFragment.newInstance();

            // set Bottom sheet Arguments
            bottomSheetDialogFragment.setArguments(bundle);

            bottomSheetDialogFragment.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), bottomSheetDialogFragment.getTag());

        });



        // The flag defaults to true, so the showcase appears on the first visit. It is set to
        // false right after, so the showcase is shown once per install.
        SharedPreferences sharedPreferences = Objects.requireNonNull(getContext()).getSharedPreferences("firstStartFoundHome", Context.MODE_PRIVATE);
        boolean firstStart = sharedPreferences.getBoolean("firstStartFoundHome", true);
        if (firstStart) {

            new FancyShowCaseView.Builder(Objects.requireNonNull(getActivity()))
                    .title("To listen " + songTitleFHome + "\nClick Here!")
                    .fitSystemWindows(true)
                    .titleStyle(R.style.MyShowCaseTextView, Gravity.CENTER)
                    .focusOn(playBtn)
                    .build()
                    .show();


            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("firstStartFoundHome", false);
            editor.apply();
        }


        return root;
    }


    /**
     * Bounces for 1000 ms after an 1100 ms delay, then waits 1000 ms and starts again, giving a
     * cycle of about 3.1 s. The loop ends once the view has left the window.
     */
    public void pulseView(final View v){
        YoYo.with(Techniques.Bounce)
                .duration(1000)
                .delay(1100)
                .onEnd(animator -> {
                    // A new Handler is created for each cycle, and the next pulse is posted only
                    // while the view is still attached.
                    final Handler handler = new Handler();

                    if (v.isAttachedToWindow()) {
                        handler.postDelayed(() -> pulseView(v), 1000);
                    }
                })
                .playOn(v);
    }






    /**
     * Looks up the play button through root, so it has to run after root has been inflated, as
     * onCreateView does.
     */
    public void initPulseAnimation() {
        pulseView(root.findViewById(R.id.PlayBtn));
    }
}
