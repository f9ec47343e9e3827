/*
 * Shows an event's video stream in an inline VideoView, gated by login and account state. initUI
 * picks a prompt (login, no account, top up) or hides the message and enables autostart.
 * startVideo then plays the stream. Perform streams get a fresh URL from the statistics request
 * each time, and other vendors play their external or HLS URL directly. onPause fully stops
 * Perform streams but only pauses others, and onResume restarts them or re-runs initUI after a
 * login. The full-screen button opens PlayerActivity, and an OK result from it opens the cart in
 * MainActivity.
 */
package ru.talvinex.ui.event.srevent;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.callback.LSSrVideoRequestCallback;
import ru.talvinex.api.model.user.LSAccount;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.controller.configaration.GlobalConfiguration;
import ru.talvinex.ui.LoginActivity;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.player.PlayerActivity;
import ru.talvinex.video.VideoInfo;
import ru.talvinex.video.VideoVender;

public class SRVideoFragment extends SRBaseFragment implements View.OnClickListener, MediaPlayer.OnErrorListener {
    /**
     * Request codes tell apart a result from the login screen and one from the full-screen player
     * in onActivityResult.
     */
    private static final int REQ_CODE_LOGIN = 0x101;
    private static final int REQ_CODE_VIDEO = 0x102;

    private View mViewControl;
    private VideoView mVideoView;
    private TextView mTextView;
    private TextView mNotPlayedView;
    /**
     * Replaced by the response of each Perform stream request, so it can become null after a
     * callback.
     */
    private VideoInfo mSteamInfo;
    private String mId, mNid;
    /**
     * mLoginCompleted is set from the login result and used once by the next onResume.
     * mIsAutoStartVideo gates startVideo and is set to true only by initUI's final branch.
     */
    private boolean mLoginCompleted, mIsAutoStartVideo;

    /**
     * Blocks overlapping Perform requests from startVideo: set before the request and cleared in
     * both callbacks. The full-screen request does not use it.
     */
    private final AtomicBoolean mIsPerformRequesting = new AtomicBoolean(false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps stream info, ids and flags across configuration changes, while the views are
        // rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_sr_video, container, false);

        mViewControl = view.findViewById(R.id.videoControl);
        mVideoView = (VideoView) view.findViewById(R.id.videoPlayer);
        // Playback errors go to onError below, which shows the "not played" text.
        mVideoView.setOnErrorListener(this);
        mTextView = (TextView) view.findViewById(R.id.videoMessageText);
        mNotPlayedView = (TextView) view.findViewById(R.id.videoNotPlayedText);

        view.findViewById(R.id.videoFullScreenBtn).setOnClickListener(this);
        view.findViewById(R.id.videoReloadBtn).setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final MediaController mediaController = new MediaController(getActivity());
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);

        // Runs only once the views and media controller exist, because initUI may start playback
        // at once.
        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a successful login the whole UI is checked again. The flag is cleared first so
        // later resumes take the other branch, which re-requests Perform streams stopped in
        // onPause.
        if (mLoginCompleted) {
            mLoginCompleted = false;
            initUI();
        } else if ((mSteamInfo != null) && (mSteamInfo.getVendorType() == VideoVender.Perform) &&
                  (!mVideoView.isPlaying()) && LSUser.getInstance().isLogged()) {
            startVideo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView.isPlaying()) {
            // Perform URLs are fetched per request, so playback is stopped and the URI cleared
            // rather than paused. Other vendors resume from the same URI.
            if (mSteamInfo.getVendorType() == VideoVender.Perform) {
                mVideoView.stopPlayback();
                mVideoView.setVideoURI(null);
            } else {
                mVideoView.pause();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_CODE_LOGIN:
                // Any non-OK result clears the flag, so onResume will not re-run initUI.
                mLoginCompleted = resultCode == Activity.RESULT_OK;
                break;
            case REQ_CODE_VIDEO:
                // Only an OK result from the player opens the cart; the host is cast to
                // MainActivity.
                if (resultCode == Activity.RESULT_OK) {
                    ((MainActivity) getActivity()).openCartInEvent();
                }
                break;
        }
    }

    @Override
    public void updateLayoutOnOrientationChanged(Configuration newConfig) {
        if (mVideoView != null) {
            final boolean isLandScape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
            // Landscape fills the height and wraps the width, and portrait fills the width and
            // wraps the height.
            params.height = isLandScape ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = isLandScape ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
            // Needed so the changed params take effect.
            mVideoView.requestLayout();
        }
    }

