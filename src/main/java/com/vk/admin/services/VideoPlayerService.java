/*
 * Plays a video inside a bound Android service with ExoPlayer, so playback keeps running when the
 * activity goes away and can move into a draggable overlay window. A client binds through the
 * local binder, attaches a PlayerView and a SurfaceTexture, then calls play(). play() picks a
 * stream URL by quality, builds a cache-backed sample source with video and audio renderers, and
 * posts a foreground notification. When the model has no URLs, it queries the video API and calls
 * play() again once the data arrives. The player, video id, surface and floating flag are shared
 * by the MediaController methods, the sizing code and the kill timer. Pausing or reaching the end
 * schedules a two-minute check that stops the service if nothing is using it, and starting
 * playback cancels that check.
 */
package com.vk.admin.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.MediaController;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.cache.CacheDataSource;
import com.google.android.exoplayer.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer.upstream.cache.SimpleCache;
import com.google.android.exoplayer.util.Util;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.VideoPlayerActivity;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Video;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.cache.AppStorage;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.views.PlayerView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The MediaPlayerControl methods call straight into the player field, so they rely on play()
 * having created a player first.
 */
public class VideoPlayerService extends Service implements MediaController.MediaPlayerControl
{

    public class LocalBinder extends Binder
    {
        /**
         * Returns the service object itself, so a bound client in the same process calls its
         * methods directly.
         */
        public VideoPlayerService getService()
        {
            return VideoPlayerService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    /**
     * Zero means no video is loaded. play() compares this id to decide whether to rebuild the
     * player, and stopPlayback() resets it, so playing the same video again rebuilds the player.
     */
    private long videoId = 0;
    /**
     * Wrapped in a new Surface each time it is pushed to the video renderer. Null detaches the
     * renderer's output.
     */
    private SurfaceTexture surfaceTexture;
    private PlayerView playerView;
    /**
     * Non-null while the overlay has been inflated and handed to the window manager.
     * removeFloatingView() clears it.
     */
    private View floatingView;
    private Video video;

    private ExoPlayer player;
    private MediaCodecVideoTrackRenderer videoRenderer;
    private MediaCodecAudioTrackRenderer audioRenderer;

    /**
     * True while the overlay is shown. It selects the overlay bounds in updateSurfaceSize(), keeps
     * the kill check from stopping the service, and is cleared whenever a view is attached through
     * setPlayerView().
     */
    private boolean floating = false;
    private Timer killTimer;

    /**
     * Last frame size reported by the video renderer. Both stay 0 until the first report.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    /**
     * quality is the requested level, 1 (240) to 5 (1080), loaded from the "video_quality"
     * preference with default 4. playingQuality is the level selectUrl() actually found, which can
     * be lower.
     */
    private int quality = 4;
    private int playingQuality = 4;

    /**
     * Created once and reused, so each showNotification() call only refreshes its fields.
     */
    private Notification.Builder notificationBuilder;

    public VideoPlayerService()
    {
    }

    @Override
    public boolean canPause()
    {
        return true;
    }

    @Override
    public boolean canSeekBackward()
    {
        return true;
    }

    @Override
    public boolean canSeekForward()
    {
        return true;
    }

    @Override
    public int getAudioSessionId()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getBufferPercentage()
    {
        return player.getBufferedPercentage();
    }

    @Override
    public int getCurrentPosition()
    {
        // Returns 0 while the duration is unknown. Otherwise the long position in milliseconds is
        // cast to int.
        return player.getDuration() == ExoPlayer.UNKNOWN_TIME ? 0 : (int)player.getCurrentPosition();
    }

    @Override
    public int getDuration()
    {
        return player.getDuration() == ExoPlayer.UNKNOWN_TIME ? 0 : (int)player.getDuration();
    }

    @Override
    public boolean isPlaying()
    {
        // Reports the play-when-ready intent, so this is also true while the player is buffering.
        return player.getPlayWhenReady();
    }

    @Override
    public void pause()
    {
        player.setPlayWhenReady(false);
        // A paused player keeps the service alive for only two more minutes unless something still
        // uses it.
        scheduleKill();
    }

    @Override
    public void seekTo(int i)
    {
        // Clamps the target to [0, duration]. With a 60000 ms duration, -500 becomes 0 and 90000
        // becomes 60000. With an unknown duration it always seeks to 0.
        long position = player.getDuration() == ExoPlayer.UNKNOWN_TIME ? 0 : Math.min(
                Math.max(0, i), getDuration());
        player.seekTo(position);
        updateSurfaceSize();
    }

    @Override
    public void start()
    {
        player.setPlayWhenReady(true);
        // Cancels any pending kill check, so resumed playback is not stopped by a check scheduled
        // during the pause.
        cancelKill();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // After the system kills the process, the service is recreated. onCreate() reloads the
        // quality, but no video is restored.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        SharedPreferences info = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        // Read once per service instance. Later changes arrive only through setQuality().
        quality = info.getInt("video_quality", 4);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Stores the overlay's top-left corner. showFloatingView() reads it back to place the overlay
     * next time.
     */
    private void saveFloatingPosition(int x, int y)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        sp.edit()
          .putInt("floating_display_x", x)
          .putInt("floating_display_y", y)
          .apply();
    }

    /**
     * play() clears the stored texture, so a view must call this again after play() for the new
     * renderer to draw. Before the first play() the texture is only stored.
     */
    public void setSurfaceTexture(SurfaceTexture surfaceTexture)
    {
        AdminLog.logInfo("Set surface texture");
        this.surfaceTexture = surfaceTexture;
        pushSurface(false);
    }

    /**
     * A replaced view is reset so it stops showing this player. The floating flag is cleared even
     * when the same view is passed again, because an attached view means the inline player is in
     * use.
     */
    public void setPlayerView(PlayerView playerView)
    {
        if (this.playerView != playerView) {
            if (this.playerView != null) {
                this.playerView.reset();
            }
            this.playerView = playerView;
        }
        floating = false;
    }

    /**
     * Takes effect at the next URL selection. The current stream is not restarted.
     */
    public void setQuality(int quality)
    {
        this.quality = quality;
    }

    /**
     * Does nothing until play() has built a renderer. Blocking mode waits until the playback
     * thread has applied the surface, and play() uses it to detach the old renderer before
     * stopping that player.
     */
    private void pushSurface(boolean blocking)
    {
        if (videoRenderer == null) {
            return;
        }
        AdminLog.logInfo("Surface pushed");
        Surface surface = surfaceTexture == null ? null: new Surface(surfaceTexture);
        if (blocking) {
            player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        } else {
            player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        }
    }

    public long getVideoId()
    {
        return videoId;
    }

    public ExoPlayer getPlayer()
    {
        return player;
    }

    public SurfaceTexture getSurfaceTexture()
    {
        return surfaceTexture;
    }

    public PlayerView getPlayerView()
    {
        return playerView;
    }

    /**
     * Запускает просмотр видео
     * @param video     видео для просмотра
     * @param seekTo    позиция (мс), к которой надо перемотать видео после начала проигрывания
     * @param force     начать проигрывание заново, даже если это видео уже загружено
     */
    public void play(final Video video, final int seekTo, boolean force)
    {
        // Rebuilds only when the id differs or force is set. Otherwise the call is ignored,
        // including seekTo. Any exception is printed and swallowed.
        try {
            if (videoId != video.getId() || force) {
                this.video = video;
                videoId = video.getId();
                cancelKill();
                // The old renderer is detached synchronously while the old player still exists,
                // then the old player is stopped and released.
                surfaceTexture = null;
                pushSurface(true);
                // The view is reset and reattached so its controller binds to the player about to
                // be created.
                if (playerView != null) {
                    playerView.reset();
                    playerView.attachService(this, this);
                }
                if (player != null) {
                    player.stop();
                    player.release();
                }
                // Sized for two renderers, matching the video and audio renderers passed to
                // prepare().
                player = ExoPlayer.Factory.newInstance(2);

                // selectUrl() also sets playingQuality as a side effect.
                String videoUrl = selectUrl(video);
                // The new player stays unprepared and no notification is posted. fetchVideoInfo()
                // calls play() again with force once URLs arrive.
                if (videoUrl == null) { // api требует получения дополнительной информации
                    fetchVideoInfo(this.video);
                    return;
                }
                Uri videoUri = Uri.parse(videoUrl);

                // Buffers come in 64 KiB segments, and the sample source may hold 256 of them (16
                // MiB). Downloaded data passes through an LRU cache in the app folder, capped at
                // 10 MiB.
                DefaultAllocator allocator = new DefaultAllocator(65536);
                String userAgent = Util.getUserAgent(this, "vkadmin");
                SimpleCache cache = new SimpleCache(new File(AppStorage.getAppFolder()), new LeastRecentlyUsedCacheEvictor(10 * 1024 * 1024));
                DefaultUriDataSource source = new DefaultUriDataSource(this, null, userAgent);
                CacheDataSource cacheSource = new CacheDataSource(cache, source, false, false);
                ExtractorSampleSource sampleSource = new ExtractorSampleSource(videoUri, cacheSource,
                        allocator, 256 * 65536);

                // Both renderers read from the same sample source, each taking its own track.
                audioRenderer  = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
                // The Handler is bound to the calling thread's looper, so renderer events such as
                // the size change below run on that thread and can resize views.
                videoRenderer = new MediaCodecVideoTrackRenderer(this, sampleSource, MediaCodecSelector.DEFAULT,
                        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING,
                        100L, new Handler(),
                        new MediaCodecVideoTrackRenderer.EventListener()
                        {
                            @Override
                            public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e)
                            {

                            }

                            @Override
                            public void onDecoderInitialized(String s, long l, long l1)
                            {

                            }

                            @Override
                            public void onCryptoError(MediaCodec.CryptoException e)
                            {

                            }

                            @Override
                            public void onVideoSizeChanged(int i, int i1, int i2, float v)
                            {
                                AdminLog.logInfo("Video size changed w:" + String.valueOf(i) + " h:" + String.valueOf(i1));
                                // The first two arguments are the frame width and height, and the
                                // view is resized to fit them.
                                videoWidth = i;
                                videoHeight = i1;
                                updateSurfaceSize();
                            }

                            @Override
                            public void onDroppedFrames(int i, long l)
                            {

                            }

                            @Override
                            public void onDrawnToSurface(Surface surface)
                            {

                            }
                        }, 100);

                // With play-when-ready set, playback starts by itself once enough data is
                // buffered.
                player.prepare(videoRenderer, audioRenderer);
                player.setPlayWhenReady(true);
                player.addListener(new ExoPlayer.Listener()
                {

                    @Override
                    public void onPlayerStateChanged(boolean b, int i)
                    {
                        // Resetting videoId makes a later play() of the same video build a fresh
                        // player, and the kill check starts counting.
                        if (i == ExoPlayer.STATE_ENDED) {
                            stopPlayback();
                            scheduleKill();
                        }
                    }

                    @Override
                    public void onPlayerError(ExoPlaybackException e)
                    {

                    }

                    @Override
                    public void onPlayWhenReadyCommitted()
                    {

                    }
                });
                // One-shot listener: the first time the player is buffering with play-when-ready
                // set, it seeks to the requested position and then removes itself, so later
                // rebuffering does not jump back.
                if (seekTo != 0) {
                    player.addListener(new ExoPlayer.Listener()
                    {

                        @Override
                        public void onPlayerStateChanged(boolean b, int i)
                        {
                            AdminLog.logInfo("playbackstate changed: " + String.valueOf(i) + " " +
                                    (b ? "play": "not play"));
                            if (b && i == ExoPlayer.STATE_BUFFERING) {
                                seekTo(seekTo);
                                player.removeListener(this);
                            }
                        }

                        @Override
                        public void onPlayerError(ExoPlaybackException e)
                        {

                        }

                        @Override
                        public void onPlayWhenReadyCommitted()
                        {

                        }
                    });
                }
                // Reached only when a URL was found, so the notification always refers to a
                // playable video.
                showNotification();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNotification()
    {
        // The previous foreground notification is removed before the builder is refilled and
        // posted again.
        stopForeground(true);
        if (notificationBuilder == null) {
            // From Android O the builder needs a channel id. The channel is created just below
            // through MyFirebaseMessagingService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder = new Notification.Builder(this, "vk_admin_notifications");
            } else {
                notificationBuilder = new Notification.Builder(this);
            }
        }
        notificationBuilder.setContentTitle(getString(R.string.video_playback))
        .setContentText(getString(R.string.tap_to_return))
        .setSmallIcon(R.drawable.ic_stat_video);

        MyFirebaseMessagingService.createNotificationChannel(this);
        Intent notificationIntent = new Intent(this, VideoPlayerActivity.class);
        notificationIntent.putExtra("video", video);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis())); // тупейший костыль чтобы интенты были уникальными
        // Request code 0 with FLAG_UPDATE_CURRENT would refresh the extras of a matching pending
        // intent. The changing action makes each intent distinct, and each carries the current
        // video.
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(intent);
        Notification notification = null;
        // The build call depends on the SDK level: getNotification() below Jelly Bean, build() up
        // to KitKat, and from Lollipop build() after applying the theme's primary color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notification = notificationBuilder.build();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = notificationBuilder.getNotification();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(ThemeColors.getColorPrimary());
            notification = notificationBuilder.build();
        }

