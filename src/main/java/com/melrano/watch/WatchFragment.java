/*
 * Lets the user set the connected watch's hands. The user first picks the time the watch currently
 * shows, in a time dialog snapped to five-minute steps. showNoonTime turns that time into a signed
 * minute offset to 12:00, and setTime packs the offset into four bytes for moveHand. The four step
 * buttons nudge the hour and minute hands directly. The time button sends setNoon, setRTC and
 * exitAlignMode in timed order before disconnecting.
 */
package com.melrano.watch;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import com.melrano.common.DebugLog;
import com.melrano.common.Timer;

import java.util.TimeZone;

public class WatchFragment extends Fragment
{
    private static final String CLASS_TAG = "WatchFragment";

    private ScanActivity scanActivity;

    private Button alignButton;
    private Button minuteMinusButton;
    private Button minutePlusButton;
    private Button hourMinusButton;
    private Button hourPlusButton;
    private Button timeButton;

    /**
     * Hour and minute picked in the dialog; the hour runs 0 to 23 and is reduced modulo 12 where
     * it is used.
     */
    private int currentHour, currentMinute;
    private long currentTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.watch_fragment_layout, container, false);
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
        alignButton = (Button)scanActivity.findViewById(R.id.alignButton);
        minuteMinusButton = (Button)scanActivity.findViewById(R.id.minuteMinusButton);
        minutePlusButton = (Button)scanActivity.findViewById(R.id.minutePlusButton);
        hourMinusButton = (Button)scanActivity.findViewById(R.id.hourMinusButton);
        hourPlusButton = (Button)scanActivity.findViewById(R.id.hourPlusButton);
        timeButton = (Button)scanActivity.findViewById(R.id.timeButton);

        alignButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Starts at 0:00 with is24HourView false, so the dialog shows a 12-hour clock.
                TimePickerDialog timePickerDialog = new TimePickerDialog(scanActivity, new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                    {
                        DebugLog.debug(CLASS_TAG, "onTimeSet");
                        currentTime = System.currentTimeMillis();
                        currentHour = hourOfDay;
                        currentMinute = minute;

                        showNoonTime();
                    }
                }, 0, 0, false)
                {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
                    {
                        DebugLog.debug(CLASS_TAG, "onTimeChanged");
                        // Snaps the minute to the nearest multiple of five, with 58 and 59
                        // wrapping to 0 without changing the hour; for example 7 becomes 5 and 13
                        // becomes 15. Every snapped value maps to itself, so a change callback
                        // raised by setCurrentMinute leaves it as is.
                        if(minute < 3)
                        {
                            view.setCurrentMinute(0);
                        }
                        else if(minute < 8)
                        {
                            view.setCurrentMinute(5);
                        }
                        else if(minute < 13)
                        {
                            view.setCurrentMinute(10);
                        }
                        else if(minute < 18)
                        {
                            view.setCurrentMinute(15);
                        }
                        else if(minute < 23)
                        {
                            view.setCurrentMinute(20);
                        }
                        else if(minute < 28)
                        {
                            view.setCurrentMinute(25);
                        }
                        else if(minute < 33)
                        {
                            view.setCurrentMinute(30);
                        }
                        else if(minute < 38)
                        {
                            view.setCurrentMinute(35);
                        }
                        else if(minute < 43)
                        {
                            view.setCurrentMinute(40);
                        }
                        else if(minute < 48)
                        {
                            view.setCurrentMinute(45);
                        }
                        else if(minute < 53)
                        {
                            view.setCurrentMinute(50);
                        }
                        else if(minute < 58)
                        {
                            view.setCurrentMinute(55);
                        }
                        else
                        {
                            view.setCurrentMinute(0);
                        }
                    }
                };
                timePickerDialog.setMessage("Pick the time shown on watch");
                timePickerDialog.show();
            }
        });
        // The four step buttons send single hand moves straight to the device, without touching
        // the picked time or the offset.
        minuteMinusButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                scanActivity.deviceControl.moveMinuteCCW();
            }
        });
        minutePlusButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                scanActivity.deviceControl.moveMinuteCW();
            }
        });

        hourMinusButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                scanActivity.deviceControl.moveHourCCW();
            }
        });
        hourPlusButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                scanActivity.deviceControl.moveHourCW();
            }
        });
        timeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // setNoon goes first; setRTC, exitAlignMode and the dialog dismissal follow on
                // timers given 1000, 2000 and 3000, which keeps the commands spaced and in that
                // order.
                scanActivity.deviceControl.setNoon();
                final ProgressDialog progressDialog = new ProgressDialog(WatchFragment.this.getActivity());
                progressDialog.setMessage("Disconnecting...");
                // Any dismissal, including a back-button cancel, ends the session with a
                // disconnect.
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        scanActivity.deviceControl.disconnect();
                    }
                });
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                new Timer(new Timer.TimerCallback()
                {
                    @Override
                    public void timeout()
                    {
                        scanActivity.deviceControl.setRTC();
                    }
                }, 1000L);
                new Timer(new Timer.TimerCallback()
                {
                    @Override
                    public void timeout()
                    {
                        scanActivity.deviceControl.exitAlignMode();
                    }
                }, 2000L);
                new Timer(new Timer.TimerCallback()
                {
                    @Override
                    public void timeout()
                    {
                        progressDialog.dismiss();
                    }
                }, 3000L);
            }
        });
    }

    private void showCurrentTime()
    {
        long time = System.currentTimeMillis();
        long timeDiff = time - currentTime;
        DebugLog.debug(CLASS_TAG, "time = " + String.valueOf(time));
        DebugLog.debug(CLASS_TAG, "offset = " + String.valueOf(TimeZone.getDefault().getOffset(time)));
        time = time + TimeZone.getDefault().getOffset(time);
        int hour = (int)(time / 1000 / 60 / 60 % 12);
        int minute = (int)(time / 1000 / 60 % 60);
        DebugLog.debug("get", String.format("%d, %d, %d, %d", currentHour, currentMinute, hour, minute));

        int diff = (hour % 12 * 60 + minute) - (currentHour % 12 * 60 + currentMinute) + (int)(timeDiff / 60000);
        if(diff > 360)
        {
            diff = diff - 720;
        }
        else if(diff <= -360)
        {
            diff = diff + 720;
        }

        setTime(diff);

        currentTime = time;
        currentHour = hour;
        currentMinute = minute;
    }

    private void showNoonTime()
    {
        // Noon is the target: 0 hours and 0 minutes on the 12-hour dial.
        int hour = 0;
        int minute = 0;
        DebugLog.debug("get", String.format("%d, %d, %d, %d", currentHour, currentMinute, hour, minute));

        // Minutes from the shown time to noon, wrapped into -359..360 so the offset has the
        // smaller magnitude. Example: a watch showing 9:00 gives 0 - 540 = -540, which becomes
        // 180; one showing 3:20 gives -200, which is kept.
        int diff = (hour % 12 * 60 + minute) - (currentHour % 12 * 60 + currentMinute);
        if(diff > 360)
        {
            diff = diff - 720;
        }
        else if(diff <= -360)
        {
            diff = diff + 720;
        }

        setTime(diff);
    }

    /**
     * Packs a signed minute offset into four bytes. A positive offset fills buffer[0] or buffer[1]
     * from its minutes past the hour, and buffer[3] or buffer[2] from a quarter of its total. A
     * negative offset uses the other byte of each pair, and zero sends all four as 0.
     */
    private void setTime(int diff)
    {
        DebugLog.debug("setTime", String.valueOf(diff));
        byte[] buffer = {0x00, 0x00, 0x00, 0x00};

        // Example 180: minute 0 gives buffer[0] = 0, and 180 / 4 = 45 is under 90, so buffer[3] =
        // 45, sending moveHand(0, 0, 45, 0).
        if(diff > 0)
        {
            int minute = diff % 60;
            // Up to 30 minutes are counted forward at three units a minute; beyond that the
            // remainder to the next hour goes in buffer[1], e.g. 40 gives (60 - 40) * 3 = 60.
            // Every value here is at most 90, so it fits a signed byte without turning negative.
            if(minute <= 30)
            {
                buffer[0] = (byte)((minute * 3) & 0xFF);
            }
            else
            {
                buffer[1] = (byte)(((60 - minute) * 3) & 0xFF);
            }

            // With the offset at most 360, degree is at most 90 here, and only 360 itself reaches
            // the else branch, giving 180 - 90 = 90.
            int degree = diff / 4;
            if(degree < 90)
            {
                buffer[3] = (byte)(degree & 0xFF);
            }
            else
            {
                buffer[2] = (byte)((180 - degree) & 0xFF);
            }
        }
        else if(diff < 0)
        {
            // Example -200: 200 % 60 = 20 is under 30, so buffer[1] = 60, and 200 / 4 = 50 goes to
            // buffer[2], sending moveHand(0, 60, 0, 50).
            int minute = (diff * -1) % 60;
            if(minute < 30)
            {
                buffer[1] = (byte)((minute * 3) & 0xFF);
            }
            else
            {
                buffer[0] = (byte)(((60 - minute) * 3) & 0xFF);
            }

            int degree = (diff * -1) / 4;
            if(degree <= 90)
            {
                buffer[2] = (byte)(degree & 0xFF);
            }
            else
            {
                buffer[3] = (byte)((180 - degree) & 0xFF);
            }
        }
        DebugLog.debug("write", String.format("%x, %x, %x, %x", buffer[0], buffer[1], buffer[2], buffer[3]));
        // The two angle bytes go out in swapped order relative to their array positions, so
        // buffer[3] is the third argument.
        scanActivity.deviceControl.moveHand(buffer[0], buffer[1], buffer[3], buffer[2]);
    }
}
