/*
 * Sets up the launcher screen. It asks for the microphone permission if it is not already granted.
 * It then wires the bottom bar so that each selection replaces the single fragment container with
 * a fresh Recent or Home page. The bar is kept in a public static field so that code outside the
 * activity can reach it.
 */
package com.drarevia.musicdetector;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drarevia.musicdetector.fragemnt.FragmentHome;
import com.drarevia.musicdetector.fragemnt.FragmentRecent;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * The launcher. Home (recognition) and Recent (history) share one container and are switched by
 * the bottom bar, which FragmentHome hides while it listens.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * This field is reassigned in each onCreate, so it always refers to the bar of the most
     * recently created MainActivity.
     */
    public static BottomNavigationView bottomBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Recognition records from the microphone.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The setup below goes on without waiting for the user's answer to this request.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }

        bottomBar = findViewById(R.id.bottom_navigation);
        // Every item except Recent, Home included, gets a new FragmentHome. Returning true marks
        // the tapped item as selected.
        bottomBar.setOnItemSelectedListener(item -> {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, item.getItemId() == R.id.nav_recent ? new FragmentRecent() : new FragmentHome())
                    .commit();
            return true;
        });
        // On a fresh start, selecting Home fires the listener above and puts in the first page.
        // After recreation the fragment manager restores the previous page itself, so selecting
        // again would replace it.
        if (savedInstanceState == null) {
            bottomBar.setSelectedItemId(R.id.nav_home);
        }
    }
}
