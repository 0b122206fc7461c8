package com.melrano.watch;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrano.common.DebugLog;

/**
 * Shown once the watch is in pedometer mode; shows the latest count, the first byte of each fff1
 * notification.
 */
public class PedometerFragment extends Fragment
{
    private static final String CLASS_TAG = "PedometerFragment";

    private TextView stepTextView;
    private int value;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.pedometer_fragment_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        stepTextView = (TextView)getActivity().findViewById(R.id.stepText);
        showValue();
    }

    /**
     * The value is kept, so one that arrives before the view exists is shown once it does.
     */
    public void updateValue(int value)
    {
        DebugLog.debug(CLASS_TAG, "value = " + String.valueOf(value));
        this.value = value;
        showValue();
    }

    private void showValue()
    {
        if(stepTextView != null)
        {
            stepTextView.setText(String.valueOf(value));
        }
    }
}
