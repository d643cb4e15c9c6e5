/*
 * Shows the saved recent-songs history in a RecyclerView, one row per cursor row with title,
 * artist and cover image. onCreateViewHolder inflates recent_item, the holder caches its three
 * views, and onBindViewHolder moves the cursor to the row and fills them. Tapping a row stores
 * that row's cover URL, title and artist in two SharedPreferences files, starts loading an
 * interstitial ad, and opens FoundSongActivity. The intent carries only the "fromAdapter" flag, so
 * the song itself travels through those preferences. The adapter owns its cursor: swapCursor
 * closes the old one before taking the new one.
 */
package com.drarevia.musicdetector.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.rishabhharit.roundedimageview.RoundedImageView;
import com.drarevia.musicdetector.FoundSongActivity;
import com.drarevia.musicdetector.R;
import com.drarevia.musicdetector.dbhelper.RecentContract;

public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.RecentViewHolder> {

    private final Context mContext;
    /**
     * Row source for every bind; replaced through swapCursor, and while null the list reports no
     * rows.
     */
    private Cursor mCursor;
    /**
     * Both ad fields are replaced on every row tap, so they refer to the ad from the latest tap.
     */
    AdRequest adRequest;
    InterstitialAd mInterstitialAd;

    public RecentAdapter(Context context, Cursor cursor) {
        mContext = context;
        mCursor = cursor;
    }

    @NonNull
    @Override
    public RecentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.recent_item, parent, false);
        return new RecentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecentViewHolder holder, int position) {
        // moveToPosition returns false for a position outside the cursor's rows; the holder then
        // keeps whatever it showed before.
        if (!mCursor.moveToPosition(position))
            return;

        // Column indexes are looked up by name on each bind, so the cursor must contain the
        // contract's name, artist, coverImg and _id columns; getColumnIndex gives -1 for a missing
        // one.
        String name = mCursor.getString(mCursor.getColumnIndex(RecentContract.RecentEntry.COLUMN_NAME));
        String artist = mCursor.getString(mCursor.getColumnIndex(RecentContract.RecentEntry.COLUMN_ARTIST));
        String image = mCursor.getString(mCursor.getColumnIndex(RecentContract.RecentEntry.COLUMN_IMG));
        long id = mCursor.getLong(mCursor.getColumnIndex(RecentContract.RecentEntry._ID));

        holder.nameText.setText(name);
        holder.nameText.setSelected(true);
        holder.artistText.setText(artist);

        // The lambda captures this row's strings, not the cursor, so a later tap still uses them
        // after the cursor has moved to other rows.
        holder.itemView.setOnClickListener(view -> {
            // The cover goes to its own preferences file; title and artist go to "SongTitle" under
            // separate keys, and apply writes both in the background.
            SharedPreferences.Editor coverpf = view.getContext().getSharedPreferences("SongCoverArtRecent", Context.MODE_PRIVATE).edit();
            coverpf.putString("SongCoverArtRecent", image);
            coverpf.apply();

            SharedPreferences.Editor editor = view.getContext().getSharedPreferences("SongTitle",Context.MODE_PRIVATE ).edit();
            editor.putString("song_title", name);
            editor.putString("song_artist", artist);
            editor.apply();

            // Initialization, ad creation and loading all run on each tap; the ad is shown from
            // onAdLoaded once it arrives, which can be after the activity below has started.
            MobileAds.initialize(mContext, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            mInterstitialAd = new InterstitialAd(mContext);
            mInterstitialAd.setAdUnitId(mContext.getString(R.string.admob_interstitial_ads_id));
            adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {

                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }
                }
            });

            Intent intent = new Intent(view.getContext(), FoundSongActivity.class);
            intent.putExtra("fromAdapter", "Yes");
            view.getContext().startActivity(intent);
        });

        // The placeholder shows while Glide fetches the stored cover URL into the rounded view.
        Glide.with(mContext)
                .load(image)
                .placeholder(R.drawable.placeholder)
                .into(holder.coverArt);

        // The row's _id is kept as the item view's tag, so code holding only the view can find the
        // database row.
        holder.itemView.setTag(id);
    }

    @Override
    public int getItemCount() {
        // A null cursor counts as an empty list rather than an error.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /**
     * Closes the previous cursor before replacing it, so callers must not use the old one
     * afterwards. Passing null sends no change notification and leaves the list empty.
     */
    public void swapCursor(Cursor newCursor) {
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = newCursor;
        if (mCursor != null) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Looks up the three views once per inflated row so binding does not search the layout again;
     * artistText is the view with id textview_time_item.
     */
    public static class RecentViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameText, artistText;
        public final RoundedImageView coverArt;

        public RecentViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.textview_name_item);
            artistText = view.findViewById(R.id.textview_time_item);
            coverArt = view.findViewById(R.id.img_album);
        }
    }
}
