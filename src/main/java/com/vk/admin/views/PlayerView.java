/*
 * Hosts a TextureView that shows video for a VideoPlayerService and gives its SurfaceTexture to
 * that service, so the texture can outlive this view. attachService must be called to create the
 * texture view. It registers this view with the service and, if the service already holds a
 * texture, puts that texture into the new view and asks the service to resize. When the view's own
 * texture becomes available, the service receives it only if it has none. reset removes the
 * texture view and drops the service.
 */
package com.vk.admin.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.widget.LinearLayout;

import com.vk.admin.services.VideoPlayerService;
import com.vk.admin.utils.AdminLog;

public class PlayerView extends LinearLayout implements TextureView.SurfaceTextureListener {

    public VideoPlayerService service;

    private SurfaceTexture surfaceTexture;

    public PlayerView(Context context) {
        super(context);
        initView(context);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
    }

    public void attachService(Context context, VideoPlayerService service) {


        this.service = service;

        // Each call adds a new TextureView; reset removes it again.
        TextureView textureView = new TextureView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        if (service != null) {
            AdminLog.logInfo("service != null");
            service.setPlayerView(this);
            if (service.getSurfaceTexture() != null) {
                AdminLog.logInfo("service.getSurfaceTexture != null");
                // This is done before the listener is registered, so the texture the service
                // already holds is shown in the new view.
                textureView.setSurfaceTexture(service.getSurfaceTexture());
                service.updateSurfaceSize();
            }
        }

        textureView.setSurfaceTextureListener(this);
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2) {
        AdminLog.logInfo("onSurfaceTextureAvailable");
        this.surfaceTexture = surfaceTexture;
        // The service keeps the first texture it is given; later textures are only stored in this
        // view.
        if (service != null && service.getSurfaceTexture() == null) {
            service.setSurfaceTexture(surfaceTexture);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returns true, so the TextureView releases the texture, only when a service is attached
        // that holds no texture. Otherwise it returns false, so a texture the service holds is not
        // released here.
        boolean willRelease = service != null && service.getSurfaceTexture() == null;
        Log.v("PlayerView", "will release: " + willRelease);
        return willRelease;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    public void reset() {
        removeAllViews();
        service = null;
    }
}
