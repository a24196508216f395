/*
 * Lets the user unpair devices from a list of the registry's visible devices, each shown with a
 * trash icon. Tapping a row starts a DeleteDeviceTask, which shows a progress dialog, runs its
 * superclass's check and records the Boolean result as the device's availability. When the result
 * is true, the device's page is loaded in a WebView that is never attached to the screen, its
 * localStorage is cleared, and only then is the device marked unpaired and the registry saved.
 * When false, the device is unpaired straight away. Either way the list is reloaded and re-enabled
 * and the progress dialog dismissed. The list is also rebuilt in each onResume.
 */
package com.solmerio.dhe_connect_app.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.solmerio.dhe_connect_app.R;
import com.solmerio.dhe_connect_app.datastore.DeviceDiscovery;
import com.solmerio.dhe_connect_app.datastore.DeviceInfo;
import com.solmerio.dhe_connect_app.datastore.DeviceRegistry;
import com.solmerio.dhe_connect_app.view.CustomDialogFragment;
import com.solmerio.dhe_connect_app.view.CustomTextView;

import java.util.List;

public class DeviceDeleteActivity extends SetupWizardActivity implements CustomDialogFragment.CustomDialogListener
{
    private static final String TAG = DeviceDeleteActivity.class.getSimpleName();

    /**
     * Fragment tag under which the progress dialog is shown.
     */
    private final String dialogTag = "DeleteDeviceDialogFragment";
    private ListView deviceList = null;

    private DeleteDeviceAdapter deleteAdapter;

    /**
     * Kept across the task callbacks so both result paths and onSaveInstanceState can dismiss it.
     * It stays null until the first delete starts.
     */
    private CustomDialogFragment progressDialog;

