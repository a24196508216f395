/*
 * Runs the device configuration screen. A two-entry menu either starts a device search through the
 * superclass update dialog or opens DeviceDeleteActivity, and a list shows the registry's visible
 * devices with their pairing status. Tapping a device runs an AvailabilityCheckTask, and
 * onDeviceSelected passes the chosen device to WebViewActivity. The forward button checks whether
 * any devices are visible and shows one of two dialogs, whose fragment tags route the positive and
 * negative callbacks. Each navigation starts the next activity without animation and finishes this
 * one. Which navigation buttons exist depends on the inherited setupWizard flag.
 */
package com.solmerio.dhe_connect_app.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.solmerio.dhe_connect_app.R;
import com.solmerio.dhe_connect_app.datastore.AppSettings;
import com.solmerio.dhe_connect_app.datastore.DeviceInfo;
import com.solmerio.dhe_connect_app.datastore.DeviceRegistry;
import com.solmerio.dhe_connect_app.view.CustomDialogFragment;
import com.solmerio.dhe_connect_app.view.CustomTextView;

import java.util.List;

public class DeviceConfigActivity extends AvailabilityCheckActivity
{
    private static final String TAG = DeviceConfigActivity.class.getSimpleName();

    /**
     * These fragment tags are used both to show the two dialogs and to tell them apart in
     * onPositiveClicked and onNegativeClicked.
     */
    private final String configFinishedTag = "ConfigFinishedDialogFragment";
    private final String noDevicesTag = "NoPairedDevicesDialogFragment";

    private MenuAdapter menuAdapter;
    private PairedDeviceAdapter deviceAdapter;

    /**
     * Assigned in onCreate only in setup-wizard mode, the only mode in which the forward button is
     * shown.
     */
    private ImageButton forwardButton;

    private CustomDialogFragment finishedDialog;
    private CustomDialogFragment noDevicesDialog;

    /**
     * Caches the icon and label views of a recycled menu row, so getView does not look them up
     * again.
     */
    private static class ItemViewHolder
    {
        private ImageView icon;
        private CustomTextView label;
    }

