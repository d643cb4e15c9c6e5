package com.drarevia.musicdetector;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.drarevia.musicdetector.fragemnt.FragmentFoundAvailable;
import com.drarevia.musicdetector.fragemnt.FragmentFoundHome;
import com.drarevia.musicdetector.fragemnt.FragmentFoundLyrics;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * The recognised song's pages: home, lyrics and available apps, switched by the bottom bar. The
 * song comes from the "SongTitle" preferences, and the "fromAdapter" extra tells FragmentFoundHome
 * whether the song was opened from the recent list.
 */
public class FoundSongActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_found_song);

        BottomNavigationView bottomBar = findViewById(R.id.bottom_navigation);
        bottomBar.setOnItemSelectedListener(item -> {
            Fragment page;
            if (item.getItemId() == R.id.nav_lyrics) {
                page = new FragmentFoundLyrics();
            } else if (item.getItemId() == R.id.nav_available) {
                page = new FragmentFoundAvailable();
            } else {
                page = new FragmentFoundHome();
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, page).commit();
            return true;
        });
        if (savedInstanceState == null) {
            bottomBar.setSelectedItemId(R.id.nav_found_home);
        }
    }
}
