package com.fenbera.safephotopro.jview.jcvideoplayer;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.jactivity.BaseActivityForPrivacy;
import com.fenbera.safephotopro.jutil.AppUtils;

import java.io.File;

/**
 * Full-screen player started by JCVideoPlayer: plays a local file or a stream on a VideoView, with
 * a title, play/pause, a seek bar and times. Back (key or button) closes it. Being a
 * BaseActivityForPrivacy it locks like the app's other screens.
 */
public class JCFullScreenActivity extends BaseActivityForPrivacy {
    static final String EXTRA_URL = "intent_url";
    static final String EXTRA_THUMB = "intent_thumb";
    static final String EXTRA_TITLE = "intent_title";

    private VideoView videoView;
    private ImageView thumbView;
    private ImageView playView;
    private ProgressBar loadingView;
    private SeekBar seekBar;
    private TextView currentView;
    private TextView totalView;
    private boolean prepared;
    // Whether the user wants it playing (VideoView only plays once prepared), and where to go on
    // after a pause of the activity.
    private boolean playing = true;
    private int resumePosition;
    private final Handler handler = new Handler();
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            showProgress();
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_jc_fullscreen);
        videoView = (VideoView) findViewById(R.id.jc_video);
        thumbView = (ImageView) findViewById(R.id.jc_thumb);
        playView = (ImageView) findViewById(R.id.jc_play);
        loadingView = (ProgressBar) findViewById(R.id.jc_loading);
        seekBar = (SeekBar) findViewById(R.id.jc_progress);
        currentView = (TextView) findViewById(R.id.jc_current);
        totalView = (TextView) findViewById(R.id.jc_total);
        ((TextView) findViewById(R.id.jc_title)).setText(getIntent().getStringExtra(EXTRA_TITLE));

        String thumb = getIntent().getStringExtra(EXTRA_THUMB);
        if (!TextUtils.isEmpty(thumb)) {
            Glide.with(this).load(thumb).dontAnimate().into(thumbView);
        }
        findViewById(R.id.jc_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playing = !playing;
                if (playing) {
                    videoView.start();
                } else {
                    videoView.pause();
                }
                showPlayState();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && prepared) {
                    videoView.seekTo(progress);
                    showProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                loadingView.setVisibility(View.GONE);
                seekBar.setMax(videoView.getDuration());
                showProgress();
                showPlayState();
            }
        });
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // The thumbnail stays for sound files, which never render a frame.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    thumbView.setVisibility(View.GONE);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    loadingView.setVisibility(what == MediaPlayer.MEDIA_INFO_BUFFERING_START ? View.VISIBLE : View.GONE);
                }
                return false;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playing = false;
                showPlayState();
                showProgress();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                loadingView.setVisibility(View.GONE);
                AppUtils.showToast(mContext, getString(R.string.jc_play_error));
                finish();
                return true;
            }
        });

        String url = getIntent().getStringExtra(EXTRA_URL);
        if (TextUtils.isEmpty(url)) {
            AppUtils.showToast(this, getString(R.string.jc_play_error));
            finish();
            return;
        }
        // A bare path is a local file; "file://", "http://" and the like are parsed as they are.
        videoView.setVideoURI(url.startsWith("/") ? Uri.fromFile(new File(url)) : Uri.parse(url));
        videoView.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumePosition > 0) {
            videoView.seekTo(resumePosition);
        }
        if (playing) {
            videoView.start();
        }
        showPlayState();
        handler.post(progressUpdater);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(progressUpdater);
        resumePosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(progressUpdater);
        videoView.stopPlayback();
        super.onDestroy();
    }

    private void showPlayState() {
        playView.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void showProgress() {
        if (!prepared) {
            return;
        }
        int position = videoView.getCurrentPosition();
        seekBar.setProgress(position);
        currentView.setText(AppUtils.formatDuration(Math.max(0, position) / 1000));
        totalView.setText(AppUtils.formatDuration(Math.max(0, videoView.getDuration()) / 1000));
    }
}