    /**
     * This method and returnToDeviceConfig open DeviceConfigActivity the same way, so wizard and
     * non-wizard back navigation end on the same screen.
     */
    private void goToDeviceConfig()
    {
        Intent intent = new Intent(this, DeviceConfigActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    private void returnToDeviceConfig()
    {
        Intent intent = new Intent(this, DeviceConfigActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Refreshes the registry with mode 1 and swaps in a new adapter, so the rows reflect the
     * registry after any pairing change.
     */
    private void reloadDevices()
    {
        DeviceRegistry.getInstance(this).refreshVisible(1);
        deleteAdapter = new DeleteDeviceAdapter(this, R.layout.image_with_text_item, DeviceRegistry.getInstance(this).getVisibleDevices());
        deviceList.setAdapter(deleteAdapter);
        deleteAdapter.notifyDataSetChanged();
        deviceList.deferNotifyDataSetChanged();
    }

    /**
     * These callbacks are required by CustomDialogFragment.CustomDialogListener. The progress
     * dialog is given no buttons, so they have nothing to handle.
     */
    @Override
    public void onNegativeClicked(DialogFragment dialog)
    {
    }

    @Override
    public void onPositiveClicked(DialogFragment dialog)
    {
    }

    @Override
    public void onCancelClicked(DialogFragment dialog)
    {
    }

    public void clickBackward_DeviceDeleteActivity(View view)
    {
        goToDeviceConfig();
    }

    public void clickHome_DeviceDeleteActivity(View view)
    {
        Intent intent = new Intent(this, DeviceSelectActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    public void clickReturn_DeviceDeleteActivity(View view)
    {
        returnToDeviceConfig();
    }

    @Override
    public void onBackPressed()
    {
        if (setupWizard)
        {
            goToDeviceConfig();
        }
        else
        {
            returnToDeviceConfig();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_delete_activity);

        // Inside the wizard, home and return are removed. Outside it, only backward is removed.
        if (setupWizard)
        {
            ImageButton button = findViewById(R.id.buttonHome_DeviceDeleteActivity);
            button.setEnabled(false);
            button.setVisibility(View.GONE);
            button = findViewById(R.id.buttonReturn_DeviceDeleteActivity);
            button.setEnabled(false);
            button.setVisibility(View.GONE);
        }
        else
        {
            ImageButton button = findViewById(R.id.buttonBackward_DeviceDeleteActivity);
            button.setEnabled(false);
            button.setVisibility(View.GONE);
        }

        deviceList = findViewById(R.id.listViewDevices_DeviceDeleteActivity);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View view, int pos, long id)
            {
                // The list is disabled until a task result path or the next onResume re-enables
                // it, so only one delete is started at a time.
                deviceList.setEnabled(false);

                DeviceInfo device = ((DeviceListAdapter.ViewHolder)view.getTag()).device;
                new DeleteDeviceTask(DeviceDeleteActivity.this, device).execute();
            }
        });
    }

    /**
     * Runs after onCreate on first start and each time the user comes back, so the list is built
     * here rather than in onCreate.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        reloadDevices();

        if (deviceList != null)
        {
            deviceList.setEnabled(true);
        }
    }

    /**
     * A showing progress dialog is dismissed before the state is saved, because a fragment
     * dismissal committed after that point throws IllegalStateException. It is therefore not
     * restored with the saved state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        if (progressDialog != null)
        {
            if (progressDialog.getDialog() != null && progressDialog.getDialog().isShowing())
            {
                progressDialog.dismiss();
            }
        }
        super.onSaveInstanceState(outState);
    }

    private class DeleteDeviceAdapter extends DeviceListAdapter
    {
        private DeleteDeviceAdapter(Context context, int layout, List<DeviceInfo> data)
        {
            super(context, layout, data);
        }

        @Override
        void bindViewHolder(ViewHolder holder)
        {
            // Nothing to show except the device names, which getView sets
        }

        /**
         * Builds rows from the image_with_text_item layout, so only iconView and detailView are
         * filled. The device stored in the holder is what the click listener reads back from the
         * row's tag.
         */
        @Override
        public View getView(int pos, View convert, ViewGroup parent)
        {
            ViewHolder holder;
            if (convert == null)
            {
                convert = ((Activity) context).getLayoutInflater().inflate(layoutResource, parent, false);
                holder = new ViewHolder();
                holder.iconView = convert.findViewById(R.id.imageView_ImageWithTextItem);
                holder.detailView = convert.findViewById(R.id.textView_ImageWithTextItem);
                convert.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convert.getTag();
            }
            holder.iconView.setImageResource(R.drawable.ic_trash);
            holder.device = getItem(pos);
            assert holder.device != null;
            holder.detailView.setText(holder.device.getDisplayName());
            return convert;
        }
    }

    /**
     * Runs the reachability check for one device and turns its Boolean result into the unpairing
     * steps below.
     */
    private class DeleteDeviceTask extends DeviceDiscovery.ReachabilityTask
    {
        private DeleteDeviceTask(Context context, DeviceInfo device)
        {
            super(context, device);
        }

        @Override
        @SuppressLint("SetJavaScriptEnabled")
        protected void onPostExecute(Boolean result)
        {
            // A null result would throw on unboxing.
            handleDeleteResult(result);
        }

        /**
         * Runs before the check and shows a cancelable progress dialog naming the device. Because
         * it can be cancelled, both result paths guard its dismissal.
         */
        @Override
        protected void onPreExecute()
        {
            progressDialog = new CustomDialogFragment();
            progressDialog.setCancelable(true);
            progressDialog.setShowsDialog(true);
            progressDialog.setIconResId(R.drawable.ic_info_dialog);
            progressDialog.setMessage1(context.getText(R.string.device_delete_activity_deleting_device_message));
            progressDialog.setMessage2(device.getDisplayName());
            progressDialog.setShowProgress(true);
            progressDialog.show(DeviceDeleteActivity.this.getSupportFragmentManager(), dialogTag);
        }

        /**
         * result serves both as the recorded availability and as the choice between the two
         * unpairing paths.
         */
        @SuppressLint("SetJavaScriptEnabled")
        protected void handleDeleteResult(Boolean result)
        {
            DeviceRegistry.getInstance(context).setAvailable(device.getHostName(), result);
            if (result)
            {
                // Clear the web storage of the reachable device's page before forgetting the pairing
                final WebView webView = new WebView(context);
                // The script is run only after the page has finished loading, so the storage
                // cleared is that page's.
                webView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        ValueCallback<String> callback = new ValueCallback<String>() {
                            void finishDeletion(String result)
                            {
                                // Only after the script has returned is the WebView shut down and
                                // destroyed, and then the pairing flag cleared and saved.
                                webView.getSettings().setJavaScriptEnabled(false);
                                webView.stopLoading();
                                webView.clearHistory();
                                webView.destroy();
                                DeviceRegistry.getInstance(context).setPaired(device.getHostName(), false);
                                DeviceRegistry.getInstance(context).save();
                                reloadDevices();
                                if (deviceList != null)
                                {
                                    deviceList.setEnabled(true);
                                }
                                // Dismissal can fail if the cancelable dialog was already closed
                                // or the activity state was saved; either case is ignored.
                                try
                                {
                                    progressDialog.dismiss();
                                }
                                catch (NullPointerException | IllegalStateException e)
                                {
                                    // The dialog may already be gone
                                }
                            }

                            @Override
                            public void onReceiveValue(String s)
                            {
                                finishDeletion(s);
                            }
                        };
                        // The string the script returns is passed to finishDeletion but not used
                        // there.
                        webView.evaluateJavascript("localStorage.clear();", callback);
                    }
                });
                // JavaScript and DOM storage must be enabled for localStorage.clear() to run
                // against the page's stored data. The page is requested over plain http on port
                // 8443 of the device's address.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.loadUrl("http://" + device.getIpAddress() + ":8443/");
            }
            else
            {
                // An unreachable device is unpaired locally without touching its stored web data.
                DeviceRegistry.getInstance(context).setPaired(device.getHostName(), false);
                DeviceRegistry.getInstance(context).save();
                reloadDevices();
                if (deviceList != null)
                {
                    deviceList.setEnabled(true);
                }
                try
                {
                    progressDialog.dismiss();
                }
                catch (NullPointerException | IllegalStateException e)
                {
                    // The dialog may already be gone
                }
            }
        }

    }

}
