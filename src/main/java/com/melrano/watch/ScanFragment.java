/*
 * Lists scan results and lets the user pick one device to connect to. ScanActivity feeds results
 * in through addScanResult and reports connect success, timeout and loss back here. A list tap
 * selects an item and enables the connect button. That button stops scanning, starts the
 * connection and shows a progress dialog until onConnected or connectTimeout dismisses it.
 */
package com.melrano.watch;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.melrano.common.DebugLog;
import com.melrano.watch.ArrayAdapter.ScanArrayAdapter;

import java.util.ArrayList;

public class ScanFragment extends Fragment
{
    private static final String CLASS_TAG = "ScanFragment";

    private ScanActivity scanActivity;
    private ArrayList<ScanResult> scanArrayList;
    private ScanArrayAdapter scanArrayAdapter;
    private ListView scanListView;
    private Button connectButton;
    private Button refreshButton;
    private ProgressDialog connectProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.scan_fragment_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        scanActivity = (ScanActivity)getActivity();
        initView();
    }

    private void initView()
    {
        // Views are looked up through the activity, which works because by onActivityCreated this
        // fragment's layout is part of the activity's view tree.
        scanListView = (ListView)scanActivity.findViewById(R.id.scanList);
        scanArrayAdapter = new ScanArrayAdapter(scanActivity);
        scanListView.setAdapter(scanArrayAdapter);
        scanListView.setOnItemClickListener(scanListOnItemClickListener);
        connectButton = (Button)scanActivity.findViewById(R.id.connectButton);
        connectButton.setOnClickListener(connectButtonOnClickListener);
        refreshButton = (Button)scanActivity.findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(refreshButtonOnClickListener);

        // -1 marks no selection; connect stays disabled until a list item is tapped, so
        // getSelectedDevice is only reached after a choice.
        scanArrayAdapter.setSelectedItem(-1);
        connectButton.setEnabled(false);
    }

    public void refreshListView()
    {
        // Puts the screen back into its starting state: empty list, no selection, connect
        // disabled.
        scanArrayAdapter.clear();
        scanArrayAdapter.setSelectedItem(-1);
        connectButton.setEnabled(false);
    }

    public void addScanResult(ScanResult result)
    {
        scanArrayAdapter.add(result);
    }

    public void onConnected()
    {
        // Relies on connectProgressDialog having been created by the connect button before this
        // call.
        connectProgressDialog.dismiss();
    }

    public void connectTimeout()
    {
        connectProgressDialog.dismiss();
        refreshListView();
        // A timeout clears the list and restarts scanning from scratch through the activity.
        scanActivity.refreshBluetooth();
    }

    private AdapterView.OnItemClickListener scanListOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            scanArrayAdapter.setSelectedItem(position);
            connectButton.setEnabled(true);
        }
    };

    private View.OnClickListener connectButtonOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Scanning is stopped before the connection attempt is started.
            scanActivity.deviceControl.stopScan();
            BluetoothDevice device = scanArrayAdapter.getSelectedDevice();
            scanActivity.deviceControl.connectDevice(getActivity(), device, 30000L);
            connectProgressDialog = new ProgressDialog(ScanFragment.this.getActivity());
            connectProgressDialog.setMessage("Connecting...");
            // A back-button cancel gives up on the connection the same way a timeout does; touches
            // outside the dialog are ignored.
            connectProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    DebugLog.debug(CLASS_TAG, "onCancel");
                    refreshListView();
                    scanActivity.refreshBluetooth();
                }
            });
            connectProgressDialog.setCanceledOnTouchOutside(false);
            connectProgressDialog.show();
        }
    };

    private View.OnClickListener refreshButtonOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            scanActivity.refreshBluetooth();
        }
    };
}
