package com.solmerio.dhe_connect_app.controller;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.solmerio.dhe_connect_app.R;
import com.solmerio.dhe_connect_app.datastore.DeviceInfo;
import com.solmerio.dhe_connect_app.view.CustomTextView;
import com.solmerio.dhe_connect_app.view.CustomTextViewBold;

import java.util.List;

/**
 * Base class for the adapter populating the device lists.
 */
abstract class DeviceListAdapter extends ArrayAdapter<DeviceInfo> {
    /**
     * Used to buffer the list items view contents.
     */
    static class ViewHolder {
        DeviceInfo device;
        CustomTextViewBold nameView;
        CustomTextView statusView;

        // These optional side views are both initialized to null when creating a new view holder.
        ImageView iconView = null;
        CustomTextView detailView = null;
    }

    // Subclasses have to implement this method to populate the side views of the list items.
    abstract void bindViewHolder(ViewHolder viewHolder);

    // Common members so subclasses can access the essentials.
    Context context;
    int layoutResource;

    DeviceListAdapter(Context context, int layoutResource, List<DeviceInfo> devices) {
        super(context, layoutResource, devices);

        this.context = context;
        this.layoutResource = layoutResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Views and their holder are built once per inflated row and reused through the tag
        // afterwards.
        if (convertView == null) {
            Activity activity = (Activity)context;

            convertView = activity.getLayoutInflater().inflate(layoutResource, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.nameView = convertView.findViewById(R.id.textViewName_DeviceListItem);
            viewHolder.statusView = convertView.findViewById(R.id.textViewStatus_DeviceListItem);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.device = getItem(position);
        // Assertions are usually off on Android, so this documents that items are never null
        // rather than enforcing it.
        assert viewHolder.device != null;

        viewHolder.nameView.setText(viewHolder.device.getDisplayName());

        // Runs on every bind, recycled rows included, so subclasses must set or reset the optional
        // side views each time.
        bindViewHolder(viewHolder);

        return convertView;
    }
}
