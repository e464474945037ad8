// Stand-in for Google Maps' GoogleMap: keeps markers, lines, camera and settings, and draws them on a plain view (no tiles) with tap, pan and marker drag.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * No method here checks the calling thread, unlike Google Maps, whose map methods throw
 * IllegalStateException when called off the main thread.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final Context context;
    private final float density;
    private final Surface view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnPolylineClickListener polylineClickListener;
    private OnMarkerDragListener markerDragListener;

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            view.invalidate();
        }
    };

    private final Marker.Removable remover = new Marker.Removable() {
        @Override
        public void remove(Object shape) {
            markers.remove(shape);
            polylines.remove(shape);
            view.invalidate();
        }
    };

    GoogleMap(Context context) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
        this.view = new Surface(context);
    }

    View getView() {
        return view;
    }

    public Marker addMarker(MarkerOptions options) {
        // A MarkerOptions without a position is accepted here, unlike Google Maps, which throws
        // IllegalArgumentException.
        Marker marker = new Marker(options, remover, redraw);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, remover, redraw);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        // The zoom is not clamped to a minimum or maximum here, unlike Google Maps, which limits
        // it to the range the map allows.
        camera = update.applyTo(camera);
        view.invalidate();
    }

    /**
     * Moves at once; there is no animation.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        // Only the flag is stored; no location dot or my-location button is drawn, unlike Google
        // Maps, which shows its my-location layer.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    // Web Mercator: the whole world is 256dp wide at zoom 0 and doubles with each zoom level.
    private float worldSize() {
        return 256 * density * (float) Math.pow(2, camera.zoom);
    }

    private PointF world(LatLng p) {
        double siny = Math.sin(Math.toRadians(p.latitude));
        siny = Math.max(-0.9999, Math.min(0.9999, siny));
        float size = worldSize();
        return new PointF((float) ((p.longitude + 180) / 360 * size),
                (float) ((0.5 - Math.log((1 + siny) / (1 - siny)) / (4 * Math.PI)) * size));
    }

    PointF toScreen(LatLng p) {
        PointF w = world(p), c = world(camera.target);
        return new PointF(w.x - c.x + view.getWidth() / 2f, w.y - c.y + view.getHeight() / 2f);
    }

    LatLng fromScreen(float x, float y) {
        PointF c = world(camera.target);
        float size = worldSize();
        double wx = c.x + x - view.getWidth() / 2f;
        double wy = c.y + y - view.getHeight() / 2f;
        double lng = wx / size * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new LatLng(lat, lng);
    }

    private Marker markerAt(float x, float y) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            PointF p = toScreen(markers.get(i).getPosition());
            if (Math.hypot(p.x - x, p.y - y) <= 16 * density)
                return markers.get(i);
        }
        return null;
    }

    private Polyline polylineAt(float x, float y) {
        for (int i = polylines.size() - 1; i >= 0; i--) {
            Polyline line = polylines.get(i);
            List<LatLng> pts = line.getPoints();
            for (int j = 1; line.isClickable() && j < pts.size(); j++) {
                if (distanceToSegment(x, y, toScreen(pts.get(j - 1)), toScreen(pts.get(j))) <= line.getWidth() / 2 + 8 * density)
                    return line;
            }
        }
        return null;
    }

    private static double distanceToSegment(float x, float y, PointF a, PointF b) {
        float dx = b.x - a.x, dy = b.y - a.y;
        float len = dx * dx + dy * dy;
        float t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / len));
        return Math.hypot(x - (a.x + t * dx), y - (a.y + t * dy));
    }

    private void tap(float x, float y) {
        Marker marker = markerAt(x, y);
        if (marker != null) {
            // Without a listener that consumes the click, the camera only recentres on the marker;
            // Google Maps also opens the marker's info window.
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker))
                moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            return;
        }
        Polyline polyline = polylineAt(x, y);
        if (polyline != null) {
            if (polylineClickListener != null)
                polylineClickListener.onPolylineClick(polyline);
            return;
        }
        if (mapClickListener != null)
            mapClickListener.onMapClick(fromScreen(x, y));
    }

    private class Surface extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final int touchSlop;
        private float downX, downY, lastX, lastY;
        private boolean moved;
        private Marker pressed;
        private Marker dragging;

        Surface(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            switch (mapType) {
                case MAP_TYPE_SATELLITE:
                case MAP_TYPE_HYBRID:
                    canvas.drawColor(Color.rgb(46, 64, 52));
                    break;
                case MAP_TYPE_TERRAIN:
                    canvas.drawColor(Color.rgb(214, 230, 200));
                    break;
                case MAP_TYPE_NONE:
                    canvas.drawColor(Color.WHITE);
                    break;
                default:
                    canvas.drawColor(Color.rgb(236, 232, 222));
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            for (Polyline line : polylines) {
                path.reset();
                List<LatLng> pts = line.getPoints();
                for (int i = 0; i < pts.size(); i++) {
                    PointF p = toScreen(pts.get(i));
                    if (i == 0)
                        path.moveTo(p.x, p.y);
                    else
                        path.lineTo(p.x, p.y);
                }
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                canvas.drawPath(path, paint);
            }
            paint.setTextSize(14 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            for (Marker marker : markers) {
                PointF p = toScreen(marker.getPosition());
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(219, 68, 55));
                canvas.drawCircle(p.x, p.y, 8 * density, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2 * density);
                paint.setColor(Color.WHITE);
                canvas.drawCircle(p.x, p.y, 8 * density, paint);
                // The title is drawn above every titled marker at all times, unlike Google Maps,
                // which shows it only in the info window.
                if (marker.getTitle() != null) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(mapType == MAP_TYPE_SATELLITE || mapType == MAP_TYPE_HYBRID ? Color.WHITE : Color.BLACK);
                    canvas.drawText(marker.getTitle(), p.x, p.y - 14 * density, paint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            float x = e.getX(), y = e.getY();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = x;
                    downY = lastY = y;
                    moved = false;
                    dragging = null;
                    pressed = markerAt(x, y);
                    return true;
                // Only one-finger panning is handled; pinch zoom, tilt, rotation and double-tap
                // zoom are not, whatever UiSettings says, unlike Google Maps.
                case MotionEvent.ACTION_MOVE:
                    // A drag starts once the finger moves past touch slop, unlike Google Maps,
                    // where a marker drag begins with a long press.
                    if (!moved && Math.hypot(x - downX, y - downY) > touchSlop) {
                        moved = true;
                        if (pressed != null && pressed.isDraggable()) {
                            dragging = pressed;
                            if (markerDragListener != null)
                                markerDragListener.onMarkerDragStart(dragging);
                        }
                    }
                    if (moved && dragging != null) {
                        dragging.setPosition(fromScreen(x, y));
                        if (markerDragListener != null)
                            markerDragListener.onMarkerDrag(dragging);
                    } else if (moved && uiSettings.isScrollGesturesEnabled()) {
                        camera = new CameraPosition(fromScreen(getWidth() / 2f - (x - lastX), getHeight() / 2f - (y - lastY)), camera.zoom);
                        invalidate();
                    }
                    lastX = x;
                    lastY = y;
                    return true;
                case MotionEvent.ACTION_UP:
                    if (dragging != null) {
                        if (markerDragListener != null)
                            markerDragListener.onMarkerDragEnd(dragging);
                    } else if (!moved) {
                        tap(x, y);
                    }
                    dragging = null;
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    if (dragging != null && markerDragListener != null)
                        markerDragListener.onMarkerDragEnd(dragging);
                    dragging = null;
                    return true;
            }
            return false;
        }
    }
}
