/*
 * Runs the home screen's music recognition through an ACRCloud client. A tap toggles a single
 * recognition and a long press starts continuous auto recognition, which the close icon stops.
 * onCreateView clears cached cover-art and lyrics preferences, builds the config and client, and
 * wires the buttons. start, cancel and reset move the tap-mode flags isPress and mProcessing
 * together with the pulse, progress and rotation animations. The client calls back onResult, which
 * parses the JSON, stores title and artist in preferences, loads an interstitial, vibrates, opens
 * FoundSongActivity and writes the recorded audio as a WAV file; onDestroy releases the client.
 */
package com.drarevia.musicdetector.fragemnt;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.acrcloud.rec.ACRCloudClient;
import com.acrcloud.rec.ACRCloudConfig;
import com.acrcloud.rec.ACRCloudResult;
import com.acrcloud.rec.IACRCloudListener;
import com.acrcloud.rec.IACRCloudPartnerDeviceInfo;
import com.acrcloud.rec.IACRCloudRadioMetadataListener;
import com.acrcloud.rec.utils.ACRCloudLogger;
import com.acrcloud.rec.utils.ACRCloudUtils;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.drarevia.musicdetector.FoundSongActivity;
import com.drarevia.musicdetector.MainActivity;
import com.drarevia.musicdetector.R;
import com.thekhaeng.pushdownanim.PushDownAnim;

import java.io.File;
import java.util.Objects;

import maes.tech.intentanim.CustomIntent;

