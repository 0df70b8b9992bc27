/*
 * Runs a full-screen video player screen that drives playback held by a bound VideoPlayerService
 * and draws it through a PlayerView. onStart starts and binds the service, and onServiceConnected
 * calls startPlayback, which loads the video, attaches the view, registers this activity as the
 * player listener and starts a one-second timer that refreshes the seek bar. Tapping the screen
 * calls toggleControls, which slides the toolbar and seek bar out of view or back in. The
 * end-of-video panel (like, share, add, repeat) is faded in or out from onPlayerStateChanged. A
 * local broadcast sent in onCreate closes any other open instance. Minimizing hands playback to
 * the service's floating view, which needs the overlay permission on API 23 and later.
 */
package com.vk.admin.activities;

import android.animation.Animator;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.fragments.ShareDialogFragment;
import com.vk.admin.model.Video;
import com.vk.admin.services.VideoPlayerService;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.BottomNavigationHelper;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.VideoActions;
import com.vk.admin.utils.ViewAnimations;
import com.vk.admin.views.PlayerView;
import com.vk.admin.views.SearchView;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerActivity extends BaseActivity implements ExoPlayer.Listener {
    private Video video;
    private ImageButton playPauseButton;
    private SeekBar seekBar;
    private TextView durationText;
    private TextView positionText;
    private ViewGroup mainControls;
    private ViewGroup seekControls;
    /**
     * Tracks whether the toolbar and seek controls are shown; toggleControls flips it at once,
     * even when the hide it schedules runs later.
     */
    private boolean controlsShown = true;
    /**
     * Background timer that feeds the seek bar; it is cancelled and replaced on each
     * startProgressTimer call, and cancelled and cleared in onStop.
     */
    private Timer progressTimer;

    private PlayerView playerView;
    private boolean isBound;
    private VideoPlayerService playerService;
    private Toolbar toolbar3;
    /**
     * Random id sent with this instance's broadcast in onCreate, so finishReceiver can tell its
     * own broadcast from one sent by a newer instance.
     */
    private int requestId = CommonUtils.randomInRange(0, 99999);
    /**
     * Static flag that stays true from onCreate until onDestroy.
     */
    public static boolean isActive;
    private ImageButton settingsButton;
    private ImageButton repeatButton;
    private ImageButton likeButton;
    private ImageButton shareButton;
    private ImageButton addButton;

    /**
     * Passes 0 as the second argument to toggleLike. The tint is updated right away and again when
     * the callback reports a change or a cancel, so the button follows whatever like state the
     * Video holds at each point.
     */
    private void likeVideo() {
        VideoActions videoActions = new VideoActions();

        videoActions.toggleLike(video, 0, new VideoActions.LikeStateCallback() {
            @Override
            public void onLikeChanged(Video lvideo, int ownerId, boolean isLiked) {
                updateLikeColor();
            }

            @Override
            public void onCancel() {
                updateLikeColor();
            }
        });

        updateLikeColor();
    }

    /**
     * Pauses when playing, otherwise resumes. A service video id of 0 means nothing is loaded, so
     * the video is started again from position 0 with autoplay instead of calling start. With no
     * service bound, only the icon refresh runs, and it also does nothing.
     */
    private void togglePlayback() {
        if (playerService != null) {
            if (playerService.isPlaying()) {
                playerService.pause();
            } else {
                if (playerService.getVideoId() == 0) {
                    startPlayback(video, 0, true);
                    toggleControls(true);
                } else {
                    playerService.start();
                }

                // When the controls are visible, this schedules them to hide after two seconds of
                // playback.
                if (controlsShown) toggleControls(true);
            }
        }

        updatePlayPauseIcon();
    }

    /**
     * Picks the pause icon while the service is playing and the play icon otherwise; with no
     * service the icon is left as it is.
     */
    private void updatePlayPauseIcon() {
        if (playerService != null) {
            if (playerService.isPlaying())
                playPauseButton.setImageResource(R.drawable.ic_pause_white_24dp);
            else playPauseButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        }
    }

    /**
     * Makes the panel visible before fading its alpha to 1 over 220 ms, because a view that is
     * GONE would not show the fade; the end callback pins alpha at 1.
     */
    private void showAddControls() {
        final View addControls = findViewById(R.id.add_controls);
        addControls.setVisibility(View.VISIBLE);
        addControls.animate().alpha(1.0f)
                .setDuration(220)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        addControls.setAlpha(1.0f);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .start();
    }

    /**
     * Hands the video to the service's floating view before closing. With no bound service,
     * nothing happens and the activity stays open.
     */
    private void stopAndFinish() {
        if (playerService != null) {
            playerService.showFloatingView();

            finish();
        }
    }

    /**
     * Cancels any earlier timer so that only one ticks. The new one runs every 1000 ms from now on
     * a background thread, and its task posts the view updates to the UI thread.
     */
    private void startProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
        }

        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The timer thread skips the tick until the service is bound.
                if (playerService == null) return;

                runOnUiThread(new TimerTask() {
                    @Override
                    public void run() {
                        int duration = playerService.getDuration();
                        int position = playerService.getCurrentPosition();

                        seekBar.setMax(duration);
                        seekBar.setProgress(position);

                        int percent = playerService.getBufferPercentage();
                        // Buffered share as a seek bar value: with duration 200000 and 40 percent
                        // buffered, 40 * 200000 / 100 = 80000.
                        seekBar.setSecondaryProgress(percent * duration / 100);

                        // The position is divided by 1000 before formatting, so the seek bar works
                        // in the service's units while the label shows whole seconds.
                        positionText.setText(CommonUtils.formatDuration(position / 1000));
                    }
                });
            }
        }, 0, 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AdminLog.logInfo("VideoActivity: OnActivityResult " + requestCode + " " + resultCode);

        // Request 1222 comes back from the overlay permission screen opened in
        // onOptionsItemSelected. If the permission is now granted, playback, which was paused
        // before that screen opened, resumes and moves to the floating view.
        if (requestCode == 1222
                && loadKeyboardHeight()) {
            playerService.start();

            stopAndFinish();
        }

    }

    @Override
    public void onBackPressed() {
        // Pauses first so that playback does not go on in the service after this screen closes.
        if (playerService != null && playerService.isPlaying()) {
            playerService.pause();
        }

        finish();

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else in onCreate, so the static flag is true even if the activity
        // closes below to open an external video.
        isActive = true;

        // Semi-transparent black status bar, applied only where the window API exists (Lollipop
        // and later).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getWindow().setStatusBarColor(0x95000000);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setSystemUiVisibility replaces the whole flag set, so on KitKat and later this drops
            // the low-profile flag set above and keeps sticky immersive mode with a stable layout
            // instead.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        setContentView(R.layout.activity_video_player);

        getWindow().setFormat(PixelFormat.UNKNOWN);

        playerView = (PlayerView) findViewById(R.id.player_view);

        playPauseButton = (ImageButton) findViewById(R.id.play_pause);

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        durationText = (TextView) findViewById(R.id.timer2);
        positionText = (TextView) findViewById(R.id.timer1);
        mainControls = (ViewGroup) findViewById(R.id.main_controls);
        seekControls = (ViewGroup) findViewById(R.id.seek_controls);
        settingsButton = (ImageButton) findViewById(R.id.settings);
        repeatButton = (ImageButton) findViewById(R.id.repeat);
        likeButton = (ImageButton) findViewById(R.id.like);
        shareButton = (ImageButton) findViewById(R.id.share);
        addButton = (ImageButton) findViewById(R.id.add);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareVideo(video);
            }
        });
        // The repeat button restarts from position 0 with autoplay and schedules the controls to
        // hide. It calls startPlayback without checking for a bound service.
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPlayback(video, 0, true);

                toggleControls(true);
            }
        });

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                likeVideo();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVideoActions();
            }
        });

        toolbar3 = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar3);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the controls are hidden, the first tap only brings them back; playback
                // changes only on a tap made while they are visible.
                if (!controlsShown) {
                    toggleControls(false);
                } else {
                    togglePlayback();
                }
            }
        });

        playerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleControls(false);
            }
        });

        findViewById(R.id.activity_video_player).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleControls(false);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek, because the progress timer also sets the progress
                // every second and must not trigger a seek.
                if (fromUser && playerService != null) {
                    playerService.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        updatePlayPauseIcon();

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(VideoPlayerActivity.this, settingsButton);

                popup.inflate(R.menu.video_player_quality_popup);

                // Quality levels: 1 = 240p, 2 = 360p, 3 = 480p, 4 = 720p, 5 = 1080p
                int quality;
                // Without a bound service, 720p is shown as the current level.
                if (playerService == null) {
                    quality = 4;
                } else {
                    quality = playerService.getPlayingQuality();
                }

                // Each quality item is only ever made visible when the video has a non-empty URL
                // for it, and is checked only if it matches the current level. A level whose URL
                // is missing therefore keeps the visibility given by the menu resource and is
                // never checked.
                if (video.getUrl1080() != null && video.getUrl1080().length() > 0) {
                    popup.getMenu().findItem(R.id.q1080).setVisible(true);

                    if (quality == 5) {
                        popup.getMenu().findItem(R.id.q1080).setChecked(true);
                    }
                }

                if (video.getUrl720() != null && video.getUrl720().length() > 0) {
                    popup.getMenu().findItem(R.id.q720).setVisible(true);

                    if (quality == 4) {
                        popup.getMenu().findItem(R.id.q720).setChecked(true);
                    }
                }

                if (video.getUrl480() != null && video.getUrl480().length() > 0) {
                    popup.getMenu().findItem(R.id.q480).setVisible(true);

                    if (quality == 3) {
                        popup.getMenu().findItem(R.id.q480).setChecked(true);
                    }
                }

                if (video.getUrl360() != null && video.getUrl360().length() > 0) {
                    popup.getMenu().findItem(R.id.q360).setVisible(true);

                    if (quality == 2) {
                        popup.getMenu().findItem(R.id.q360).setChecked(true);
                    }
                }

                if (video.getUrl240() != null && video.getUrl240().length() > 0) {
                    popup.getMenu().findItem(R.id.q240).setVisible(true);

                    if (quality == 1) {
                        popup.getMenu().findItem(R.id.q240).setChecked(true);
                    }
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Checks the tapped item, then maps it to its level and calls setQuality,
                        // which saves it and reloads at the current position. Unknown items return
                        // false so the menu's default handling applies.
                        item.setChecked(true);

                        switch (item.getItemId()) {
                            case R.id.q1080:
                                setQuality(5);
                                return true;
                            case R.id.q720:
                                setQuality(4);
                                return true;
                            case R.id.q480:
                                setQuality(3);
                                return true;
                            case R.id.q360:
                                setQuality(2);
                                return true;
                            case R.id.q240:
                                setQuality(1);
                                return true;
                            default:
                                return false;
                        }
                    }
                });

                popup.show();
            }
        });

        // Sends the "video opened" broadcast before registering this instance's own receiver.
        // Older instances that are still registered receive it, see a different requestId and
        // finish, so only one player screen stays open.
        Intent intent = new Intent("com.vk.admin.broadcast.video");
        intent.putExtra("random", requestId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver,
                new IntentFilter("com.vk.admin.broadcast.video"));

        // The Video is read from the intent only after the listeners above are set up. Those
        // listeners all read the field when they run, not when they are created.
        video = getIntent().getParcelableExtra("video");

        // Videos hosted elsewhere are opened with an ACTION_VIEW intent, preferring the external
        // URL over the player URL, and this screen closes. If neither URL is available, onCreate
        // returns and the activity stays open.
        if ((video.getExternalUrl() != null && video.getExternalUrl().length() > 0) || video.isExternal()) {
            String url = null;

            if (video.getExternalUrl() != null && video.getExternalUrl().length() > 0) {
                url = video.getExternalUrl();
            } else if (video.getPlayer().length() > 0) {
                url = video.getPlayer();
            }

            if (url == null) return;

            Intent vkVideo = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(vkVideo);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.video_player_activity, menu);
        // Returning true shows the inflated menu in the toolbar set as action bar above.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        isActive = false;

        // Stops the service only when it is idle or has ended, so a video still playing or paused
        // keeps going in the service, for example in the floating view, after this screen is
        // destroyed.
        if (playerService != null && playerService.getPlayer() != null) {
            if (playerService.getPlayer().getPlaybackState() == ExoPlayer.STATE_IDLE
                    || playerService.getPlayer().getPlaybackState() == ExoPlayer.STATE_ENDED) {
                stopPlayback();
            }
        }

        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Minimize: with the overlay permission it goes straight to the floating view. Without it,
        // playback is paused and the system overlay settings open for this package under request
        // 1222, which onActivityResult handles on return.
        if (id == R.id.minimize) {
            if (loadKeyboardHeight()) {
                stopAndFinish();
            } else {
                playerService.pause();

                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())), 1222);
            }
        } else if (id == R.id.open_video) {
            try {
                Intent intent = new Intent(this, WrapperActivity.class);
                // Opens WrapperActivity with fragment id 38 and the video's id and owner id as
                // extras. A missing activity is reported with a toast instead of a crash.
                intent.putExtra("fragment_id", 38);
                intent.putExtra("video_id", video.getId());
                intent.putExtra("owner_id", video.getOwnerId());
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.activity_not_found), Toast.LENGTH_SHORT).show();
            }
        } else if (id == android.R.id.home) {
            // The toolbar's home action stops the service's playback and closes the screen.
            stopPlayback();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // When playback ends or the player goes idle, the main controls fade out and the end panel
        // fades in. Any other state, such as buffering or ready, hides that panel again.
        if (playbackState == ExoPlayer.STATE_ENDED
                || playbackState == ExoPlayer.STATE_IDLE) {

            ViewAnimations.fadeTo(mainControls, 0f, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mainControls.setAlpha(0f);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            showAddControls();
        } else {
            hideAddControls();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            // startService keeps the service alive past unbinding. The bind uses flags 0, which
            // does not create the service, so it relies on the start call just before it. Any
            // exception is only printed.
            Intent startServiceIntent = new Intent(this, VideoPlayerService.class);
            startService(startServiceIntent);
            bindService(startServiceIntent, serviceConnection, 0);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbinds but keeps playerService, so later calls still reach the same service object. The
        // listener is removed and the timer is cancelled so that nothing updates views while the
        // screen is stopped.
        unbindService(serviceConnection);

        if (playerService != null) {
            playerService.getPlayer().removeListener(this);
        }

        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Hides or shows the toolbar, seek controls and main controls, depending on controlsShown.
     */
    private void toggleControls(boolean animated) {
        if (controlsShown) {
            // Hiding runs after 2000 ms when animated and right away otherwise. The toolbar slides
            // up by its own height, the seek controls slide down by theirs, and the end panel is
            // hidden too.
            new Handler().postDelayed(new TimerTask() {
                @Override
                public void run() {
                    hideAddControls();

                    ViewAnimations.slideTo(toolbar3, -toolbar3.getHeight());
                    ViewAnimations.slideTo(seekControls, seekControls.getHeight());
                    ViewAnimations.fadeTo(mainControls, 0f, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mainControls.setAlpha(0f);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
            }, animated ? 2000 : 0);
        } else {
            // Showing slides both bars back to offset 0. An idle player shows the end panel in
            // place of the play/pause controls.
            ViewAnimations.slideTo(toolbar3, 0);
            ViewAnimations.slideTo(seekControls, 0);

            if (playerService != null && playerService.getPlayer() != null && playerService.getPlayer().getPlaybackState() == ExoPlayer.STATE_IDLE) {
                showAddControls();
            } else {
                ViewAnimations.fadeTo(mainControls, 1f, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mainControls.setAlpha(1f);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        }

        // Flipped right away, not when the delayed hide runs, so the flag shows the target state.
        controlsShown = !controlsShown;
    }

    private void showVideoActions() {
        VideoActions videoActions = new VideoActions();
        // Opens the add-video dialog for the current video.
        videoActions.showAddVideoDialog(this, video);
    }

    /**
     * Tints the like button with the theme's primary color when the video is liked and white
     * otherwise. Nothing happens before the video is read in onCreate.
     */
    private void updateLikeColor() {
        if (video != null) {
            if (video.isLiked()) {
                likeButton.setColorFilter(ThemeColors.getColorPrimary(), PorterDuff.Mode.SRC_ATOP);
            } else {
                likeButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Stops playback in the service if it is bound, and always closes the screen.
     */
    private void stopPlayback() {
        if (playerService != null) playerService.stopPlayback();

        finish();
    }

    private void hideAddControls() {
        final View addControls = findViewById(R.id.add_controls);

        // Fades to 0 over 220 ms and only then sets GONE, so the panel disappears after the fade
        // and does not block touches once hidden.
        addControls.animate().alpha(0f)
                .setDuration(220)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        addControls.setVisibility(View.GONE);
                        addControls.setAlpha(0f);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .start();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            VideoPlayerService.LocalBinder binder = (VideoPlayerService.LocalBinder) iBinder;
            // Keeps a direct reference to the service taken from its local binder.
            playerService = binder.getService();
            isBound = true;
            AdminLog.logInfo("Service connected");

            // Each bind, including the one after returning from onStop, starts this video from
            // position 0 without autoplay. What play does with a video that is already loaded is
            // up to the service.
            startPlayback(video, 0, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            AdminLog.logError("Service has unexpectedly disconnected");
            // Only the flag is cleared; playerService keeps pointing at the old service object.
            isBound = false;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity are not consumed; taps are handled by the click
        // listeners set in onCreate.
        return false;
    }

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as -1, which is outside the 0 to 99999 range of requestId.
            int id = intent.getIntExtra("random", -1);
            if (id != requestId) finish();
        }
    };

    @Override
    public void resetLayout() {
        // Resetting the layout here means stopping playback and closing the screen.
        stopPlayback();
    }

    /**
     * Returns whether floating views may be drawn. Before API 23 there is no runtime overlay
     * permission to check, so it returns true; from 23 on it asks Settings.canDrawOverlays.
     */
    public boolean loadKeyboardHeight() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else {
            return Settings.canDrawOverlays(this);
        }
    }

    /**
     * ExoPlayer.Listener callback with nothing to do on this screen.
     */
    @Override
    public void onPlayWhenReadyCommitted() {

    }

    /**
     * Player errors get no handling here; the controls stay as they are.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    private void setQuality(int q) {
        // commit writes the chosen level to the default shared preferences synchronously, under
        // the key video_quality, before playback is reloaded.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                .edit().putInt("video_quality", q).commit();

        if (playerService != null) {
            playerService.setQuality(q);

            // The current position is read before restarting, so the video resumes where it was:
            // at 65000 picking 480p stores 3 and plays from 65000 with autoplay.
            int pos = playerService.getCurrentPosition();
            playerService.setQuality(q);
            startPlayback(video, pos, true);
        }
    }

    /**
     * Requires a bound playerService. Loads the video into the service at pos, removes the
     * floating view and clears the surface texture if this PlayerView is the one the service
     * already holds. It then attaches the view, registers this listener, refreshes the icon,
     * restarts the progress timer and schedules the controls to hide.
     */
    private void startPlayback(Video video, int pos, boolean autoplay) {
        Answers.getInstance().logCustom(new CustomEvent("Play video"));
        playerService.play(video, pos, autoplay);
        playerService.removeFloatingView();

        if (playerView == playerService.getPlayerView()) {
            playerService.setSurfaceTexture(null);
        }

        playerView.attachService(this, playerService);

        playerService.getPlayer().addListener(this);

        updatePlayPauseIcon();

        startProgressTimer();

        // Uses the field this.video, not the parameter, and formats the duration without dividing
        // it, unlike the position label.
        durationText.setText(CommonUtils.formatDuration(this.video.getDuration()));

        if (controlsShown) toggleControls(true);

        updateLikeColor();
    }

    public void shareVideo(final Video video) {
        ShareDialogFragment.showShareSheet(this, video, new ShareDialogFragment.ShareListener() {
            @Override
            public void onShare(ShareDialogFragment fragment) {
                // Shares a text made of the video's title appended to the site address.
                fragment.shareText("https://vk.com/" + video.getTitle());
            }
        });
    }

    // UNUSED
    @Override
    public void setToolbarMenu(int menuRes, Toolbar.OnMenuItemClickListener onMenuItemClickListener) {

    }

    @Override
    public void setToolbar(Toolbar toolbar) {

    }

    @Override
    public void setToolbarNavigation(Toolbar toolbar, boolean critical) {

    }

    @Override
    public void setToolbarVisible(boolean visible) {

    }

    @Override
    public void setSearchView(SearchView searchView) {

    }

    @Override
    public void hideSearchView() {

    }

    @Override
    public boolean isSearchVisible() {
        return false;
    }

    @Override
    public void setContentLocked(boolean b) {

    }

    /**
     * No coordinator layout exists on this screen, so callers get null.
     */
    @Override
    public CoordinatorLayout getCoordinatorLayout() {
        return null;
    }

    @Override
    public void setSecondaryPanel(View view) {

    }

    @Override
    public BottomNavigationHelper getBottomPanel() {
        // This screen has no bottom panel; null is returned.
        return null;
    }
}
