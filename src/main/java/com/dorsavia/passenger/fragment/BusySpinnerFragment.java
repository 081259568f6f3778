/*
 * Fragment whose layout covers the screen at once, while the progress view inside it becomes
 * visible only after the delay passed to newInstance. setupView posts this fragment as a Runnable,
 * and onDestroyView removes it so a pending post does nothing once the view is gone.
 */
package com.dorsavia.passenger.fragment;

import android.os.Bundle;
import android.view.View;

import nl.bizdrive.android.passenger.R;

import brimedor.BaseFragment;

/**
 * Covers the screen to block input while a request runs; the spinner shows after the given delay.
 */
public class BusySpinnerFragment extends BaseFragment implements Runnable {

    public static BusySpinnerFragment newInstance(int delayMs) {
        BusySpinnerFragment fragment = new BusySpinnerFragment();
        Bundle args = new Bundle();
        args.putInt("delay", delayMs);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_busy_spinner;
    }

    @Override
    protected void setupView(View view, Bundle savedInstanceState) {
        // A missing "delay" argument means 0, so the spinner shows on the next turn of the
        // handler.
        getHandler().postDelayed(this, getArguments().getInt("delay", 0));
    }

    @Override
    public void run() {
        // Skips the change if the run lands after the view is gone.
        if (view != null) {
            findViewById(R.id.progress_busy_spinner).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        getHandler().removeCallbacks(this);
        super.onDestroyView();
    }
}
