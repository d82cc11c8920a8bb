package com.bradavan.ar.geo.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * An icon that paints its bitmap into a width x height rectangle of a canvas. The bitmap may be
 * null (e.g. a view without a drawing cache); then nothing is painted.
 */
public class PaintableIcon {

    private Bitmap _bitmap;
    private int _width;
    private int _height;
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF _destination = new RectF();

    public PaintableIcon(Bitmap bitmap, int width, int height) {
        _bitmap = bitmap;
        _width = width;
        _height = height;
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }

    /**
     * Paints the bitmap with its top left corner at (left, top), scaled to the icon's size.
     */
    public void paint(Canvas canvas, float left, float top) {
        if (canvas == null || _bitmap == null || _bitmap.isRecycled())
            return;
        _destination.set(left, top, left + _width, top + _height);
        canvas.drawBitmap(_bitmap, null, _destination, _paint);
    }

    /**
     * Frees the bitmap; the icon paints nothing afterwards. Only a mutable bitmap (a scaled copy
     * made for this icon) is recycled: an immutable one can be the drawable's own bitmap, which
     * the resources cache shares. A second call does nothing.
     */
    public void deallocateBitmap() {
        if (_bitmap != null) {
            if (_bitmap.isMutable() && !_bitmap.isRecycled())
                _bitmap.recycle();
            _bitmap = null;
        }
    }
}
