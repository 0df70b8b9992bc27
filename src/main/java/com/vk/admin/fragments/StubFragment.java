/*
 * Shows a fixed placeholder layout with no data or loading of its own; it ignores loading changes
 * and always agrees to be closed.
 */
package com.vk.admin.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.admin.R;
import com.vk.admin.fragments.base.BaseFragment;

public class StubFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.stub_fragment, container, false);

        return v;
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public boolean onCloseRequested() {
        return true;
    }
}
