/* Stand-in for the map SDK (not served by any registry): only what AircraftMapView calls. See the project README. */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

/**
 * The map view: a plain background (light for the normal map, dark green for satellite) with the
 * circles, lines, markers and the phone's dot drawn where its Projection puts them. A tap is a map
 * click.
 */
public class TextureMapView extends FrameLayout {
    private final AMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextureMapView(Context context) {
        super(context);
        if (MapsInitializer.context == null) MapsInitializer.context = context.getApplicationContext();
        map = new AMap(this);
        setWillNotDraw(false);
    }

    public AMap getMap() { return map; }
    /**
     * These lifecycle calls do nothing in this stub, unlike the real map view, which needs them to
     * create, pause and release its map.
     */
    public void onCreate(Bundle savedInstanceState) { }
    public void onResume() { }
    public void onPause() { }
    public void onDestroy() { }
    public void onSaveInstanceState(Bundle outState) { }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every finger lift counts as a click and touches never pan or zoom the map, unlike the
        // real view, which handles drag and pinch gestures.
        if (event.getAction() == MotionEvent.ACTION_UP && map.mapClickListener != null) {
            map.mapClickListener.onMapClick(map.getProjection().fromScreenLocation(new Point((int) event.getX(), (int) event.getY())));
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.getMapType() == AMap.MAP_TYPE_SATELLITE ? 0xFF2E4A2E : 0xFFF2EFE6);
        Projection projection = map.getProjection();
        double metresPerPixel = 40075016.686 / (256.0 * Math.pow(2, map.getCameraPosition().zoom));
        for (Circle c : map.circles) {
            Point p = projection.toScreenLocation(c.getCenter());
            float r = (float) (c.getRadius() / metresPerPixel);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(c.options.fillColor);
            canvas.drawCircle(p.x, p.y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(c.options.strokeWidth);
            paint.setColor(c.options.strokeColor);
            canvas.drawCircle(p.x, p.y, r, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : map.polylines) {
            paint.setStrokeWidth(line.options.width);
            paint.setColor(line.options.color);
            Point last = null;
            for (LatLng ll : line.getPoints()) {
                Point p = projection.toScreenLocation(ll);
                if (last != null) canvas.drawLine(last.x, last.y, p.x, p.y, paint);
                last = p;
            }
        }
        for (Marker m : map.markers) {
            drawIcon(canvas, m.options.icon, projection.toScreenLocation(m.getPosition()), m.options.anchorU, m.options.anchorV);
        }
        if (map.getMyLocation() != null && map.getMyLocationStyle() != null) {
            drawIcon(canvas, map.getMyLocationStyle().getMyLocationIcon(), projection.toScreenLocation(map.getMyLocation()), 0.5f, 0.5f);
        }
    }

    private void drawIcon(Canvas canvas, BitmapDescriptor icon, Point p, float u, float v) {
        if (icon == null || icon.bitmap == null) return;
        canvas.drawBitmap(icon.bitmap, p.x - icon.bitmap.getWidth() * u, p.y - icon.bitmap.getHeight() * v, null);
    }
}
