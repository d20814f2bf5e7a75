/*
 * Feeds device names to a list view, one row per name, and can mark one row with a pressed-button
 * background. The highlighted row is fixed by position when the adapter is built, so moving the
 * highlight means building a new adapter.
 */
package com.drarano.QRSmobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DeviceListBaseAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<String> deviceName;
    private int selectedDevice;

    /**
     * The names are copied into a new list, so later changes to the caller's list never reach this
     * adapter. A selected index of -1, or any value outside 0..size-1, highlights no row.
     */
    public DeviceListBaseAdapter(Context context, ArrayList<String> list, int selectedDeviceInteger){
        this.context = context;
        deviceName = new ArrayList<String>();
        deviceName.addAll(list);
        this.selectedDevice = selectedDeviceInteger;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return deviceName.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceName.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        view = inflater.inflate(R.layout.list_device, null);
        ViewHolder holder = new ViewHolder();
        holder.textDeviceName = (TextView) view.findViewById(R.id.textViewDeviceName);
        holder.textDeviceName.setText((deviceName.get(position)));
        if(position == selectedDevice) {
            holder.textDeviceName.setBackgroundResource(R.drawable.custombtn_down);
        }
        return view;
    }

    class ViewHolder{
        TextView textDeviceName;
    }



}