    @Override
    public void onUpdateVideo(VideoInfo aInfo, String aId, String aNid) {
        super.onUpdateVideo(aInfo, aId, aNid);
        mId = aId;
        mNid = aNid;
        mSteamInfo = aInfo;
        // Only logged-in users start playback here; startVideo also needs the autostart flag and
        // an attached fragment.
        if (LSUser.getInstance().isLogged()) {
            startVideo();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mNotPlayedView.setVisibility(View.VISIBLE);
        // Returning true marks the error as handled, so VideoView does not run its own error
        // handling.
        return true;
    }

    private void initUI() {
        // Checks run in order: not logged in gives a login prompt, no account gives a message with
        // no click action, zero balance without lotteries gives a top-up prompt, and otherwise
        // autostart.
        final LSAccount lsAccount = LSUser.getInstance().getBookmakerAccount();

        if (!LSUser.getInstance().isLogged()) {
            mTextView.setText(Html.fromHtml(getString(R.string.sr_video_error_1)));
            mTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result comes back under REQ_CODE_LOGIN, and onResume then re-runs
                    // initUI.
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), REQ_CODE_LOGIN);
                }
            });
        } else if (lsAccount == null){
            mTextView.setText(Html.fromHtml(getString(R.string.sr_video_error_3)));
        } else if (lsAccount.isZeroBalance() && !LSAppHelper.hasLotteries()) {
            mTextView.setText(Html.fromHtml(getString(R.string.sr_video_error_2)));
            mTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   final Activity activity = getActivity();
                    // Only a MainActivity host can open top-up; with any other host the click does
                    // nothing.
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).openFillUpMoney();
                    }
                }
            });
        } else {
            mTextView.setVisibility(View.GONE);
            mIsAutoStartVideo = true;
            startVideo();
        }
    }

    private void startVideo() {
        // Both onUpdateVideo and initUI call this, so whichever comes last (stream info or
        // autostart enablement) actually starts playback.
        if ((isAdded()) && (mSteamInfo != null) && mIsAutoStartVideo) {
            // Если для смартфонов мы не ставим возможность открыть видео на весь экран,
            // то никакой панели управления мы тоже не покажем
            mViewControl.setVisibility(View.GONE);
            mNotPlayedView.setVisibility(View.GONE);

            final LSApplication app = LSApplication.getInstance();
            final GlobalConfiguration conf = app.getConfiguration();
            final boolean isTablet = app.isTablet();
            // Decided per vendor id and device type; when true, the controls appear only after the
            // player is prepared.
            final boolean supportFullScreen =
                    conf.isSupportFullScreenVideo(mSteamInfo.getVendorType().getId(), isTablet);

            if (mSteamInfo.getVendorType() == VideoVender.Perform) {
                // A second call while a request is in flight is dropped.
                if (!mIsPerformRequesting.get()) {
                    mIsPerformRequesting.set(true);
                    // Drops the old external URL before asking for a new one.
                    mSteamInfo.setExtUrl(null);
                    app.getAppComponent().getStatistics().requestVideoStream("" + mId, new LSSrVideoRequestCallback() {
                        @Override
                        public void onComplete(VideoInfo aInfo) {
                            mIsPerformRequesting.set(false);
                            // The response replaces the stored info even when it is null, and the
                            // "not played" text is shown then.
                            mSteamInfo = aInfo;
                            if ((mSteamInfo != null) && (mSteamInfo.hasExtUrl())) {
                                mVideoView.setVideoURI(Uri.parse(mSteamInfo.getExtUrl()));
                                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        if (supportFullScreen) {
                                            mViewControl.setVisibility(View.VISIBLE);
                                        }
                                        mp.start();
                                    }
                                });
                            } else {
                                mNotPlayedView.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onError(String error) {
                            mNotPlayedView.setVisibility(View.VISIBLE);
                            mIsPerformRequesting.set(false);
                        }
                    });
                }
            } else {
                // For non-Perform vendors the external URL is used when present, with the HLS URL
                // as fallback.
                mVideoView.setVideoURI(Uri.parse(mSteamInfo.hasExtUrl() ? mSteamInfo.getExtUrl() : mSteamInfo.getHlsUrl()));
                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (supportFullScreen) {
                            mViewControl.setVisibility(View.VISIBLE);
                        }
                        mp.start();
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.videoReloadBtn:
                // Reload stops current playback, then startVideo requests or sets the URI again.
                // With autostart off it only stops.
                if (mVideoView.isPlaying()) {
                    mVideoView.stopPlayback();
                }
                startVideo();
                break;
            case R.id.videoFullScreenBtn:
                // Perform needs a fresh URL for full screen. The inline player is stopped and
                // cleared only after the player activity is launched.
                if ((mSteamInfo != null) && (mSteamInfo.getVendorType() == VideoVender.Perform)) {
                    mSteamInfo.setExtUrl(null);
                    LSApplication.getInstance().getAppComponent().getStatistics().requestVideoStream("" + mId, new LSSrVideoRequestCallback() {
                        @Override
                        public void onComplete(VideoInfo aInfo) {
                            mSteamInfo = aInfo;
                            // A response arriving after the fragment is detached launches nothing.
                            if ((mSteamInfo == null) || !isAdded()) {
                                return;
                            }
                            String url = mSteamInfo.hasExtUrl() ? mSteamInfo.getExtUrl() : mSteamInfo.getHlsUrl();
                            startActivityForResult(PlayerActivity.Companion.getIntent(getActivity(), mNid, url), REQ_CODE_VIDEO);
                            if (mVideoView.isPlaying()) {
                                mVideoView.stopPlayback();
                                mVideoView.setVideoURI(null);
                            }
                        }

                        // Request errors are ignored, so the button then has no visible effect.
                        @Override
                        public void onError(String error) {
                        }
                    });
                } else if (mSteamInfo != null) {
                    String url = mSteamInfo.hasExtUrl() ? mSteamInfo.getExtUrl() : mSteamInfo.getHlsUrl();
                    // Other vendors reuse the current URL and only pause the inline view.
                    startActivityForResult(PlayerActivity.Companion.getIntent(getActivity(), mNid, url), REQ_CODE_VIDEO);
                    if (mVideoView.isPlaying()) {
                        mVideoView.pause();
                    }
                }
                break;
        }
    }


}
