/*
 * Runs the same native license check as the fragment, but as a View, using the assets of the
 * Context it was built with. Every constructor stores that Context, and onFinishInflate passes its
 * AssetManager to ARNativeWrapper.CheckLicense.
 */
package com.bradavan.checklicense;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.AttributeSet;
import android.view.View;

import com.bradavan.ar.recognition.ARNativeWrapper;

@SuppressWarnings("unused")
public class CheckLicenseView extends View {

    Context _context;

    public CheckLicenseView(Context context) {
        super(context);
        _context = context;
    }
    public CheckLicenseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
    }
    public CheckLicenseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _context = context;
    }
    /**
     * The four-argument View constructor exists only from API 21.
     */
    @android.annotation.TargetApi(21)
    public CheckLicenseView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        _context = context;
    }

    /**
     * Android calls onFinishInflate only for views inflated from layout XML, so a view created
     * with new in code never runs the check.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if(_context!=null)
            checkAppLicense(_context.getAssets());
    }

    private void checkAppLicense(AssetManager assets) {
        ARNativeWrapper.CheckLicense(assets);
    }
}
