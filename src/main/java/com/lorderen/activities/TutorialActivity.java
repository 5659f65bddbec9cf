/*
 * Plays a bundled tutorial video full-screen, looping and muted, until the user taps the OK
 * button, which finishes the activity. onCreate sets the orientation, hides the system bars, wires
 * the button and gives both text views the shared semi-bold typeface. onResume then prepares and
 * starts the video each time the activity comes to the front, and onDestroy releases the player.
 * The view fields set in onCreate are read by these later callbacks, so onCreate must have run
 * first.
 */
package com.lorderen.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorderen.R;
import com.lorderen.Utils.FontsTypeface;
import com.lorderen.Utils.TypefaceManager;
import com.lorderen.Utils.Utils;
import com.yqritc.scalablevideoview.ScalableType;
import com.yqritc.scalablevideoview.ScalableVideoView;

/**
 * This class is used to show the tutorial.
 */
public class TutorialActivity extends Activity {

    private static final String TAG = "TutorialActivity";

    private ScalableVideoView mVideoView;

    private View mOkButton;
    private TextView mOkTv;
    private TextView mTitleContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // Only on API 26 is the orientation left unspecified; every other version is locked to
        // portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        View decorView = getWindow().getDecorView();
        // Hides both system bars. IMMERSIVE_STICKY lets a swipe show them briefly before they hide
        // again, and the LAYOUT flags keep content laid out as if the bars were absent.
        if (decorView != null) {
            // Hide the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    |View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    |View.SYSTEM_UI_FLAG_FULLSCREEN
                    |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            decorView.setSystemUiVisibility(uiOptions);
        }

        mOkButton = findViewById(R.id.ok_button);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finish the activity.
                finish();
            }
        });

        mVideoView = findViewById(R.id.tutorial_video);

        mOkTv = findViewById(R.id.ok_text);
        mOkTv.setTypeface(TypefaceManager.getInstance(getAssets()).getTypeFace(FontsTypeface.OpenSans_SemiBold));
        mTitleContent = findViewById(R.id.title_content);
        mTitleContent.setTypeface(TypefaceManager.getInstance(getAssets()).getTypeFace(FontsTypeface.OpenSans_SemiBold));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the raw video is set and prepared again each time the activity
        // returns.
        setupVideoPlayer();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    private void setupVideoPlayer() {
        try {
            mVideoView.setRawData(R.raw.tutorial_video);
            mVideoView.setScalableType(ScalableType.CENTER_INSIDE);
            mVideoView.setLooping(true);
            // Start waits for the prepared callback because the player can't play before it is
            // ready. Any error while loading is logged and leaves the screen without video.
            mVideoView.prepare(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mVideoView.start();
                    // Mute the audio.
                    mVideoView.setVolume(0, 0);
                }
            });
        } catch (Exception e) {
            Utils.e(TAG, "setupVideoPlayer", e);
        }
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Catches the IllegalStateException the framework can throw here, so onCreate carries on
        // to set up the views.
        try {
            super.setRequestedOrientation(requestedOrientation);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            mVideoView.release();
        } catch (Exception e) {
            Utils.e(TAG, "onDestroy", e);
        }
    }
}
