/*
 * Lets the user enter the 5 GHz network name and password, prefilled from the stored 5G values or,
 * in repeater mode, from the network chosen earlier. Next checks the fields and saves them with
 * setWifiSSIDAndPassword5G. It then moves to a second 5 GHz page or to the router password page,
 * depending on how many radio IDs are stored. Back returns to the Wi-Fi settings page; the back
 * key asks before ending the process.
 */
package com.drarano.QRSmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drarano.Utils.GlobalVariableSave;

public class WifiSettings5GPageActivity extends Activity implements
		View.OnClickListener {

	private TextView textViewTitle;

	private EditText editTextSSID, editTextPassword;
	private Intent intentChangePage;
	private Button buttonNext, buttonBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_settings_5g_page);

		setView();
		// setValue has to run before the repeater block so that the block's values replace the
		// stored ones.
		setValue();

		// In repeater mode the SSID becomes the chosen network's name plus "-EXT5G", so "Home"
		// becomes "Home-EXT5G", unless the MVE string contains "360", in which case the name is
		// kept as is. The password is the plain text kept by the password page.
		if (GlobalVariableSave.getSelectedModeString().contains("Repeater")) {
			textViewTitle.setText(this.getString(R.string.ext_networkname5g)
					.replace(":", ""));
			if(!GlobalVariableSave.getSelectedMVE().contains("360")){
				editTextSSID.setText(GlobalVariableSave.getSelectedWifiSSID() + "-EXT5G");
			}
			else{
				editTextSSID.setText(GlobalVariableSave.getSelectedWifiSSID());	
			}
			editTextPassword.setText(GlobalVariableSave.getSelectedWifiPasswordNotHashed());
		}

		buttonNext.setOnClickListener(this);
		buttonBack.setOnClickListener(this);
	}

	private void setView() {
		textViewTitle = (TextView) findViewById(R.id.textViewWifiSetting5GPageTitle);
		editTextSSID = (EditText) findViewById(R.id.editTextWifiSetting5GPageSSID);
		editTextPassword = (EditText) findViewById(R.id.editTextWifiSetting5GPagePassword);
		buttonNext = (Button) findViewById(R.id.buttonWifiSetting5GPageNext);
		buttonBack = (Button) findViewById(R.id.buttonWifiSetting5GPageBack);
	}

	private void setValue() {
		editTextSSID.setText(GlobalVariableSave.getWifiSSID5G());
		editTextPassword.setText(GlobalVariableSave.getWifiPassword5G());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Yes kills the app's process instead of returning a page; returning true consumes the key
		// whichever button is pressed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.exit_message)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									int pid = android.os.Process.myPid();
									android.os.Process.killProcess(pid);
								}
							})
					.setNegativeButton(getString(R.string.no), null).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonWifiSetting5GPageNext:
			// Checks stop at the first failure, in the order blank SSID, blank password, then
			// length outside 8–63; each failure shows a dialog and stays on the page.
			if (editTextSSID.getText().toString().equals("")) {
				new AlertDialog.Builder(this)
						.setMessage(
								this.getString(R.string.warning_blank_ssid))
						.setPositiveButton(this.getString(R.string.ok), null)
						.show();
			} else if (editTextPassword.getText().toString().equals("")) {
				new AlertDialog.Builder(this)
						.setMessage(
								this.getString(R.string.warning_blank_password))
						.setPositiveButton(this.getString(R.string.ok), null)
						.show();
			} else if (editTextPassword.getText().toString().length() < 8
					|| editTextPassword.getText().toString().length() > 63) {
				new AlertDialog.Builder(this)
						.setMessage(
								this.getString(R.string.warning_length_password))
						.setPositiveButton(this.getString(R.string.ok), null)
						.show();
			} else {
				// Radio IDs are separated by "@". Three or more pieces, such as "a@b@c", go to the
				// second 5 GHz page; fewer, including an empty string (one piece), go to the
				// router password page. The fields are saved first in both cases.
				String[] splitRadioIDs = GlobalVariableSave.getRadioIDs()
						.split("@");

				if (splitRadioIDs.length >= 3) {
					GlobalVariableSave.setWifiSSIDAndPassword5G(editTextSSID.getText()
							.toString(), editTextPassword.getText().toString());

					intentChangePage = new Intent(
							WifiSettings5GPageActivity.this,
							WifiSettings5GTwoPageActivity.class);
					startActivity(intentChangePage);
					finish();
				} else {
					GlobalVariableSave.setWifiSSIDAndPassword5G(editTextSSID.getText()
							.toString(), editTextPassword.getText().toString());
					intentChangePage = new Intent(
							WifiSettings5GPageActivity.this,
							RouterPasswordPageActivity.class);
					startActivity(intentChangePage);
					finish();
				}

			}
			break;
		case R.id.buttonWifiSetting5GPageBack:
			// Back returns to Wi-Fi settings without saving the fields.
			intentChangePage = new Intent(WifiSettings5GPageActivity.this,
					WifiSettingsPageActivity.class);
			startActivity(intentChangePage);
			finish();
			break;
		default:
			break;
		}
	}

}
