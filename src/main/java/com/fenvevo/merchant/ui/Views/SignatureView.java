package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenvevo.android.logging.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Pad the customer signs on. Every finger stroke is kept as its list of points, drawn as a path,
 * and reported to the ChangeListener when the finger lifts. toJson gives the strokes with the
 * pad's size, or null while nothing is signed. A disabled pad takes no new strokes.
 */
public class SignatureView extends View {

    public interface ChangeListener {
        void onSignatureChanged();
    }

    private static final float STROKE_WIDTH_DP = 3f;

    private final List<List<float[]>> mStrokes = new ArrayList<>();
    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<float[]> mCurrentStroke;
    private ChangeListener mChangeListener;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(STROKE_WIDTH_DP * getResources().getDisplayMetrics().density);
    }

    /**
     * Null stops the reports.
     */
    public void setOnChangeListener(ChangeListener listener) {
        mChangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mCurrentStroke = new ArrayList<>();
                mStrokes.add(mCurrentStroke);
                mCurrentStroke.add(new float[]{x, y});
                mPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Intermediate points of a fast move come batched in the history.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addPoint(x, y);
                break;
            case MotionEvent.ACTION_UP:
                addPoint(x, y);
                mCurrentStroke = null;
                if (mChangeListener != null) {
                    mChangeListener.onSignatureChanged();
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private void addPoint(float x, float y) {
        if (mCurrentStroke == null) {
            return;
        }
        mCurrentStroke.add(new float[]{x, y});
        mPath.lineTo(x, y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * {"width": w, "height": h, "strokes": [[[x, y], ...], ...]} in pixels of this pad; null
     * while no stroke was drawn.
     */
    public JSONObject toJson() {
        if (mStrokes.isEmpty()) {
            return null;
        }
        try {
            JSONArray strokes = new JSONArray();
            for (List<float[]> stroke : mStrokes) {
                JSONArray points = new JSONArray();
                for (float[] point : stroke) {
                    points.put(new JSONArray().put(Math.round(point[0])).put(Math.round(point[1])));
                }
                strokes.put(points);
            }
            JSONObject signature = new JSONObject();
            signature.put("width", getWidth());
            signature.put("height", getHeight());
            signature.put("strokes", strokes);
            return signature;
        } catch (JSONException e) {
            Log.e("Could not write the signature", e);
            return null;
        }
    }
}
