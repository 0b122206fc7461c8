/*
 * Offers a choice between the watch-hand screen and the pedometer screen once a device is
 * connected. Each button first puts the device into the matching mode through
 * ScanActivity.deviceControl, then swaps in that screen.
 */
package com.melrano.watch;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class SelectFragment extends Fragment
{
    private static final String CLASS_TAG = "SelectFragment";

    private ScanActivity scanActivity;

    private Button watchButton;
    private Button pedometerButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.select_fragment_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    private void initView()
    {
        scanActivity = (ScanActivity)getActivity();
        watchButton = (Button)scanActivity.findViewById(R.id.watchButton);
        pedometerButton = (Button)scanActivity.findViewById(R.id.pedometer_button);

        watchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Align mode is entered before the watch screen appears, whose buttons send hand
                // moves and setNoon.
                scanActivity.deviceControl.enterAlignMode();
                scanActivity.showWatchFragment();
            }
        });

        pedometerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Pedometer mode is entered here; the values it produces reach the pedometer
                // screen through ScanActivity.onNotify.
                scanActivity.deviceControl.enterPedometerMode();
                scanActivity.showPedometerFragment();
            }
        });
    }
}
