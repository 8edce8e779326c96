package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Draws a text, such as a payment link, as a QR code that a phone camera can scan, encoded by
 * zxing with its four-module quiet zone and scaled to the view's width.
 */
public class QrCodeView extends View {

    private final Paint mPaint = new Paint();
    private BitMatrix mModules;

    public QrCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Throws IllegalArgumentException when the text does not fit in a QR code.
     */
    public void setText(String text) {
        try {
            // Size 0 gives one pixel per module; onDraw scales them.
            mModules = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        } catch (WriterException e) {
            throw new IllegalArgumentException("Text cannot be shown as a QR code", e);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Square, as wide as it may be.
        int side = Math.min(getMeasuredWidth(), getMeasuredHeight() > 0 ? getMeasuredHeight() : getMeasuredWidth());
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        if (mModules == null) {
            return;
        }
        float moduleSize = (float) Math.min(getWidth(), getHeight()) / mModules.getWidth();
        for (int y = 0; y < mModules.getHeight(); y++) {
            for (int x = 0; x < mModules.getWidth(); x++) {
                if (mModules.get(x, y)) {
                    canvas.drawRect(x * moduleSize, y * moduleSize, (x + 1) * moduleSize, (y + 1) * moduleSize, mPaint);
                }
            }
        }
    }
}
