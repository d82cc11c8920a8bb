package com.bradavan.ar.geo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The overlay with the two arrows that AugmentedView shows when the selected marker is off
 * screen: _arrowLeft at the middle of the left edge, _arrowRight at the middle of the right
 * edge. Both start transparent; AugmentedView animates them and raises one to full alpha.
 */
public class ArrowView extends FrameLayout {

    private static final int ARROW_SIZE_DP = 48;
    private static final int ARROW_COLOR = Color.rgb(255, 200, 0);

    ImageView _arrowLeft;
    ImageView _arrowRight;

    public ArrowView(Context context) {
        super(context);
        int size = (int) MarkerViewAdapter.convertDpToPixel(ARROW_SIZE_DP, context);

        _arrowLeft = new ImageView(context);
        _arrowLeft.setImageDrawable(createArrow(true));
        _arrowLeft.setAlpha(0.0f);
        addView(_arrowLeft, new LayoutParams(size, size, Gravity.LEFT | Gravity.CENTER_VERTICAL));

        _arrowRight = new ImageView(context);
        _arrowRight.setImageDrawable(createArrow(false));
        _arrowRight.setAlpha(0.0f);
        addView(_arrowRight, new LayoutParams(size, size, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    }

    /**
     * A solid triangle pointing left or right.
     */
    private static ShapeDrawable createArrow(boolean left) {
        Path path = new Path();
        if (left) {
            path.moveTo(0, 50);
            path.lineTo(100, 0);
            path.lineTo(100, 100);
        } else {
            path.moveTo(100, 50);
            path.lineTo(0, 0);
            path.lineTo(0, 100);
        }
        path.close();
        ShapeDrawable arrow = new ShapeDrawable(new PathShape(path, 100, 100));
        arrow.getPaint().setColor(ARROW_COLOR);
        return arrow;
    }
}