import me.toptas.fancyshowcase.FancyShowCaseView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class FragmentHome extends Fragment implements IACRCloudListener, IACRCloudRadioMetadataListener {

    /**
     * Recreated for every matched song in onResult; its listener shows it as soon as it has
     * loaded.
     */
    InterstitialAd mInterstitialAd;
    AdRequest adRequest;

    /**
     * Kept so later calls can look up StartBtn and closeauto to attach the YoYo pulses.
     */
    View rootView;

    ImageView closeAuto;
    TextView mListening;
    CircleProgressBar mCustomProgressBar;
    PulsatorLayout mPulsator;
    PulsatorLayout mPulsatorAuto;

    String mTagFM = "FragmentHome";
    String mResult;
    /**
     * mAlbum, mArtist and mSongTitle hold the match last read in onResult, and mSongTitle also
     * names the saved WAV file.
     */
    String mSongTitle;
    String mAlbum;
    String mArtist;
    /**
     * Set true in start() just before startRecognize and cleared by reset() or a failed start;
     * cancel() only calls the client while it is true.
     */
    boolean mProcessing = false;
    /**
     * Result of initWithConfig, set false again in onDestroy; start() refuses with an "init error"
     * toast while it is false.
     */
    boolean mInitSuccess = false;
    /**
     * openAutoRecognize does nothing while this is true, and closeAutoRecognize only cancels the
     * client when it is true.
     */
    private boolean mAutoRecognizing = false;
    /**
     * Directory path ending in "/", set in onCreateView; onResult appends the file name to it.
     */
    private String mRecordFileName = "";
    ACRCloudConfig mConfig = null;
    ACRCloudClient mClient = null;
    ImageView mStartBtn;
    /**
     * rope is the tap-mode pulse stopped by reset(); ropeClose and ropeStartAuto are the auto-mode
     * pulses created in openAutoRecognize and stopped by the close icon.
     */
    YoYo.YoYoString rope;
    YoYo.YoYoString ropeClose;
    YoYo.YoYoString ropeStartAuto;
    ValueAnimator progressAnimator;
    /**
     * Tap-mode toggle read by the StartBtn click listener; it is true from a tap that starts
     * listening until cancel or a result calls reset().
     */
    Boolean isPress = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        mPulsator = rootView.findViewById(R.id.pulsator);
        mPulsatorAuto = rootView.findViewById(R.id.pulsatorAuto);
        closeAuto = rootView.findViewById(R.id.closeauto);

        isPress = false;

        // Each creation of the view empties the "SongCoverArt", "SongCoverArtRecent" and
        // "SongLyrics" preference files; apply() writes them asynchronously.
        SharedPreferences sharedPreferences = Objects.requireNonNull(getContext()).getSharedPreferences("SongCoverArt", Context.MODE_PRIVATE);/*Delete cover photo*/
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
        SharedPreferences sharedPreferencesdel = getContext().getApplicationContext().getSharedPreferences("SongCoverArtRecent", Context.MODE_PRIVATE);
        SharedPreferences.Editor editordel = sharedPreferencesdel.edit();
        editordel.clear();
        editordel.apply();
        SharedPreferences sharedPreferenceslyrics = getContext().getApplicationContext().getSharedPreferences("SongLyrics", Context.MODE_PRIVATE); /*delete Lyrics*/
        SharedPreferences.Editor Lyricsedit = sharedPreferenceslyrics.edit();
        Lyricsedit.clear();
        Lyricsedit.apply();

        mStartBtn = rootView.findViewById(R.id.StartBtn);
        mListening = rootView.findViewById(R.id.Listening);
        mCustomProgressBar = rootView.findViewById(R.id.custom_progress);
        // The ring starts hidden with no progress text and is shown only while a tap recognition
        // runs.
        mCustomProgressBar.setProgressFormatter(null);
        mCustomProgressBar.setVisibility(View.GONE);
        mCustomProgressBar.clearAnimation();
        mCustomProgressBar.setAnimation(null);
        mListening.setText(getString(R.string.tapToStart));

        // Animation Text
        AlphaAnimation fadeIn = new AlphaAnimation(0.2f, 1.0f);
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.2f);

        //Show FancyShow Case View
        SharedPreferences tutorial = getContext().getSharedPreferences("firstStart", Context.MODE_PRIVATE);
        // The default of true makes the tutorial appear on the first launch; writing false
        // afterwards means it appears only once.
        boolean firstStart = tutorial.getBoolean("firstStart", true);

        if (firstStart) {

            new FancyShowCaseView.Builder(Objects.requireNonNull(getActivity()))
                    .title("Press & Hold to Auto Identify Music!\n \n \n \n")
                    .focusBorderColor(Color.GREEN)
                    .titleStyle(R.style.MyShowCaseTextView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                    .fitSystemWindows(true)
                    .focusOn(mStartBtn)
                    .build()
                    .show();

            SharedPreferences.Editor tutorialEditor = tutorial.edit();
            tutorialEditor.putBoolean("firstStart", false);
            tutorialEditor.apply();
        }

        //Animation TextView Tap  to Begin
        AnimationSet tapTextPulse = new AnimationSet(false);

        // fadeIn goes from 0.2 to 1.0. fadeOut waits 1800 ms and fades back, and the set duration
        // gives both 1800 ms, so one pulse lasts 3600 ms.
        tapTextPulse.addAnimation(fadeIn);
        tapTextPulse.addAnimation(fadeOut);
        fadeOut.setStartOffset(1800);
        tapTextPulse.setDuration(1800);
        mListening.startAnimation(tapTextPulse);

        tapTextPulse.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The set has no repeat count, so restarting it on every end makes the 3600 ms
                // pulse loop until an animation is cleared from mListening.
                mListening.startAnimation(tapTextPulse);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Recordings go under the external storage root; mkdirs also creates missing parents, and
        // its result is not checked.
        mRecordFileName = Environment.getExternalStorageDirectory().toString() + "/MusicFinder/";
        Log.e(mTagFM, mRecordFileName);
        File recordFile = new File(mRecordFileName);
        if (!recordFile.exists()) {
            recordFile.mkdirs();
        }
        // A long press enters auto mode and starts the auto pulsator.
        PushDownAnim.setPushDownAnimTo(mStartBtn).setOnLongClickListener(v -> {
            mListening.setText(getString(R.string.autoModeActive));
            openAutoRecognize();
            mPulsatorAuto.start();
            return false;
        });
        // Leaves auto mode and restores the idle tap screen, re-enabling StartBtn, which
        // openAutoRecognize disabled.
        closeAuto.setOnClickListener(v -> {
            closeAutoRecognize();
            closeAuto.setVisibility(View.GONE);
            ropeClose.stop();
            ropeStartAuto.stop();
            mPulsatorAuto.stop();
            mStartBtn.setEnabled(true);
            mListening.setText(getString(R.string.tapToStart));
        });
        // While listening, a tap cancels and restores the idle screen and bottom bar; while idle,
        // it hides the bottom bar and starts the progress sweep, recognition, pulsator and ring
        // rotation.
        PushDownAnim.setPushDownAnimTo(mStartBtn).setOnClickListener(v -> {
            if (isPress) {
                cancel();
                MainActivity.bottomBar.setVisibility(View.VISIBLE);
                mPulsator.stop();
                isPress = false;
                mListening.setText(getString(R.string.tapToStart));
                mStartBtn.clearAnimation();
                mCustomProgressBar.setVisibility(View.GONE);
                mCustomProgressBar.clearAnimation();
                mCustomProgressBar.setAnimation(null);
                mStartBtn.setAnimation(null);
            } else if (isPress == false) {
                MainActivity.bottomBar.setVisibility(View.GONE);
                mListening.clearAnimation();
                mListening.setAnimation(null);
                simulateProgress();
                start();
                mPulsator.start();
                mListening.setText(getString(R.string.listening));
                isPress = true;
                mCustomProgressBar.setVisibility(View.VISIBLE);
                // Turns a full circle around the ring's own center (0.5 of its width and height),
                // once every 4000 ms, without end.
                RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(4000);
                rotate.setInterpolator(new LinearInterpolator());
                rotate.setRepeatCount(Animation.INFINITE);
                mCustomProgressBar.startAnimation(rotate);


                // Kept in rope because reset() stops it.
                rope = YoYo.with(Techniques.Pulse)
                        .duration(1500)
                        .repeat(YoYo.INFINITE)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(new AccelerateDecelerateInterpolator())
                        .playOn(rootView.findViewById(R.id.StartBtn));


            } else {
                Log.d("mTagFM", "The interstitial wasn't loaded yet.");
            }
        });

        // Auto mode re-recognizes every 1000 ms; the recorder captures 8000 Hz mono, and onResult
        // reuses these two values when building the WAV header.
        this.mConfig = new ACRCloudConfig();
        this.mConfig.acrcloudListener = this;
        this.mConfig.context = getContext();
        this.mConfig.autoRecognizeIntervalMS = 1000;
        this.mConfig.host = "identify-eu-west-1.acrcloud.com";
        this.mConfig.accessKey = "YOUR_ACCESS_KEY";
        this.mConfig.accessSecret = "YOUR_ACCESS_SECRET";
        this.mConfig.hostAuto = "identify-eu-west-1.acrcloud.com";
        this.mConfig.accessKeyAuto = "YOUR_ACCESS_KEY";
        this.mConfig.accessSecretAuto = "YOUR_ACCESS_SECRET";
        this.mConfig.recorderConfig.rate = 8000;
        this.mConfig.recorderConfig.channels = 1;
        // Reports an empty device id and null for model, GPS and radio frequency.
        IACRCloudPartnerDeviceInfo deviceInfo = new IACRCloudPartnerDeviceInfo() {
            @Override
            public String getDeviceId() {
                return "";
            }

            @Override
            public String getDeviceModel() {
                return null;
            }

            @Override
            public String getGPS() {
                return null;
            }

            @Override
            public String getRadioFrequency() {
                return null;
            }
        };
        this.mConfig.acrcloudPartnerDeviceInfo = deviceInfo;
        // Turns on volume callbacks, which onVolumeChanged receives and ignores.
        this.mConfig.recorderConfig.isVolumeCallback = true;

        this.mClient = new ACRCloudClient();
        ACRCloudLogger.setLog(true);

        // Stored for start(), which checks it before every recognition.
        this.mInitSuccess = this.mClient.initWithConfig(this.mConfig);

        MobileAds.initialize(getContext(), initializationStatus -> {
        });
        adRequest = new AdRequest.Builder().build();

        return rootView;
    }

    /**
     * Cosmetic progress: it sweeps 0 to 100 every 20 s and repeats until reset(). Its value does
     * not come from recognition.
     */
    private void simulateProgress() {
        ValueAnimator animator = ValueAnimator.ofInt(0, 100);
        // Stored so reset() can cancel it; each tap that starts listening creates a new animator.
        progressAnimator = animator;
        animator.addUpdateListener(valueAnimator -> {
            int progress = (int) valueAnimator.getAnimatedValue();
            mCustomProgressBar.setProgress(progress);
        });
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(20000);
        animator.start();
    }

    /**
     * Starts one recognition only when init succeeded and none is running; if the client is null
     * or refuses to start, mProcessing is cleared and a toast is shown. The result arrives later
     * through onResult.
     */
    public void start() {
        if (!this.mInitSuccess) {
            Toast.makeText(getContext(), "init error", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!mProcessing) {
            mProcessing = true;
            mListening.clearAnimation();
            mListening.setAnimation(null);
            if (this.mClient == null || !this.mClient.startRecognize()) {
                mProcessing = false;
                Toast.makeText(getContext(), "Start Error!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The client is cancelled only while a recognition runs, but reset() always runs, so the
     * screen returns to idle even when nothing was recognizing.
     */
    public void cancel() {
        if (this.mProcessing && this.mClient != null) {
            this.mClient.cancel();
        }
        reset();
    }

    /**
     * Shows the close icon, disables StartBtn and pulses both buttons before asking the client to
     * auto-recognize. If runAutoRecognize returns false, only the flag is cleared and the
     * auto-mode screen stays up.
     */
    public void openAutoRecognize() {

        if (!this.mAutoRecognizing) {

            Toast.makeText(getContext(), getString(R.string.autoModeActive), Toast.LENGTH_LONG).show();
            closeAuto.setVisibility(View.VISIBLE);
            mListening.setText(getString(R.string.listening));
            mStartBtn.setEnabled(false);
            mPulsatorAuto.start();
            ropeStartAuto = YoYo.with(Techniques.Pulse)
                    .duration(1500)
                    .repeat(YoYo.INFINITE)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(new AccelerateDecelerateInterpolator())
                    .playOn(rootView.findViewById(R.id.StartBtn));

            ropeClose = YoYo.with(Techniques.Pulse)
                    .duration(1500)
                    .repeat(YoYo.INFINITE)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(new AccelerateDecelerateInterpolator())
                    .playOn(rootView.findViewById(R.id.closeauto));

            this.mAutoRecognizing = true;
            if (this.mClient == null || !this.mClient.runAutoRecognize()) {
                this.mAutoRecognizing = false;
            }
        }
    }

    /**
     * The pulsator stops and the cancel toast shows on every call, even when auto mode was not
     * running.
     */
    public void closeAutoRecognize() {
        mPulsatorAuto.stop();
        Toast.makeText(getContext(), getString(R.string.autoModeCancel), Toast.LENGTH_LONG).show();
        if (this.mAutoRecognizing) {

            mPulsatorAuto.stop();
            this.mAutoRecognizing = false;
            this.mClient.cancelAutoRecognize();
        }
    }


    /**
     * Returns tap mode to idle, stopping its pulse and progress. Auto-mode state is left untouched.
     */
    public void reset() {

        isPress = false;
        mProcessing = false;
        mPulsator.stop();
        // Both are made by the first tap.
        if (rope != null) {
            rope.stop(true);
            progressAnimator.cancel();
        }
        mStartBtn.setAnimation(null);
        mStartBtn.clearAnimation();
        mCustomProgressBar.setVisibility(View.GONE);
        mListening.clearAnimation();
        mListening.setAnimation(null);
        mCustomProgressBar.clearAnimation();
        mCustomProgressBar.setAnimation(null);
    }

    /**
     * Called by the client for both tap and auto recognitions, so reset() first turns tap mode
     * idle. A status code of 0 counts as a match; any other code shows NoMusicFound.
     */
    public void onResult(ACRCloudResult result) {

        reset();

        mListening.setText(getString(R.string.Please_wait));

        //try find music
        try {
            mResult = result.getResult();

            // Shown before parsing, so the bottom bar returns even when the JSON throws.
            MainActivity.bottomBar.setVisibility(View.VISIBLE);

            JSONObject json = new JSONObject(mResult);
            JSONObject status = json.getJSONObject("status");
            int statusCode = status.getInt("code");
            //if music is identified
            if (statusCode == 0) {
                JSONObject metadata = json.getJSONObject("metadata");

                if (metadata.has("music")) {
                    JSONArray musics = metadata.getJSONArray("music");

                    // Every entry repeats the whole sequence: preferences, ad, vibration and a new
                    // FoundSongActivity. The fields end up holding the last entry, e.g. entries
                    // titled "A" then "B" leave song_title as "B".
                    for (int i = 0; i < musics.length(); i++) {

                        JSONObject jsonObject = (JSONObject) musics.get(i);
                        String songTitleJson = jsonObject.getString("title");
                        JSONObject album = (JSONObject) jsonObject.get("album");
                        String albumNameJson = album.getString("name");
                        JSONArray artistArray = jsonObject.getJSONArray("artists");
                        // Only the first artist is used; an empty artists array throws
                        // JSONException, which ends parsing in the catch below.
                        JSONObject ArtistObject = (JSONObject) artistArray.get(0);
                        String Artistname = ArtistObject.getString("name");

                        mAlbum = albumNameJson;
                        mArtist = Artistname;
                        mSongTitle = songTitleJson;
                        Log.d("jSONObject4", mAlbum + "  -  " + mArtist);

                        //set data for save to other activity
                        SharedPreferences pref = Objects.requireNonNull(getContext()).
                                getSharedPreferences("SongTitle", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("song_title", mSongTitle);
                        editor.putString("song_artist", mArtist);
                        editor.apply();

                        // A flag string that is always "Yes" here; it is written once per matched
                        // entry.
                        SharedPreferences sharedPreference = getContext().getSharedPreferences("savedTORecent", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editorSave = sharedPreference.edit();
                        editorSave.putString("savedTORecent", "Yes");
                        editorSave.apply();

                        //init InterstitialAd
                        mInterstitialAd = new InterstitialAd(getContext());
                        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial_ads_id));
                        adRequest = new AdRequest.Builder().build();
                        mInterstitialAd.loadAd(adRequest);

                        //ShowInterestitialAd
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                if (mInterstitialAd.isLoaded()) {
                                    mInterstitialAd.show();
                                }
                            }
                        });

                        //vibratoe on success
                        Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrates for 400 ms on each matched entry.
                        vib.vibrate(400);
                        //Intent to found song activity
                        Intent intent = new Intent(getActivity(), FoundSongActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("fromAdapter", "No");
                        startActivity(intent);
                        CustomIntent.customType(getActivity(), "fadein-to-fadeout");
                    }

                    // Written once after the loop, named after the last title; the PCM is wrapped
                    // with the same 8000 Hz mono values the recorder used, e.g. title "AC/DC"
                    // gives ".../MusicFinder/AC_DC_record.wav".
                    byte[] rawData = result.getRecordDataPCM(); //Save processed record file

                    if (rawData != null) {
                        byte[] wavData = ACRCloudUtils.pcm2Wav(rawData, mConfig.recorderConfig.rate, mConfig.recorderConfig.channels);
                        String wavFile = mRecordFileName + recordNameOf(mSongTitle) + "_record.wav";
                        ACRCloudUtils.createFileWithByte(wavData, wavFile);
                    }
                }
            } else {
                mListening.setText(getString(R.string.NoMusicFound));
            }

        } catch (
                JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Replaces both slash kinds so a title cannot add path levels; String.valueOf turns a null
     * title into "null".
     */
    private static String recordNameOf(String title) {
        return String.valueOf(title).replace('/', '_').replace('\\', '_');
    }

    @Override
    public void onVolumeChanged(double volume) {

    }

    /**
     * Releases the client and clears mInitSuccess, so any later start() refuses with a toast.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("MainActivity", "release");
        if (this.mClient != null) {
            this.mClient.release();
            this.mInitSuccess = false;
            this.mClient = null;
        }
    }

    @Override
    public void onRadioMetadataResult(String s) {

    }
}
