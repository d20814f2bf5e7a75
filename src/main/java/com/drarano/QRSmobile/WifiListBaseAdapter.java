/*
 * Shows one row per Wi-Fi network name, each with a signal icon. For each row it finds the
 * matching raw scan entry in GlobalVariableSave's content list by searching for ">name<". It then
 * reads that text's SecurityType and SignalStrength tags to pick an open or locked icon at one of
 * four strengths. Names come from the "name" key of the maps given to the constructor.
 */
package com.drarano.QRSmobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.Utils.GlobalVariableSave;
import com.drarano.Utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WifiListBaseAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private Context context;

	/**
	 * Filled by the constructor with addAll, so later additions or removals in the caller's list
	 * do not change the row count.
	 */
	private List<Map<String, String>> aWifiListContent = new ArrayList<Map<String, String>>();

	public WifiListBaseAdapter(Context context,
			List<Map<String, String>> listWifiName) {
		aWifiListContent.addAll(listWifiName);
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return aWifiListContent.size();
	}

	@Override
	public Object getItem(int position) {
		return aWifiListContent.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row position.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// A new row is inflated on every call: the view passed in is not reused, and the holder is
		// not stored as a tag.
		v = inflater.inflate(R.layout.list_wifi_name, null);
		ViewHolder vh = new ViewHolder();

		vh.imageViewWifiStatus = (ImageView) v
				.findViewById(R.id.imageViewWifiSignal);
		vh.textviewWifiName = (TextView) v
				.findViewById(R.id.textViewListViewWifiName);
		vh.textviewWifiName.setText(aWifiListContent.get(position).get("name"));

		// Find the scan entry whose SSID matches this row
		String wifilistDatas = "";
		for (int i = 0; i < GlobalVariableSave.getContentWifiList().size(); i++) {
			if (GlobalVariableSave.getContentWifiList().get(i)
					.contains(">" + aWifiListContent.get(position).get("name")
							+ "<")) {
				LogUtils.e(GlobalVariableSave.getContentWifiList().get(i));
				wifilistDatas = GlobalVariableSave.getContentWifiList().get(i);
				break;
			}
		}
		// Open networks get the plain icons and every other type the _lock ones. The strength is
		// the text between the SignalStrength tags, so "60" lands in 51–75 and gets signal3.
		if (wifilistDatas.contains("<SecurityType>NONE</SecurityType>")) {
			LogUtils.d("No Password");
			if (wifilistDatas.contains("<SignalStrength>")) {
				LogUtils.d(wifilistDatas.split("<SignalStrength>")[1]
						.split("</SignalStrength>")[0]);

				String strSignal = wifilistDatas.split("<SignalStrength>")[1]
						.split("</SignalStrength>")[0];

				// Buckets are 76–100, 51–75, 26–50 and 1–25; 0, negatives and values above 100 set
				// no icon.
				if (Integer.parseInt(strSignal) <= 100
						&& Integer.parseInt(strSignal) > 75)
					vh.imageViewWifiStatus
							.setImageResource(R.drawable.signal4);
				else if (Integer.parseInt(strSignal) <= 75
						&& Integer.parseInt(strSignal) > 50)
					vh.imageViewWifiStatus
							.setImageResource(R.drawable.signal3);
				else if (Integer.parseInt(strSignal) <= 50
						&& Integer.parseInt(strSignal) > 25)
					vh.imageViewWifiStatus
							.setImageResource(R.drawable.signal2);
				else if (Integer.parseInt(strSignal) <= 25
						&& Integer.parseInt(strSignal) > 0)
					vh.imageViewWifiStatus
							.setImageResource(R.drawable.signal1);
			}
		} else if (!wifilistDatas.contains("<SecurityType>NONE</SecurityType>")) {
			LogUtils.d("Password");
			if (wifilistDatas.contains("<SignalStrength>")) {
				LogUtils.d(wifilistDatas.split("<SignalStrength>")[1]
						.split("</SignalStrength>")[0]);
				String strSignal = wifilistDatas.split("<SignalStrength>")[1]
						.split("</SignalStrength>")[0];
				if (Integer.parseInt(strSignal) <= 100
						&& Integer.parseInt(strSignal) > 75)
					vh.imageViewWifiStatus
							.setImageResource(R.drawable.signal4_lock);
				else if (Integer.parseInt(strSignal) <= 75
						&& Integer.parseInt(strSignal) > 50)
					vh.imageViewWifiStatus
							.setImageResource(R.drawable.signal3_lock);
				else if (Integer.parseInt(strSignal) <= 50
						&& Integer.parseInt(strSignal) > 25)
					vh.imageViewWifiStatus
							.setImageResource(R.drawable.signal2_lock);
				else if (Integer.parseInt(strSignal) <= 25
						&& Integer.parseInt(strSignal) > 0)
					vh.imageViewWifiStatus
							.setImageResource(R.drawable.signal1_lock);
			}
		}
		return v;
	}

	/**
	 * Holds the two row views found in getView; a new one is made per call.
	 */
	class ViewHolder {
		TextView textviewWifiName;
		ImageView imageViewWifiStatus;

	}
}
