/*
 * Inflates check_license_layout and, once its view exists, passes the activity's AssetManager to
 * the native license check in ARNativeWrapper.
 */
package com.bradavan.checklicense;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bradavan.ar.R;
import com.bradavan.ar.recognition.ARNativeWrapper;

@SuppressWarnings("unused")
public class CheckLicenseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.check_license_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs each time the fragment's view is created, so the check repeats
        // whenever the view is rebuilt.
        checkAppLicense(getActivity().getAssets());
    }

    private void checkAppLicense(AssetManager assets) {
        ARNativeWrapper.CheckLicense(assets);
    }
}