        // A fixed id is used, so each play() replaces the same foreground notification instead of
        // adding another one.
        startForeground(777, notification);
    }

    /**
     * Запускает таймер, который через 2 минуты вызовет завершение сервиса. Если в этот момент видео не проигрывается,
     * а экран плеера неактивен, то сервис завершает работу
     * Используется когда видео приостанавливают или оно заканчивается
     */
    private void scheduleKill()
    {
        // The Handler is created on the caller's looper, so the check runs on that thread and not
        // on the Timer's background thread. The delay is 1000 × 60 × 2 = 120000 ms.
        killTimer = new Timer();
        final Handler handler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message message)
            {
                AdminLog.logInfo("Trying to kill video service");
                // The service stays alive while the player screen is active, the overlay is shown,
                // or the player still intends to play.
                if (VideoPlayerActivity.isActive || floating || isPlaying()) {
                    AdminLog.logInfo("Service cannot be killed. Retry in 2 minutes.");
                } else {
                    AdminLog.logInfo("Killing service...");
                    stopService();
                }
                return true;
            }
        });
        killTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                handler.sendEmptyMessage(0);
            }
        }, 1000 * 60 * 2);
    }

    /**
     * Отменяет действие {@link VideoPlayerService#scheduleKill()}
     */
    private void cancelKill()
    {
        // Does nothing when no check is scheduled. Afterwards the field is always null.
        if (killTimer != null) {
            killTimer.cancel();
        }
        killTimer = null;
    }

    /**
     * Обновляет размер экрана плеера
     */
    public void updateSurfaceSize()
    {
        // Does nothing without an attached view. The bounds are the full display for the inline
        // player, or the overlay dimension resources while floating.
        if (playerView != null) {
            AdminLog.logInfo("Setting surface size");
            int screenW, screenH;
            if (!floating) {
                WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                screenW = size.x;
                screenH = size.y;
            } else {
                screenW = getResources().getDimensionPixelSize(R.dimen.floating_display_width);
                screenH = getResources().getDimensionPixelSize(R.dimen.floating_display_height);
            }

            AdminLog.logInfo("Screen w:" + String.valueOf(screenW) + " h:" + String.valueOf(screenH));
            AdminLog.logInfo("Video w:" + String.valueOf(videoWidth) + " h:" + String.valueOf(videoHeight));

            Pair<Integer, Integer> dimens = CommonUtils.scaleDimensions(videoWidth, videoHeight, screenW, screenH, true);
            // иногда height > screenH
            // этого не должно быть, поэтому пересчитываем
            if (dimens.second > screenH) {
                dimens = CommonUtils.scaleDimensions(videoWidth, videoHeight, screenW, screenH, false);
            }

            AdminLog.logInfo("Resized video w:" + dimens.first + " h:" + dimens.second);

            // The existing layout params are changed in place, and setLayoutParams() is needed for
            // the view to lay out again.
            ViewGroup.LayoutParams layoutParams = playerView.getLayoutParams();
            layoutParams.width = dimens.first;
            layoutParams.height = dimens.second;
            playerView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Завершает проигрывание видео и обнуляет {@link VideoPlayerService#videoId}
     */
    public void stopPlayback()
    {
        // The player object is kept. Only releasePlayer() releases it.
        if (player != null) {
            player.stop();
        }
        videoId = 0;
    }

    /**
     * Освобождает ресурсы, выделенные под плеер
     */
    public void releasePlayer()
    {
        // Releases the codec resources, drops the surface and resets the view. The player field
        // still points to the released instance.
        if (player != null) {
            player.release();
        }
        surfaceTexture = null;
        if (playerView != null) {
            playerView.reset();
        }
    }

    /**
     * Полностью завершает работу плеера
     */
    public void stopService()
    {
        // Order: stop playback, release the player, remove the overlay, drop the notification,
        // then stop the service itself.
        stopPlayback();
        releasePlayer();
        removeFloatingView();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Показывает плавающую голову
     */
    public void showFloatingView()
    {
        // Runs only once while an overlay exists. The overlay inflates its own PlayerView and
        // attaches it to the service, but that view is not stored in the playerView field.
        if (floatingView == null) {
            final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            floatingView = LayoutInflater.from(this).inflate(
                    R.layout.float_video_head, null);
            final PlayerView playerView = (PlayerView) floatingView.findViewById(R.id.player_view);
            playerView.attachService(this, this);

            // A wrap-content overlay window that never takes focus, so key input keeps going to
            // whatever is underneath.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            Point displaySize = new Point();
            Display display = windowManager.getDefaultDisplay();
            display.getSize(displaySize);
            int screenWidth = displaySize.x;
            int screenHeight = displaySize.y;

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            int displayX = sp.getInt("floating_display_x", -1);
            int displayY = sp.getInt("floating_display_y", -1);
            // With no saved position, the overlay sits at the bottom-right. For example, a
            // 1080-pixel-wide screen and a 320-pixel overlay width give x = 760.
            params.x = displayX == -1 ? screenWidth - getResources().getDimensionPixelSize(R.dimen.floating_display_width) :
                    displayX;
            params.y = displayY == -1 ? screenHeight - getResources().getDimensionPixelSize(R.dimen.floating_display_height) :
                    displayY;

            // Movement beyond this system distance turns a touch into a drag instead of a tap.
            final int touchSlop = ViewConfiguration.get(floatingView.getContext()).getScaledTouchSlop();
            AdminLog.logInfo("touch slop:" + String.valueOf(touchSlop));

            try {
                floatingView.setOnTouchListener(new View.OnTouchListener()
                {
                    // Aliases the params passed to addView(), so dragging changes the same object
                    // the window manager uses.
                    private WindowManager.LayoutParams dragParams = params;
                    private int startX, startY;
                    private float touchX, touchY;
                    private boolean moved = false;

                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                System.currentTimeMillis();

                                // Records the window position and the raw finger position at
                                // touch-down. Later moves are measured from them.
                                startX = dragParams.x;
                                startY = dragParams.y;
                                touchX = event.getRawX();
                                touchY = event.getRawY();
                                break;
                            case MotionEvent.ACTION_UP:
                                // A release without a drag opens the full player activity. It
                                // needs a new task because it is started from a service.
                                if (!moved) {
                                    Intent intent = new Intent(VideoPlayerService.this, VideoPlayerActivity.class);
                                    intent.putExtra("video", video);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                                // The position is saved on every release, taps included.
                                saveFloatingPosition(dragParams.x, dragParams.y);
                                moved = false;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (floatingView != null) {
                                    // The window follows the finger's raw offset. Starting at x
                                    // 760 with touch-down at raw 800, a finger at 850 gives x =
                                    // 810. Once either axis has moved more than the slop from the
                                    // start, the gesture counts as a drag.
                                    dragParams.x = startX + (int)(event.getRawX() - touchX);
                                    dragParams.y = startY + (int)(event.getRawY() - touchY);

                                    windowManager.updateViewLayout(floatingView, dragParams);
                                    int dx = Math.abs(startX - dragParams.x);
                                    int dy = Math.abs(startY - dragParams.y);
                                    if (dx > touchSlop || dy > touchSlop) {
                                        moved = true;
                                    }
                                }
                                break;
                        }
                        return false;
                    }
                });
                // If adding the window throws, the exception is printed and floating stays false.
                windowManager.addView(floatingView, params);
                floating = true;
                updateSurfaceSize();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Убирает плавающую голову
     */
    public void removeFloatingView()
    {
        // The floating flag is cleared even when no overlay exists.
        if (floatingView != null) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.removeView(floatingView);
            floatingView = null;
        }
        floating = false;
    }

    /**
     * Сейчас начинается загрузка дополнительной информации о видео, таккак на вход
     * плееру пришла модель видео без урлов. Урлы надо получать через api
     */
    private void fetchVideoInfo(final Video video)
    {
        RequestParams params = new RequestParams();
        // The id has the form owner_video, with _key appended only when an access key is present.
        // Owner -5, video 7 and key ab give "-5_7_ab".
        String videoParam = video.getOwnerId() + "_" + video.getId();
        if (video.getAccessKey() != null && video.getAccessKey().length() > 0) {
            videoParam += "_" + video.getAccessKey();
        }
        params.put("videos", videoParam);
        VkApi.videoApi().get(params).execute(new ApiCallback2() {
            @Override
            public void onStart()
            {

            }

            @Override
            public void onResult(ApiResponse response)
            {
                // The response list is parsed before the staleness check below, but it is used
                // only if the same Video object is still current.
                ItemList videos = ItemList.parse(response);
                // The response is applied only if the service still holds the same Video object. If
                // another video was started while the request was pending, that one plays on.
                if (VideoPlayerService.this.video != video) {
                    return;
                }
                // A deleted or private video comes back as an empty list and gets no URLs.
                if (videos.getItems().size() > 0) {
                    VideoPlayerService.this.video.copyFiles((Video) videos.getItems().get(0));
                }
                // If the API still gives no direct URL but has a player URL, the video is opened
                // in an outside viewer and this service shuts down. With a direct URL play() is
                // retried with force, so the player is rebuilt from the updated model; with
                // neither, nothing is fetched again.
                if (selectUrl(VideoPlayerService.this.video) == null &&
                        (VideoPlayerService.this.video.getPlayer() != null && VideoPlayerService.this.video.getPlayer().length() > 0)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(VideoPlayerService.this.video.getPlayer()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    stopService();
                } else if (selectUrl(VideoPlayerService.this.video) != null) {
                    play(VideoPlayerService.this.video, 0, true);
                }
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha)
            {

            }

            @Override
            public void onApiFailure(ApiError error)
            {

            }
        });
    }

    /**
     * Выбирает ссылку на видео в заданном качестве. Если ссылки такого качества нет,
     * берётся следующее по убыванию качество. Если ссылок нет, возвращает null.
     */
    private String selectUrl(Video video)
    {
        // The cases deliberately fall through, so selection starts at the requested level and
        // moves down. For example, quality 4 without a 720 URL but with a 480 URL returns the 480
        // URL and sets playingQuality to 3. A level outside 1 to 5 matches no case and yields
        // null.
        switch (quality) {
            case 5:
                if (video.getUrl1080() != null && video.getUrl1080().length() > 0) {
                    AdminLog.logInfo("Playing quality 1080");
                    playingQuality = 5;
                    return video.getUrl1080();
                }
            case 4:
                if (video.getUrl720() != null && video.getUrl720().length() > 0) {
                    AdminLog.logInfo("Playing quality 720");
                    playingQuality = 4;
                    return video.getUrl720();
                }
            case 3:
                if (video.getUrl480() != null && video.getUrl480().length() > 0) {
                    AdminLog.logInfo("Playing quality 480");
                    playingQuality = 3;
                    return video.getUrl480();
                }
            case 2:
                if (video.getUrl360() != null && video.getUrl360().length() > 0) {
                    AdminLog.logInfo("Playing quality 360");
                    playingQuality = 2;
                    return video.getUrl360();
                }
            case 1:
                if (video.getUrl240() != null && video.getUrl240().length() > 0) {
                    AdminLog.logInfo("Playing quality 240");
                    playingQuality = 1;
                    return video.getUrl240();
                }
        }
        // On null, playingQuality keeps its previous value.
        return null;
    }

    /**
     * Reports the level picked by the last successful URL selection, which may be below the
     * requested quality.
     */
    public int getPlayingQuality()
    {
        return playingQuality;
    }
}
