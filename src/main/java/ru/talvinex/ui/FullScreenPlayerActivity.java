/*
 * onCreate sets up the window and restores the saved position. It then either shows the error at
 * once or wires the controls and listeners and hands the stream to the VideoView. The position
 * travels in a loop: onPause reads it from the player, onSaveInstanceState stores it, and
 * onPrepared seeks back to it. The error view's visibility serves as the failure flag that
 * onResume checks before starting.
 */
package ru.talvinex.ui;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import ru.talvinex.R;

/**
 * Plays the stream of the "streamURL" extra full screen, in landscape, with the standard media
 * controls. The position survives a pause and a recreation.
 */
public class FullScreenPlayerActivity extends AppCompatActivity {

    private static final String EXTRA_STREAM_URL = "streamURL";
    private static final String STATE_POSITION = "state_position";

    private VideoView mVideoView;
    private View mProgressView;
    private View mErrorView;
    /**
     * Milliseconds into the stream; 0 means play from the start.
     */
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_full_screen_player);

        mVideoView = (VideoView) findViewById(R.id.fullScreenVideoView);
        mProgressView = findViewById(R.id.fullScreenProgress);
        mErrorView = findViewById(R.id.fullScreenErrorView);

        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(STATE_POSITION, 0);
        }

        final String url = getIntent().getStringExtra(EXTRA_STREAM_URL);
        // With no stream the listeners are never set and the error view stays up, so onResume
        // never starts playback.
        if (TextUtils.isEmpty(url)) {
            showError();
            return;
        }

        final MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mProgressView.setVisibility(View.GONE);
                // Example: left at 42000 ms, onPause stores 42000 and the prepared stream resumes
                // there; at 0 it plays from the start.
                if (mPosition > 0) {
                    mVideoView.seekTo(mPosition);
                }
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                showError();
                // Handled here: no system error dialog.
                return true;
            }
        });
        mVideoView.setVideoURI(Uri.parse(url));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A failed or missing stream is not started again.
        if (mErrorView.getVisibility() != View.VISIBLE) {
            mVideoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        final int position = mVideoView.getCurrentPosition();
        // VideoView reports 0 when its player is not ready, so only a positive reading replaces
        // the kept position.
        if (position > 0) {
            mPosition = position;
        }
        mVideoView.pause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, mPosition);
    }

    @Override
    protected void onDestroy() {
        // Releases the media player before the activity goes.
        mVideoView.stopPlayback();
        super.onDestroy();
    }

    private void showError() {
        mProgressView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
    }
}
