package com.drarevia.musicdetector.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * The cover art fallback for when the Deezer search finds nothing: the og:image of Apple Music's
 * web search page for the title.
 */
public class DownloadCoverArt {

    public interface CoverArtListener {
        void onCoverArt(String coverUrl);
    }

    /**
     * Calls the listener once, on the main thread, with the page's og:image URL, or with "" when
     * the page has none or the request fails.
     */
    public static void ScrapingCoverImage(String title, CoverArtListener listener, Context context) {
        AndroidNetworking.get("https://music.apple.com/us/search?term=" + Uri.encode(title))
                .setPriority(Priority.HIGH)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String page) {
                        Element image = Jsoup.parse(page).selectFirst("meta[property=og:image]");
                        listener.onCoverArt(image != null ? image.attr("content") : "");
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("DownloadCoverArt", "onError: " + anError.getErrorBody());
                        listener.onCoverArt("");
                    }
                });
    }
}