    /**
     * Goes one wizard step back to the language screen. finish() drops this screen from the back
     * stack, and the zero transition ids turn off the animation.
     */
    private void goToLanguage()
    {
        Intent intent = new Intent(this, LanguageActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    private void goToSettings()
    {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Only the no-devices dialog has a negative button. Declining dummy mode closes it and
     * re-enables the forward button that clickForward_DeviceConfigActivity disabled.
     */
    @Override
    public void onNegativeClicked(DialogFragment dialog)
    {
        if (dialog.getTag().equals(noDevicesTag))
        {
            dialog.dismiss();
            forwardButton.setEnabled(true);
        }
    }

    /**
     * Opens the device's page in WebViewActivity with its host name, address and pairing flag.
     * calledFromDeviceConfig is true here and false in DeviceSelectActivity's version.
     */
    @Override
    void onDeviceSelected(DeviceInfo device)
    {
        Bundle args = new Bundle();
        args.putString("deviceHostName", device.getHostName());
        args.putString("deviceIpAddress", device.getIpAddress());
        args.putBoolean("devicePairingStatus", device.isPaired());
        args.putBoolean("calledFromDeviceConfig", true);
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtras(args);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * The superclass handles its own dialogs first. The finished dialog then ends the wizard by
     * clearing setupWizard in memory and in AppSettings before opening the device list. Accepting
     * the no-devices dialog opens the dummy mode screen instead.
     */
    @Override
    public void onPositiveClicked(DialogFragment dialog)
    {
        super.onPositiveClicked(dialog);
        if (dialog.getTag().equals(configFinishedTag))
        {
            setupWizard = false;
            AppSettings.getInstance(this).setSetupWizard(setupWizard, true);
            Intent intent = new Intent(this, DeviceSelectActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
        else if (dialog.getTag().equals(noDevicesTag))
        {
            Intent intent = new Intent(this, DummyModeActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    public void clickBackward_DeviceConfigActivity(View view)
    {
        goToLanguage();
    }

    /**
     * The button is disabled first, so a second tap cannot stack another dialog. The visible set
     * is refreshed with mode 1, and whether it is empty picks the dialog: with no devices the user
     * is asked about dummy mode, otherwise the success dialog is shown.
     */
    public void clickForward_DeviceConfigActivity(View view)
    {
        forwardButton.setEnabled(false);
        DeviceRegistry.getInstance(this).refreshVisible(1);
        if (DeviceRegistry.getInstance(this).getVisibleDevices().isEmpty())
        {
            noDevicesDialog = new CustomDialogFragment();
            noDevicesDialog.setCancelable(true);
            // The fragment is shown in its own dialog window through the fragment manager with
            // the tag used by the callbacks.
            noDevicesDialog.setShowsDialog(true);
            noDevicesDialog.setIconResId(R.drawable.ic_question_dialog);
            noDevicesDialog.setMessage1(getText(R.string.device_config_activity_no_paired_devices_message_1));
            noDevicesDialog.setMessage3(getText(R.string.device_config_activity_no_paired_devices_message_2));
            noDevicesDialog.setNegativeButton(getText(R.string.button_no), true);
            noDevicesDialog.setPositiveButton(getText(R.string.button_yes), true);
            noDevicesDialog.show(getSupportFragmentManager(), noDevicesTag);
        }
        else
        {
            finishedDialog = new CustomDialogFragment();
            finishedDialog.setCancelable(true);
            finishedDialog.setShowsDialog(true);
            finishedDialog.setIconResId(R.drawable.ic_success_dialog);
            finishedDialog.setMessage1(getText(R.string.device_config_activity_finished_message_1));
            finishedDialog.setMessage3(getText(R.string.device_config_activity_finished_message_2));
            finishedDialog.setPositiveButton(getText(R.string.button_ok), true);
            finishedDialog.show(getSupportFragmentManager(), configFinishedTag);
        }
        // The list is then rebuilt with mode 3 whichever dialog was shown, so the displayed rows
        // follow mode 3 rather than the mode 1 used for the check.
        onCheckComplete();
    }

    public void clickHome_DeviceConfigActivity(View view)
    {
        Intent intent = new Intent(this, DeviceSelectActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    public void clickReturn_DeviceConfigActivity(View view)
    {
        goToSettings();
    }

    /**
     * Overrides the superclass hook and is also called directly from
     * clickForward_DeviceConfigActivity. It refreshes the registry with mode 3, installs a new
     * adapter over the resulting list, and makes the list visible.
     */
    @Override
    void onCheckComplete()
    {
        DeviceRegistry.getInstance(this).refreshVisible(3);
        deviceAdapter = new PairedDeviceAdapter(this, R.layout.device_list_item, DeviceRegistry.getInstance(this).getVisibleDevices());
        deviceList.setAdapter(deviceAdapter);
        deviceAdapter.notifyDataSetChanged();
        deviceList.deferNotifyDataSetChanged();
        deviceList.setVisibility(View.VISIBLE);
    }

    /**
     * Back follows the same route as the visible buttons: the language step inside the wizard,
     * settings otherwise.
     */
    @Override
    public void onBackPressed()
    {
        if (setupWizard)
        {
            goToLanguage();
        }
        else
        {
            goToSettings();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_config_activity);

        // Inside the wizard, home and return are removed and forward is kept. Outside it, backward
        // and forward are removed instead.
        if (setupWizard)
        {
            ImageButton homeButton = findViewById(R.id.buttonHome_DeviceConfigActivity);
            homeButton.setEnabled(false);
            homeButton.setVisibility(View.GONE);
            ImageButton returnButton = findViewById(R.id.buttonReturn_DeviceConfigActivity);
            returnButton.setEnabled(false);
            returnButton.setVisibility(View.GONE);
            forwardButton = findViewById(R.id.buttonForward_DeviceConfigActivity);
        }
        else
        {
            ImageButton backwardButton = findViewById(R.id.buttonBackward_DeviceConfigActivity);
            backwardButton.setEnabled(false);
            backwardButton.setVisibility(View.GONE);
            ImageButton forwardButton = findViewById(R.id.buttonForward_DeviceConfigActivity);
            forwardButton.setEnabled(false);
            forwardButton.setVisibility(View.GONE);
        }

        // Each menu row is {drawable name, label}. MenuAdapter resolves the drawable from that
        // name, so renaming the icon resources breaks the lookup.
        String[][] menuItems = {{"ic_refresh", getResources().getString(R.string.device_config_activity_search)},
                             {"ic_edit", getResources().getString(R.string.device_config_activity_edit)}};
        // Visibility mode and message are read by the superclass when it shows the update dialog.
        visibleMode = 0;
        message = getText(R.string.device_config_activity_search_message);
        menuList = findViewById(R.id.listViewConfig_DeviceConfigActivity);
        menuAdapter = new MenuAdapter(this, R.layout.image_with_text_item, menuItems);
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> list, View view, int pos, long id)
            {
                // Both lists are disabled so that no further taps start another search or
                // navigation while this one runs. Position 0 is the search entry and 1 the edit
                // entry, matching the order of menuItems.
                menuList.setEnabled(false);
                deviceList.setEnabled(false);

                switch (pos)
                {
                    case 0:
                        showUpdateDialog();
                        break;
                    case 1:
                        Intent intent = new Intent(DeviceConfigActivity.this, DeviceDeleteActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    default:
                        break;
                }
            }
        });
        menuAdapter.notifyDataSetChanged();
        menuList.deferNotifyDataSetChanged();

        deviceList = findViewById(R.id.listViewDevices_DeviceConfigActivity);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> list, View view, int pos, long id)
            {
                deviceList.setEnabled(false);
                menuList.setEnabled(false);

                // The device is read from the row's tag, so the adapter must tag each row with a
                // ViewHolder holding its device.
                DeviceInfo device = ((DeviceListAdapter.ViewHolder)view.getTag()).device;
                new AvailabilityCheckTask(DeviceConfigActivity.this, device).execute();
            }
        });
    }

    /**
     * Device rows for this screen. The status line shows paired or not paired rather than
     * availability.
     */
    private class PairedDeviceAdapter extends DeviceListAdapter
    {
        private PairedDeviceAdapter(Context context, int layout, List<DeviceInfo> data)
        {
            super(context, layout, data);
        }

        @Override
        void bindViewHolder(ViewHolder holder)
        {
            if (holder.device.isPaired())
            {
                holder.statusView.setText(context.getResources().getString(R.string.device_list_item_status_paired));
            }
            else
            {
                holder.statusView.setText(context.getResources().getString(R.string.device_list_item_status_not_paired));
            }
        }
    }

    /**
     * Draws the menuItems rows from the given layout, inflating a view only when no recycled one
     * is passed in.
     */
    private class MenuAdapter extends ArrayAdapter<String[]>
    {
        private Context context;
        private int layoutResId;

        private MenuAdapter(Context context, int layoutId, String[][] data)
        {
            super(context, layoutId, data);
            this.context = context;
            this.layoutResId = layoutId;
        }

        public View getView(int pos, View convert, ViewGroup parent)
        {
            ItemViewHolder holder;
            if (convert == null)
            {
                convert = ((Activity) this.context).getLayoutInflater().inflate(this.layoutResId, parent, false);
                holder = new ItemViewHolder();
                holder.icon = convert.findViewById(R.id.imageView_ImageWithTextItem);
                holder.label = convert.findViewById(R.id.textView_ImageWithTextItem);
                convert.setTag(holder);
            }
            else
            {
                holder = (ItemViewHolder) convert.getTag();
            }
            // Resolves the icon by name at run time. For row 0 this looks up "drawable/ic_refresh"
            // in the app's own package.
            holder.icon.setImageResource(this.context.getResources().getIdentifier(
                    "drawable/" + getItem(pos)[0], null, this.context.getPackageName()));
            holder.label.setText(getItem(pos)[1]);
            return convert;
        }
    }
}
