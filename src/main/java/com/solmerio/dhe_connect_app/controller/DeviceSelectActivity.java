/*
 * Home screen listing the devices the registry marks visible, each with its availability. Tapping
 * a device runs an AvailabilityCheckTask, except for the dummy mode entry, which goes straight to
 * onDeviceSelected. Refresh disables the controls and shows the superclass update dialog, and
 * onCheckComplete rebuilds the list. Opening this screen also ends the setup wizard.
 */
package com.solmerio.dhe_connect_app.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.solmerio.dhe_connect_app.R;
import com.solmerio.dhe_connect_app.datastore.AppSettings;
import com.solmerio.dhe_connect_app.datastore.DeviceInfo;
import com.solmerio.dhe_connect_app.datastore.DeviceRegistry;

import java.util.List;

public class DeviceSelectActivity extends AvailabilityCheckActivity
{
    private static final String TAG = DeviceSelectActivity.class.getSimpleName();

    private DeviceSelectAdapter deviceAdapter;

    /**
     * Passes the same extras as DeviceConfigActivity's version, except that calledFromDeviceConfig
     * is false here.
     */
    @Override
    void onDeviceSelected(DeviceInfo device)
    {
        Bundle args = new Bundle();
        args.putString("deviceHostName", device.getHostName());
        args.putString("deviceIpAddress", device.getIpAddress());
        args.putBoolean("devicePairingStatus", device.isPaired());
        args.putBoolean("calledFromDeviceConfig", false);
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtras(args);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    public void clickRefresh_DeviceSelectActivity(View view)
    {
        // The button and list stay disabled while the update dialog runs, so no second refresh or
        // device check can start.
        actionButton.setEnabled(false);
        deviceList.setEnabled(false);
        showUpdateDialog();
    }

    public void clickSettings_DeviceSelectActivity(View view)
    {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    void onCheckComplete()
    {
        // The refresh mode depends on the stored dummy mode setting: mode 2 when it is on, mode 1
        // otherwise.
        if (AppSettings.getInstance(this).isDummyMode()) {
            DeviceRegistry.getInstance(this).refreshVisible(2);
        } else {
            DeviceRegistry.getInstance(this).refreshVisible(1);
        }
        deviceAdapter = new DeviceSelectAdapter(this,
                R.layout.device_list_item, DeviceRegistry.getInstance(this).getVisibleDevices());
        deviceList.setAdapter(deviceAdapter);
        deviceAdapter.notifyDataSetChanged();
        deviceList.deferNotifyDataSetChanged();
        deviceList.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Reaching this screen ends the wizard: the flag is cleared both in memory and in
        // AppSettings.
        if (setupWizard)
        {
            setupWizard = false;
            AppSettings.getInstance(this).setSetupWizard(setupWizard, true);
        }
        setContentView(R.layout.device_select_activity);

        // Visibility mode and message are read by the superclass when it shows the update dialog.
        visibleMode = 1;
        message = getText(R.string.device_select_activity_refresh_message);

        actionButton = findViewById(R.id.buttonRefresh_DeviceSelectActivity);

        deviceList = findViewById(R.id.listViewDevices_DeviceSelectActivity);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> list, View view, int pos, long id)
            {
                deviceList.setEnabled(false);
                actionButton.setEnabled(false);

                DeviceInfo device = ((DeviceListAdapter.ViewHolder)view.getTag()).device;

                // The dummy entry is recognised by its reserved host name and skips the
                // availability task.
                if (device.getHostName().equals("DHE_CONNECT_DUMMY_MODE"))
                {
                    onDeviceSelected(device);
                }
                else
                {
                    new AvailabilityCheckTask(DeviceSelectActivity.this, device).execute();
                }

            }
        });
    }

    private class DeviceSelectAdapter extends DeviceListAdapter
    {
        private DeviceSelectAdapter(Context context, int layout, List<DeviceInfo> data)
        {
            super(context, layout, data);
        }

        /**
         * Shows availability rather than pairing. An available dummy entry gets the dummy mode
         * headline as its name and an empty status line.
         */
        @Override
        void bindViewHolder(ViewHolder holder)
        {
            if (holder.device.isAvailable())
            {
                holder.statusView.setText(context.getResources().getString(R.string.device_list_item_status_available));
                if (holder.device.getHostName().equals("DHE_CONNECT_DUMMY_MODE")) {
                    holder.nameView.setText(context.getResources().getString(R.string.dummy_mode_activity_headline));
                    holder.statusView.setText("");
                }
            }
            else
            {
                holder.statusView.setText(context.getResources().getString(R.string.device_list_item_status_not_available));
            }
        }
    }

}
