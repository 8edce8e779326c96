package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.nio.charset.StandardCharsets;

/**
 * Draws a text, such as a payment link, as a QR code that a phone camera can scan. The code is
 * built here: byte mode, error correction level L, versions 1 to 5, which hold up to 106 bytes of
 * text; a longer text cannot be shown. The modules are scaled to the view's width with the
 * four-module quiet zone around them.
 */
public class QrCodeView extends View {

    /**
     * Modules of light margin that scanners need around the code.
     */
    private static final int QUIET_ZONE = 4;

    /**
     * Data and error correction codewords of versions 1 to 5 at level L, each a single block.
     */
    private static final int[] DATA_CODEWORDS = {19, 34, 55, 80, 108};
    private static final int[] EC_CODEWORDS = {7, 10, 15, 20, 26};

    /**
     * Level L in the format information.
     */
    private static final int EC_LEVEL_L_BITS = 1;

    private final Paint mPaint = new Paint();
    private boolean[][] mModules;

    public QrCodeView(Context context) {
        this(context, null);
    }

    public QrCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Throws IllegalArgumentException when the text is longer than a version 5 code holds.
     */
    public void setText(String text) {
        mModules = encode(text.getBytes(StandardCharsets.UTF_8));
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
        int modulesWithMargin = mModules.length + 2 * QUIET_ZONE;
        float moduleSize = (float) Math.min(getWidth(), getHeight()) / modulesWithMargin;
        for (int y = 0; y < mModules.length; y++) {
            for (int x = 0; x < mModules.length; x++) {
                if (mModules[y][x]) {
                    float left = (x + QUIET_ZONE) * moduleSize;
                    float top = (y + QUIET_ZONE) * moduleSize;
                    canvas.drawRect(left, top, left + moduleSize, top + moduleSize, mPaint);
                }
            }
        }
    }

    /**
     * The modules of the smallest code holding the data, as [row][column], true for dark.
     */
    static boolean[][] encode(byte[] data) {
        int version = 0;
        while (version < DATA_CODEWORDS.length && (DATA_CODEWORDS[version] * 8 - 12) / 8 < data.length) {
            version++;
        }
        if (version == DATA_CODEWORDS.length) {
            throw new IllegalArgumentException("Text too long for a QR code: " + data.length + " bytes");
        }
        byte[] dataCodewords = createDataCodewords(data, DATA_CODEWORDS[version]);
        byte[] ecCodewords = reedSolomonRemainder(dataCodewords, reedSolomonGenerator(EC_CODEWORDS[version]));
        byte[] codewords = new byte[dataCodewords.length + ecCodewords.length];
        System.arraycopy(dataCodewords, 0, codewords, 0, dataCodewords.length);
        System.arraycopy(ecCodewords, 0, codewords, dataCodewords.length, ecCodewords.length);

        Matrix matrix = new Matrix(17 + 4 * (version + 1));
        matrix.drawFunctionPatterns(version + 1);
        matrix.drawCodewords(codewords);
        matrix.applyMask0();
        matrix.drawFormatBits(0);
        return matrix.mModules;
    }

    /**
     * Byte mode indicator, 8-bit length, the bytes, a terminator of up to four zero bits, zero
     * bits to the byte boundary, then the alternating pad bytes up to the capacity.
     */
    private static byte[] createDataCodewords(byte[] data, int capacity) {
        byte[] codewords = new byte[capacity];
        int bitLength = 0;
        bitLength = appendBits(codewords, bitLength, 0x4, 4);
        bitLength = appendBits(codewords, bitLength, data.length, 8);
        for (byte b : data) {
            bitLength = appendBits(codewords, bitLength, b & 0xFF, 8);
        }
        bitLength += Math.min(4, capacity * 8 - bitLength);
        bitLength = (bitLength + 7) / 8 * 8;
        for (int i = bitLength / 8, pad = 0xEC; i < capacity; i++, pad ^= 0xEC ^ 0x11) {
            codewords[i] = (byte) pad;
        }
        return codewords;
    }

    private static int appendBits(byte[] codewords, int bitLength, int value, int count) {
        for (int i = count - 1; i >= 0; i--, bitLength++) {
            if (((value >>> i) & 1) != 0) {
                codewords[bitLength >>> 3] |= (byte) (0x80 >>> (bitLength & 7));
            }
        }
        return bitLength;
    }

    /**
     * Coefficients of the product of (x - 2^i) for i below degree, highest power first, the
     * leading 1 left out.
     */
    private static byte[] reedSolomonGenerator(int degree) {
        byte[] generator = new byte[degree];
        generator[degree - 1] = 1;
        int root = 1;
        for (int i = 0; i < degree; i++) {
            for (int j = 0; j < degree; j++) {
                generator[j] = (byte) gfMultiply(generator[j] & 0xFF, root);
                if (j + 1 < degree) {
                    generator[j] ^= generator[j + 1];
                }
            }
            root = gfMultiply(root, 2);
        }
        return generator;
    }

