// Stands in for Google Maps' GoogleMap: a plain drawn map (no tiles) that keeps markers, circles and the camera.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapCanvas view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private boolean myLocationEnabled;
    private OnMapClickListener onMapClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private Marker infoMarker;
    private View infoView;

    GoogleMap(Context context) {
        view = new MapCanvas(context);
    }

    View attachView() {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        return view;
    }

    // Like the real map, the callback comes later on the main thread.
    void deliverTo(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(GoogleMap.this);
            }
        });
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // There is no location source behind the stand-in, so no location dot is drawn; the flag is kept.
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, view);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        infoMarker = null;
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * The camera jumps at once and reports one camera change, while the real map animates the move
     * over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update.target, Float.isNaN(update.zoom) ? camera.zoom : update.zoom);
    }

    private void moveCamera(LatLng target, float zoom) {
        camera = new CameraPosition(target, Math.max(2f, Math.min(21f, zoom)));
        view.invalidate();
        if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(camera);
    }

    /**
     * The callback runs at once inside this call, while the real map delivers the snapshot later.
     */
    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        callback.onSnapshotReady(bitmap);
    }

    // Flat projection: at zoom z the whole world is 256 * 2^z dp wide.
    private double degreesPerPixel() {
        return 360.0 / (256 * view.dp * Math.pow(2, camera.zoom));
    }

    private PointF toPoint(LatLng p) {
        double dpp = degreesPerPixel();
        return new PointF((float) ((p.longitude - camera.target.longitude) / dpp + view.getWidth() / 2.0),
                (float) ((camera.target.latitude - p.latitude) / dpp + view.getHeight() / 2.0));
    }

    private LatLng toLatLng(float x, float y) {
        double dpp = degreesPerPixel();
        return new LatLng(camera.target.latitude - (y - view.getHeight() / 2.0) * dpp,
                camera.target.longitude + (x - view.getWidth() / 2.0) * dpp);
    }

    private class MapCanvas extends View {
        final float dp;
        private final int touchSlop;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF infoRect = new RectF();
        private float downX, downY, lastX, lastY;
        private boolean dragged;

        MapCanvas(Context context) {
            super(context);
            dp = getResources().getDisplayMetrics().density;
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        private RectF zoomButton(boolean in) {
            float right = getWidth() - 8 * dp, bottom = getHeight() - (in ? 56 : 8) * dp;
            return new RectF(right - 40 * dp, bottom - 40 * dp, right, bottom);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(0xFFE5E3DF);
            for (Circle c : circles) {
                PointF p = toPoint(c.getCenter());
                // A fixed 111320 m per degree is used at every latitude, so a circle keeps the
                // same on-screen size anywhere. On the real map the same radius draws larger
                // toward the poles.
                float r = (float) (c.getRadius() / 111320.0 / degreesPerPixel());
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(c.getFillColor());
                canvas.drawCircle(p.x, p.y, r, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(c.getStrokeWidth());
                paint.setColor(c.getStrokeColor());
                canvas.drawCircle(p.x, p.y, r, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            for (Marker m : markers) {
                PointF p = toPoint(m.getPosition());
                paint.setColor(Color.HSVToColor(new float[]{m.getIcon().getHue(), 1f, 0.9f}));
                canvas.drawCircle(p.x, p.y - 16 * dp, 8 * dp, paint);
                canvas.drawRect(p.x - dp, p.y - 16 * dp, p.x + dp, p.y, paint);
            }
            if (uiSettings.zoomControlsEnabled) {
                paint.setTextSize(24 * dp);
                paint.setTextAlign(Paint.Align.CENTER);
                for (int i = 0; i < 2; i++) {
                    RectF r = zoomButton(i == 0);
                    paint.setColor(Color.WHITE);
                    canvas.drawRect(r, paint);
                    paint.setColor(Color.DKGRAY);
                    canvas.drawText(i == 0 ? "+" : "-", r.centerX(), r.centerY() + 8 * dp, paint);
                }
            }
            if (infoMarker != null) {
                PointF p = toPoint(infoMarker.getPosition());
                infoView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
                infoView.layout(0, 0, infoView.getMeasuredWidth(), infoView.getMeasuredHeight());
                infoRect.set(p.x - infoView.getWidth() / 2f, p.y - 24 * dp - infoView.getHeight(),
                        p.x + infoView.getWidth() / 2f, p.y - 24 * dp);
                canvas.save();
                canvas.translate(infoRect.left, infoRect.top);
                infoView.draw(canvas);
                canvas.restore();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = e.getX();
                    downY = lastY = e.getY();
                    dragged = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    dragged |= Math.hypot(e.getX() - downX, e.getY() - downY) > touchSlop;
                    if (dragged) {
                        moveCamera(toLatLng(getWidth() / 2f + lastX - e.getX(), getHeight() / 2f + lastY - e.getY()), camera.zoom);
                    }
                    lastX = e.getX();
                    lastY = e.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    if (!dragged) tap(e.getX(), e.getY());
                    break;
            }
            return true;
        }

        // A tap hits, in order: the zoom buttons, the open info window, a marker, else the map.
        private void tap(float x, float y) {
            if (uiSettings.zoomControlsEnabled) {
                if (zoomButton(true).contains(x, y)) {
                    moveCamera(camera.target, camera.zoom + 1);
                    return;
                }
                if (zoomButton(false).contains(x, y)) {
                    moveCamera(camera.target, camera.zoom - 1);
                    return;
                }
            }
            if (infoMarker != null && infoRect.contains(x, y)) {
                if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(infoMarker);
                return;
            }
            // By default the real map also moves the camera to a tapped marker, while here only
            // its info window opens.
            for (int i = markers.size() - 1; i >= 0; i--) {
                PointF p = toPoint(markers.get(i).getPosition());
                if (Math.hypot(x - p.x, y - (p.y - 16 * dp)) < 16 * dp) {
                    showInfoWindow(markers.get(i));
                    return;
                }
            }
            infoMarker = null;
            invalidate();
            if (onMapClickListener != null) onMapClickListener.onMapClick(toLatLng(x, y));
        }

        private void showInfoWindow(Marker m) {
            infoView = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(m) : null;
            if (infoView == null) {
                View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(m) : null;
                if (contents == null && m.getSnippet() != null) {
                    TextView text = new TextView(getContext());
                    text.setTextColor(Color.BLACK);
                    text.setText(m.getSnippet());
                    contents = text;
                }
                if (contents != null) {
                    FrameLayout frame = new FrameLayout(getContext());
                    frame.setBackgroundColor(Color.WHITE);
                    int pad = (int) (8 * dp);
                    frame.setPadding(pad, pad, pad, pad);
                    frame.addView(contents);
                    infoView = frame;
                }
            }
            infoMarker = infoView != null ? m : null;
            invalidate();
        }
    }
}
