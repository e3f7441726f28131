/*
 * Keeps an in-memory list of BLE devices for an AdapterView: add replaces any entry with the same
 * key, the remove methods filter by BleManager's connection state, and getView draws each row from
 * FitnessService's connection state. None of the mutators call notifyDataSetChanged, so a caller
 * that changes the list must do so before the view redraws. Button taps go to the single
 * OnDeviceClickListener set by setOnDeviceClickListener.
 */
package com.talronex.common.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.talronex.emsmaster.R;
import com.talronex.k21.fitness.service.FitnessService;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter of scanned BLE devices with a connect or disconnect button per row; holds at most
 * one entry per getKey() value.
 */
public class DeviceAdapter extends BaseAdapter {
    private Context context;
    private List<BleDevice> devices;
    private OnDeviceClickListener listener;

    public DeviceAdapter(Context context) {
        this.context = context;
        devices = new ArrayList<>();
    }

    public void add(BleDevice device) {
        // Removing first and appending after moves a re-scanned device to the end of the list
        // rather than keeping its old position.
        removeDuplicate(device);
        devices.add(device);
    }

    public void clear() {
        devices.clear();
    }

    public void removeConnectedDevices() {
        // Walks from the end, so removing index i never shifts an element that has not yet been
        // checked; a forward loop would skip the item after each removal.
        for (int index = devices.size() - 1; index >= 0; index--) {
            BleDevice bleDevice = devices.get(index);
            if (BleManager.getInstance().isConnected(bleDevice)) {
                devices.remove(index);
            }
        }
    }

    public void removeDisconnectedDevices() {
        for (int index = devices.size() - 1; index >= 0; index--) {
            BleDevice bleDevice = devices.get(index);
            if (!BleManager.getInstance().isConnected(bleDevice)) {
                devices.remove(index);
            }
        }
    }

    @Override
    public BleDevice getItem(int position) {
        // Out-of-range positions give null instead of throwing, and getView checks for that.
        if (position >= 0 && position < devices.size()) {
            return devices.get(position);
        } else {
            return null;
        }
    }

    public void removeDuplicate(BleDevice device) {
        for (int index = devices.size() - 1; index >= 0; index--) {
            BleDevice bleDevice = devices.get(index);
            // Compares on getKey(); a device whose getKey() is null throws here.
            if (device.getKey().equals(bleDevice.getKey())) {
                devices.remove(index);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder deviceViewHolder;
        // A recycled row already carries its DeviceViewHolder in the tag, so the findViewById
        // lookups run only when a row is first inflated.
        if (convertView != null) {
            deviceViewHolder = (DeviceViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(context, R.layout.adapter_device, null);
            deviceViewHolder = new DeviceViewHolder();
            convertView.setTag(deviceViewHolder);
            deviceViewHolder.nameView = convertView.findViewById(R.id.tvwName);
            deviceViewHolder.connectButton = convertView.findViewById(R.id.btnConnect);
        }
        BleDevice device = getItem(position);
        if (device != null) {
            boolean isConnected = FitnessService.getInstance().isConnected(device);
            String name = device.getName();
            deviceViewHolder.nameView.setText(name);
            // Both branches set colour and label, since a recycled row may still show the state of
            // the device it displayed before.
            if (isConnected) {
                deviceViewHolder.nameView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                deviceViewHolder.connectButton.setText(R.string.ble_disconnect);
            } else {
                deviceViewHolder.nameView.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
                deviceViewHolder.connectButton.setText(R.string.ble_connect);
            }
        }
        // The listener is reattached on every bind so that it captures this row's device, and
        // connection state is read again at tap time, so the button acts on the current state
        // rather than the state when the row was drawn.
        deviceViewHolder.connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    boolean isConnected = FitnessService.getInstance().isConnected(device);
                    if (isConnected) {
                        listener.onDisconnectClick(device);
                    } else {
                        listener.onConnectClick(device);
                    }
                }
            }
        });
        return convertView;
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        this.listener = listener;
    }

    public interface OnDeviceClickListener {
        void onDisconnectClick(BleDevice device);

        void onConnectClick(BleDevice device);
    }

    class DeviceViewHolder {
        TextView nameView;
        Button connectButton;
    }
}