    private static byte[] reedSolomonRemainder(byte[] data, byte[] generator) {
        byte[] remainder = new byte[generator.length];
        for (byte b : data) {
            int factor = (b ^ remainder[0]) & 0xFF;
            System.arraycopy(remainder, 1, remainder, 0, remainder.length - 1);
            remainder[remainder.length - 1] = 0;
            for (int i = 0; i < remainder.length; i++) {
                remainder[i] ^= (byte) gfMultiply(generator[i] & 0xFF, factor);
            }
        }
        return remainder;
    }

    /**
     * Product in GF(256) modulo x^8 + x^4 + x^3 + x^2 + 1.
     */
    private static int gfMultiply(int x, int y) {
        int product = 0;
        for (int i = 7; i >= 0; i--) {
            product = (product << 1) ^ ((product >>> 7) * 0x11D);
            product ^= ((y >>> i) & 1) * x;
        }
        return product;
    }

    private static final class Matrix {
        private final int mSize;
        private final boolean[][] mModules;
        private final boolean[][] mIsFunction;

        Matrix(int size) {
            mSize = size;
            mModules = new boolean[size][size];
            mIsFunction = new boolean[size][size];
        }

        private void setFunction(int x, int y, boolean dark) {
            mModules[y][x] = dark;
            mIsFunction[y][x] = true;
        }

        void drawFunctionPatterns(int version) {
            for (int i = 0; i < mSize; i++) {
                setFunction(6, i, i % 2 == 0);
                setFunction(i, 6, i % 2 == 0);
            }
            drawFinder(3, 3);
            drawFinder(mSize - 4, 3);
            drawFinder(3, mSize - 4);
            // Versions 2 to 6 have one alignment pattern, near the bottom right corner.
            if (version > 1) {
                drawAlignment(mSize - 7, mSize - 7);
            }
            // Reserves the format areas; the real bits are drawn after masking.
            drawFormatBits(0);
        }

        /**
         * The 7x7 finder with the light separator around it, centred on (x, y).
         */
        private void drawFinder(int x, int y) {
            for (int dy = -4; dy <= 4; dy++) {
                for (int dx = -4; dx <= 4; dx++) {
                    int distance = Math.max(Math.abs(dx), Math.abs(dy));
                    int xx = x + dx;
                    int yy = y + dy;
                    if (xx >= 0 && xx < mSize && yy >= 0 && yy < mSize) {
                        setFunction(xx, yy, distance != 2 && distance != 4);
                    }
                }
            }
        }

        private void drawAlignment(int x, int y) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dx = -2; dx <= 2; dx++) {
                    setFunction(x + dx, y + dy, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
                }
            }
        }

        /**
         * Level and mask with their BCH check bits, masked with 0x5412, in both copies, plus the
         * module that is always dark.
         */
        void drawFormatBits(int mask) {
            int data = EC_LEVEL_L_BITS << 3 | mask;
            int remainder = data;
            for (int i = 0; i < 10; i++) {
                remainder = (remainder << 1) ^ ((remainder >>> 9) * 0x537);
            }
            int bits = (data << 10 | remainder) ^ 0x5412;

            for (int i = 0; i <= 5; i++) {
                setFunction(8, i, bit(bits, i));
            }
            setFunction(8, 7, bit(bits, 6));
            setFunction(8, 8, bit(bits, 7));
            setFunction(7, 8, bit(bits, 8));
            for (int i = 9; i < 15; i++) {
                setFunction(14 - i, 8, bit(bits, i));
            }
            for (int i = 0; i < 8; i++) {
                setFunction(mSize - 1 - i, 8, bit(bits, i));
            }
            for (int i = 8; i < 15; i++) {
                setFunction(8, mSize - 15 + i, bit(bits, i));
            }
            setFunction(8, mSize - 8, true);
        }

        /**
         * Fills the free modules in two-column strips from the right, zigzagging up and down,
         * skipping the vertical timing column.
         */
        void drawCodewords(byte[] codewords) {
            int bitIndex = 0;
            for (int right = mSize - 1; right >= 1; right -= 2) {
                if (right == 6) {
                    right = 5;
                }
                boolean upward = ((right + 1) & 2) == 0;
                for (int vert = 0; vert < mSize; vert++) {
                    int y = upward ? mSize - 1 - vert : vert;
                    for (int j = 0; j < 2; j++) {
                        int x = right - j;
                        if (!mIsFunction[y][x] && bitIndex < codewords.length * 8) {
                            mModules[y][x] = bit(codewords[bitIndex >>> 3], 7 - (bitIndex & 7));
                            bitIndex++;
                        }
                    }
                }
            }
        }

        /**
         * Mask pattern 0: modules whose row plus column is even are inverted.
         */
        void applyMask0() {
            for (int y = 0; y < mSize; y++) {
                for (int x = 0; x < mSize; x++) {
                    if (!mIsFunction[y][x] && (x + y) % 2 == 0) {
                        mModules[y][x] = !mModules[y][x];
                    }
                }
            }
        }

        private static boolean bit(int value, int index) {
            return ((value >>> index) & 1) != 0;
        }
    }
}
