/*
 * Keeps a list of strokes, each holding its width, its eraser flag, its raw points and a Path
 * built from them as points arrive. Touch events create and extend the current stroke. setLocus
 * rebuilds the list from JSON through the same add and finish steps. onDraw paints the strokes in
 * list order, so later strokes draw over or erase earlier ones.
 */
package com.mitevan.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The annotation layer: strokes drawn by touch, smoothed with quadratic Bézier curves through the
 * midpoints of the touch points. getLocus/setLocus carry the strokes as JSON:
 * {"lines":[{"size":5,"eraser":false,"points":[x0,y0,x1,y1,…]},…]} in this view's pixels.
 */
public class BezierSketchView extends View {

    private final List<Stroke> strokes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PorterDuffXfermode clear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private float drawSize = 5.0f;
    private BiaozhuImageView.Mode mode = BiaozhuImageView.Mode.DRAW;
    /**
     * The stroke being drawn. It is null between a lift and the next press, and after clearLine or
     * setLocus.
     */
    private Stroke current;

    public BezierSketchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** DRAW paints the strokes that follow; ERASER makes them wipe out what lies under them. */
    public void setMode(BiaozhuImageView.Mode mode) {
        this.mode = mode;
    }

    /** The width in pixels of the strokes that follow. */
    public void setmDrawSize(float size) {
        drawSize = size;
    }

    public void clearLine() {
        strokes.clear();
        current = null;
        invalidate();
    }

    public void setLocus(JSONObject locus) throws JSONException {
        strokes.clear();
        current = null;
        // A missing lines array, points array or size throws JSONException after the list was
        // cleared, leaving only the strokes read so far.
        JSONArray lines = locus.getJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            // eraser is optional and is false when absent.
            Stroke stroke = new Stroke((float) line.getDouble("size"), line.optBoolean("eraser"));
            JSONArray points = line.getJSONArray("points");
            // Points come in x,y pairs, and an odd trailing value is ignored; five numbers give
            // two points.
            for (int p = 0; p + 1 < points.length(); p += 2) {
                stroke.add((float) points.getDouble(p), (float) points.getDouble(p + 1));
            }
            stroke.finish();
            strokes.add(stroke);
        }
        invalidate();
    }

    public JSONObject getLocus() {
        JSONObject locus = new JSONObject();
        try {
            JSONArray lines = new JSONArray();
            for (Stroke stroke : strokes) {
                // size is written as a double and points as the flat float list, the same shape
                // setLocus reads.
                lines.put(new JSONObject().put("size", (double) stroke.size)
                        .put("eraser", stroke.eraser).put("points", new JSONArray(stroke.points)));
            }
            locus.put("lines", lines);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return locus;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each press starts a stroke with the current width and mode and adds it to the
                // list at once, so it is drawn while the finger moves.
                current = new Stroke(drawSize, mode == BiaozhuImageView.Mode.ERASER);
                current.add(event.getX(), event.getY());
                strokes.add(current);
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    // Samples batched into this move event are added first, in order, so fast
                    // strokes keep their detail.
                    for (int h = 0; h < event.getHistorySize(); h++) {
                        current.add(event.getHistoricalX(h), event.getHistoricalY(h));
                    }
                    current.add(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (current != null) {
                    current.add(event.getX(), event.getY());
                    current.finish();
                    current = null;
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Eraser strokes clear pixels, so they are drawn on a layer of this view's own.
        int layer = canvas.saveLayer(null, null);
        for (Stroke stroke : strokes) {
            paint.setStrokeWidth(stroke.size);
            // A CLEAR xfermode makes the stroke's pixels transparent in the layer; null restores
            // normal drawing for the next stroke.
            paint.setXfermode(stroke.eraser ? clear : null);
            canvas.drawPath(stroke.path, paint);
        }
        canvas.restoreToCount(layer);
    }

    private static class Stroke {
        final float size;
        final boolean eraser;
        final Path path = new Path();
        /**
         * Flat list x0, y0, x1, y1; kept for getLocus and to supply the last point in add.
         */
        final List<Float> points = new ArrayList<>();

        Stroke(float size, boolean eraser) {
            this.size = size;
            this.eraser = eraser;
        }

        /** Curves to the midpoint between the last point and this one, with the last as control. */
        void add(float x, float y) {
            int n = points.size();
            if (n == 0) {
                path.moveTo(x, y);
            } else {
                float lastX = points.get(n - 2);
                float lastY = points.get(n - 1);
                // Trace: points (0,0), then (10,0), then (10,10) give moveTo(0,0), quadTo(0,0,
                // 5,0), then quadTo(10,0, 10,5); finish adds lineTo(10,10).
                path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
            }
            points.add(x);
            points.add(y);
        }

        /** Draws the last half segment up to the final point. */
        void finish() {
            int n = points.size();
            if (n > 0) {
                // A stroke of one repeated point becomes a zero-length line, which the round cap
                // draws as a dot.
                path.lineTo(points.get(n - 2), points.get(n - 1));
            }
        }
    }
}
