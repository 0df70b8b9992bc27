/* Plain stand-in for Play services' MapView (only on Google's own repository), not a rebuild: a
 * framework View that hands a GoogleMap to getMapAsync and draws that map's markers, placed around
 * the camera target in Web Mercator pixels at the camera's zoom, on a plain background. */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

public class MapView extends View {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only sets a background. Play services' MapView needs this call and the other lifecycle calls
     * before it shows its map.
     */
    public void onCreate(Bundle savedInstanceState) {
        setBackgroundColor(0xFFE8E4DA);
    }

    /** Hands the map to callback on the main thread. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double scale = 256 * Math.pow(2, map.zoom);
        double cx = x(map.target, scale);
        double cy = y(map.target, scale);
        float radius = 8 * getResources().getDisplayMetrics().density;
        paint.setColor(0xFFE64646);
        for (LatLng marker : map.markers) {
            float px = (float) (getWidth() / 2 + x(marker, scale) - cx);
            float py = (float) (getHeight() / 2 + y(marker, scale) - cy);
            canvas.drawCircle(px, py - radius, radius, paint);
        }
    }

    private static double x(LatLng point, double scale) {
        return (point.longitude + 180) / 360 * scale;
    }

    private static double y(LatLng point, double scale) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale;
    }
}
