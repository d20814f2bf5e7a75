/*
 * Collects the Wi-Fi SSID and password to configure and sends the user onward once the values pass
 * validation. onCreate binds the views, loads the stored values, replaces them in Repeater mode,
 * and then asks the device for its smart-connect status on a background thread. The answer is kept
 * in smartConnect and copied into GlobalVariableSave. In onClick it decides which page comes next,
 * and the hardware back key asks for confirmation before it ends the whole process.
 */
package com.drarano.QRSmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drarano.Utils.GlobalVariableSave;
import com.drarano.Utils.LogUtils;
import com.drarano.methods.HNAPMethods;

public class WifiSettingsPageActivity extends Activity implements View.OnClickListener{
	
	private TextView textViewTitle;
	
	private EditText editTextSSID, editTextPassword;
	private Button buttonNext, buttonBack;
	
	private Intent intentChangePage;
	/**
	 * Stays false until the background GetSmartConnect call reports success, so a Next tap before
	 * that call finishes sees false.
	 */
	private boolean smartConnect = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_settings_page);
		
		// setView must run first, because setValue and the Repeater branch write into the fields
		// it assigns.
		setView();
		setValue();
		
		// Runs after setValue so the Repeater values replace the stored ones; for example, a
		// selected network "Home" becomes "Home-EXT" unless the selected MVE string contains
		// "360".
		if (GlobalVariableSave.getSelectedModeString().contains("Repeater")) {
			textViewTitle.setText(getString(R.string.review_profile_page_selected_wifi_ssid).replace(":", ""));
			
			if (!GlobalVariableSave.getSelectedMVE().contains("360"))
				editTextSSID.setText(GlobalVariableSave.getSelectedWifiSSID()+"-EXT");
			else
				editTextSSID.setText(GlobalVariableSave.getSelectedWifiSSID());
			
			editTextPassword.setText(GlobalVariableSave.getSelectedWifiPasswordNotHashed());
		}
		
		getSmartConnection();
		
		buttonNext.setOnClickListener(this);
		buttonBack.setOnClickListener(this);
	}
	
	private void setView(){
		textViewTitle = (TextView)findViewById(R.id.textViewWifiSettingPageTitle);
		editTextSSID = (EditText)findViewById(R.id.editTextWifiSettingPageSSID);
		editTextPassword = (EditText)findViewById(R.id.editTextWifiSettingPagePassword);
		buttonNext = (Button)findViewById(R.id.buttonWifiSettingPageNext);
		buttonBack = (Button)findViewById(R.id.buttonWifiSettingPageBack);
	}
	
	/**
	 * A progress dialog that cannot be cancelled blocks the screen while the query runs; each
	 * outcome (success, another reply or an exception) dismisses it and records the result in both
	 * smartConnect and GlobalVariableSave.
	 */
	private void getSmartConnection(){
		
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage(getString(R.string.loading_please_wait));
		pd.show();
		
		new Thread(new Runnable() {
			public void run() {
				try {
					String result = HNAPMethods.GetSmartConnect();
					
					// Only a response containing the literal ">OK<" turns smart connect on; any
					// other reply turns it off, and a null result throws and is handled in the
					// catch, also as off.
					if (result.contains(">OK<")) {
						smartConnect = true;
						
						GlobalVariableSave.setSmartConnect(true);
						// Views may only be touched on the UI thread
						runOnUiThread(new Runnable() {
							public void run() {
								textViewTitle.setText(R.string.wifi_setting_page_title_smart);
							}
						});
					}
					else {
						smartConnect = false;
						
						GlobalVariableSave.setSmartConnect(false);
					}
					
					pd.dismiss();
				} catch (Exception e) {
					LogUtils.printStackTrace(e);
					pd.dismiss();
					smartConnect = false;
					
					GlobalVariableSave.setSmartConnect(false);
				}
			}
		}).start();
	}
	
	private void setValue(){
		editTextSSID.setText(GlobalVariableSave.getWifiSSID());
		editTextPassword.setText(GlobalVariableSave.getWifiPassword());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Yes kills the whole app process instead of going back a page; No only closes the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setMessage(R.string.exit_message).setCancelable(false)
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					dialog.dismiss();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}).setNegativeButton(getString(R.string.no), null).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View view){
		switch(view.getId()){
		case R.id.buttonWifiSettingPageNext :
			// The checks run in order: blank SSID, blank password, then a password length outside
			// 8 to 63 characters, so 7 characters is rejected and 63 passes; values are saved only
			// after all three pass.
			if (editTextSSID.getText().toString().equals(""))
				new AlertDialog.Builder(this).setMessage(getString(R.string.warning_blank_ssid))
					.setPositiveButton(getString(R.string.ok), null).show();
			else if (editTextPassword.getText().toString().equals(""))
				new AlertDialog.Builder(this).setMessage(getString(R.string.warning_blank_password))
					.setPositiveButton(getString(R.string.ok), null).show();
			else if (editTextPassword.getText().toString().length()<8 || editTextPassword.getText().toString().length()>63)
				new AlertDialog.Builder(this).setMessage(getString(R.string.warning_length_password))
					.setPositiveButton(getString(R.string.ok), null).show();
			else{
				// With smart connect on, the 5G SSID and password are set to empty and the 5 GHz
				// settings page is skipped.
				if (smartConnect) {
					GlobalVariableSave.setWifiSSIDAndPassword(editTextSSID.getText().toString(), editTextPassword.getText().toString());
					GlobalVariableSave.setWifiSSIDAndPassword5G("", "");
					
					intentChangePage = new Intent(this, RouterPasswordPageActivity.class);
					startActivity(intentChangePage);
					finish();
				}
				else {
					// When getFrequency5G is true the 5 GHz settings page comes next; otherwise
					// the router password page does.
					if (GlobalVariableSave.getFrequency5G()) {
						GlobalVariableSave.setWifiSSIDAndPassword(editTextSSID.getText().toString(), editTextPassword.getText().toString());
						
						intentChangePage = new Intent(this, WifiSettings5GPageActivity.class);
						startActivity(intentChangePage);
						finish();
					}
					else{
						GlobalVariableSave.setWifiSSIDAndPassword(editTextSSID.getText().toString(), editTextPassword.getText().toString());
						
						intentChangePage = new Intent(this, RouterPasswordPageActivity.class);
						startActivity(intentChangePage);
						finish();
					}
				}
			}
			
			break;
		case R.id.buttonWifiSettingPageBack :
			// Returns to mode selection without the exit prompt that the hardware back key shows.
			intentChangePage = new Intent(this, SelectModePageActivity.class);
			startActivity(intentChangePage);
			finish();
			
			break;
		}
	}
}
