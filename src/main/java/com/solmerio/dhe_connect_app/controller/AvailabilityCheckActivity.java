package com.solmerio.dhe_connect_app.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.solmerio.dhe_connect_app.R;
import com.solmerio.dhe_connect_app.datastore.DeviceDiscovery;
import com.solmerio.dhe_connect_app.datastore.DeviceInfo;
import com.solmerio.dhe_connect_app.datastore.DeviceRegistry;
import com.solmerio.dhe_connect_app.view.CustomDialogFragment;

/**
 * Base class for activities with device lists, which refreshes the devices when resumed and
 * checks the availability of a device before it is selected.
 */
abstract class AvailabilityCheckActivity extends SetupWizardActivity implements CustomDialogFragment.CustomDialogListener {
    private static final String TAG = AvailabilityCheckActivity.class.getSimpleName();

    /**
     * Called at the end of the availability check process when the device is available.
     * @param device The selected device.
     */
    abstract void onDeviceSelected(DeviceInfo device);

    /**
     * Called once no device probes are pending anymore.
     */
    abstract void onCheckComplete();

    // Device update progress dialog.
    private final String updateDialogTag = "UpdateDevicesDialogFragment";
    private CustomDialogFragment updateDialog;

    // Availability check progress dialog.
    private final String checkDialogTag = "CheckAvailabilityDialogFragment";
    private CustomDialogFragment checkDialog;

    // Error message dialog.
    private CustomDialogFragment errorDialog;

    private final int pollIntervalMs = 1000;
    private final Handler handler = new Handler();
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Keeps polling every 1000 ms while any probe is still outstanding; the lists and the
            // action button are re-enabled only once none are pending.
            if (DeviceDiscovery.getInstance(AvailabilityCheckActivity.this).getPendingCount() > 0) {
                handler.postDelayed(pollRunnable, pollIntervalMs);
            } else {
                onCheckComplete();

                if (deviceList != null) {
                    deviceList.setEnabled(true);
                }

                if (menuList != null) {
                    menuList.setEnabled(true);
                }

                if (actionButton != null) {
                    actionButton.setEnabled(true);
                }

                // The dialog may already be gone or the state already saved; either case is
                // ignored.
                try {
                    updateDialog.dismiss();
                } catch (NullPointerException | IllegalStateException e) {
                    // Ignore and leave as-is.
                }
            }
        }
    };

    // Visibility mode passed to the registry when refreshing the visible devices.
    int visibleMode = -1;

    // Message to be used in the update dialog.
    CharSequence message = null;

    // Device list, hidden while the update dialog is shown.
    ListView deviceList = null;

    // Menu list, disabled like the device list while an action runs.
    ListView menuList = null;

    // Action button, re-enabled once the update is complete.
    ImageButton actionButton = null;

    // Dismisses any dialogs in display.
    private void dismissDialogs() {
        // Dismisses only dialogs that actually show, so repeated calls from onPause, onDestroy and
        // onSaveInstanceState do not fail.
        if ((updateDialog != null) && (updateDialog.getDialog() != null) && updateDialog.getDialog().isShowing()) {
            updateDialog.dismiss();
        }

        if ((checkDialog != null) && (checkDialog.getDialog() != null) && checkDialog.getDialog().isShowing()) {
            checkDialog.dismiss();
        }
    }

    // Shows the update dialog, polling the discovery status.
    final void showUpdateDialog() {
        updateDialog = new CustomDialogFragment();
        updateDialog.setRetainInstance(true);
        updateDialog.setCancelable(false);
        updateDialog.setIconResId(R.drawable.ic_info_dialog);
        updateDialog.setMessage2(message);
        updateDialog.setShowProgress(true);
        // Requires deviceList to be set by the subclass before this runs, as it is used without a
        // null check.
        updateDialog.show(getSupportFragmentManager(), updateDialogTag);

        deviceList.setVisibility(View.INVISIBLE);

        DeviceRegistry.getInstance(AvailabilityCheckActivity.this).refreshVisible(visibleMode);
        DeviceDiscovery.getInstance(this).probeAll(DeviceRegistry.getInstance(this).getVisibleDevices());
        // One poll is queued per call; calls that overlap each add another poll chain.
        handler.postDelayed(pollRunnable, pollIntervalMs);
    }

    // Task for performing an availability check for a device.
    final class AvailabilityCheckTask extends DeviceDiscovery.ReachabilityTask {
        AvailabilityCheckTask(Context context, DeviceInfo device) {
            super(context, device);
        }

        @Override
        protected void onPreExecute() {
            checkDialog = new CustomDialogFragment();
            checkDialog.setRetainInstance(true);
            checkDialog.setCancelable(false);
            checkDialog.setTransparentBackground(true);
            checkDialog.show(getSupportFragmentManager(), checkDialogTag);
        }

        protected void handleResult(Boolean isAvailable) {
            // The registry is updated before the dialog is closed, so a failure to dismiss the
            // dialog cannot lose the result.
            DeviceRegistry.getInstance(context).setAvailable(device.getHostName(), isAvailable);

            try {
                checkDialog.dismiss();
            } catch (NullPointerException | IllegalStateException e) {
                // Ignore and leave as-is.
            }

            if (isAvailable) {
                onDeviceSelected(device);
            } else {
                errorDialog = new CustomDialogFragment();
                errorDialog.setRetainInstance(true);
                errorDialog.setCancelable(false);
                errorDialog.setIconResId(R.drawable.ic_warning_dialog);
                errorDialog.setMessage1(context.getText(R.string.device_connection_error_message));
                errorDialog.setPositiveButton(context.getText(R.string.button_ok), true);

                try {
                    errorDialog.show(getSupportFragmentManager(), "ConnectionErrorDialogFragment");
                } catch (NullPointerException | IllegalStateException e) {
                    // Ignore and leave as-is.
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean isAvailable) {
            handleResult(isAvailable);
        }
    }

    // Stops polling and dismisses the dialogs when the activity is finishing.
    @Override
    protected void onPause() {
        // Polling and dialogs are only torn down when the activity is finishing; a plain pause
        // keeps them.
        if (isFinishing()) {
            handler.removeCallbacks(pollRunnable);
            dismissDialogs();
        }

        super.onPause();
    }

    // Activity resumed.
    @Override
    protected void onResume() {
        super.onResume();
        // Each resume refreshes the device list and probes every visible device again.
        showUpdateDialog();

        if (deviceList != null) {
            deviceList.setEnabled(true);

        }

        if (menuList != null) {
            menuList.setEnabled(true);
        }

        if (actionButton != null) {
            actionButton.setEnabled(true);
        }
    }

    // Activity being destroyed.
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(pollRunnable);
        dismissDialogs();
        super.onDestroy();
    }

    // Saving the instance state.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Dialogs are dismissed before saving state so none is restored without its polling.
        dismissDialogs();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCancelClicked(DialogFragment dialog) {
    }

    @Override
    public void onNegativeClicked(DialogFragment dialog) {
    }

    @Override
    public void onPositiveClicked(DialogFragment dialog) {
        // Only the connection error dialog is handled; OK on it restarts the device refresh.
        if (dialog.getTag().equals("ConnectionErrorDialogFragment")) {
            dialog.dismiss();
            showUpdateDialog();
        }
    }
}
