/*
 * Collects the password for the Wi-Fi network chosen earlier and stores it in GlobalVariableSave
 * before moving on. The network's SSID is shown read-only. Next checks the input against the
 * network's security type. It then either stores the plain text as the password, or loads a local
 * HTML page into a WebView that can reach this activity as the JavaScript object ToAndroid to read
 * the password and private key and pass back a value through SetPasswordByAES. The selected mode
 * decides the next page, and the back key asks before ending the whole process.
 */
package com.drarano.QRSmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drarano.Utils.GlobalVariableSave;
import com.drarano.Utils.LogUtils;

@SuppressLint("JavascriptInterface")
public class SelectedWifiPasswordPageActivity extends Activity implements
		View.OnClickListener {

	private TextView textTitle;
	
	private EditText editTextSSID;
	private EditText editTextPassword;
	
	private Button buttonNext;
	private Button buttonBack;
	
	/**
	 * Reused for each navigation below. It only holds the intent long enough to start the next
	 * activity.
	 */
	private Intent intentChangePage;
	
	private WebView webViewAES;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selected_wifi_password_page);
		
		setView();
		setWifiNetworkName();
		// Removes the literal "(2.4GHz)" from the title text set by the layout; a title without it
		// is left unchanged.
		textTitle.setText(textTitle.getText().toString().replace("(2.4GHz)", ""));
		
		buttonBack.setOnClickListener(this);
		buttonNext.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Confirms before exiting: Yes kills this app's own process instead of going back a page,
		// and returning true stops the default back handling from also running.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.exit_message)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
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
	
	private void setView() {
		textTitle = (TextView) findViewById(R.id.textViewSelectedWifiPasswordPageTitle);
		
		editTextSSID = (EditText) findViewById(R.id.editTextSelectedWifiPasswordPageSSID);
		editTextPassword = (EditText) findViewById(R.id.editTextSelectedWifiPasswordPagePassword);
		
		buttonNext = (Button) findViewById(R.id.buttonSelectedWifiPasswordPageNext);
		buttonBack = (Button) findViewById(R.id.buttonSelectedWifiPasswordPageBack);
		
		webViewAES = (WebView) findViewById(R.id.webViewSelectedWifiPasswordPage);
		webViewAES.getSettings().setJavaScriptEnabled(true);
		// Scripts in the page see this activity under the name ToAndroid and can call the methods
		// marked @JavascriptInterface.
		webViewAES.addJavascriptInterface(this, "ToAndroid");
	}
	
	private void setWifiNetworkName() {
		// The SSID comes from the earlier selection, so it can neither be focused nor edited here;
		// gray text marks it as fixed.
		editTextSSID.setFocusable(false);
		editTextSSID.setEnabled(false);
		editTextSSID.setTextColor(Color.GRAY);
		editTextSSID.setText(GlobalVariableSave.getSelectedWifiSSID());
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonSelectedWifiPasswordPageBack:
			// Back goes to mode selection and finishes this page so it is not left on the back
			// stack.
			intentChangePage = new Intent(this, SelectModePageActivity.class);
			startActivity(intentChangePage);
			finish();
			break;
		case R.id.buttonSelectedWifiPasswordPageNext:

			// A security type containing "WEP" only needs hex characters, with no length rule.
			// Every other type needs 8 to 63 characters, so 7 is refused and 63 accepted.
			if (GlobalVariableSave.getSelectedWifiSecurityType().contains(
					"WEP"))
				if (mCheckWEPkey(editTextPassword.getText().toString()) == true)
					new AlertDialog.Builder(this)
							.setMessage(
									this.getString(R.string.INVALID_WEP_KEY))
							.setPositiveButton(this.getString(R.string.ok),
									null).show();
				else{
					// onClick already runs on the UI thread, so runOnUiThread runs this block at
					// once.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// With new auth, the plain password is kept and the encoding page is
							// loaded; the selected password is then set only through
							// SetPasswordByAES. With old auth, the plain text is stored as both
							// values.
							if (GlobalVariableSave.getNewAuthOrOldAuth()) {
								GlobalVariableSave.setSelectedWifiPasswordNotHashed(editTextPassword.getText().toString());
								webViewAES.loadUrl("file:///android_asset/AESEnCodeHtml.html");
							}else{
								GlobalVariableSave.setSelectedWifiPasswordNotHashed(editTextPassword.getText().toString());
								GlobalVariableSave.setSelectedWifiPassword(editTextPassword.getText().toString());
							}
							// Mode 1 leads to the router password page, any other mode to the
							// Wi-Fi settings page; finish drops this page from the back stack.
							if (GlobalVariableSave.getSelectedMode() == 1) {
								intentChangePage = new Intent(
										SelectedWifiPasswordPageActivity.this,
										RouterPasswordPageActivity.class);
								startActivity(intentChangePage);
								finish();
							} else {
								intentChangePage = new Intent(
										SelectedWifiPasswordPageActivity.this,
										WifiSettingsPageActivity.class);
								startActivity(intentChangePage);
								finish();
							}
						}
					});					
				}
			else {
				// Lengths 8 through 63 pass, and the storing and navigation that follow match the
				// WEP branch.
				if (editTextPassword.getText().toString().length() < 8
						|| editTextPassword.getText().toString().length() > 63)
					new AlertDialog.Builder(this)
							.setMessage(
									this.getString(R.string.warning_length_password))
							.setPositiveButton(this.getString(R.string.ok),
									null).show();			
				else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (GlobalVariableSave.getNewAuthOrOldAuth()) {
								GlobalVariableSave.setSelectedWifiPasswordNotHashed(editTextPassword.getText().toString());
								webViewAES.loadUrl("file:///android_asset/AESEnCodeHtml.html");
							}else{
								GlobalVariableSave.setSelectedWifiPasswordNotHashed(editTextPassword.getText().toString());
								GlobalVariableSave.setSelectedWifiPassword(editTextPassword.getText().toString());
							}
							if (GlobalVariableSave.getSelectedMode() == 1) {
								intentChangePage = new Intent(
										SelectedWifiPasswordPageActivity.this,
										RouterPasswordPageActivity.class);
								startActivity(intentChangePage);
								finish();
							} else {
								intentChangePage = new Intent(
										SelectedWifiPasswordPageActivity.this,
										WifiSettingsPageActivity.class);
								startActivity(intentChangePage);
								finish();
							}
						}
					});
				}
			}
			break;
		}
		
		
	}
	
	/**
	 * Returns the live text of the password field, so it reflects every edit made up to the call.
	 */
	@JavascriptInterface
	public String GetPasswordToJS(){
		LogUtils.d("GetPasswordToJS", "[GetPasswordToJS]");
		return editTextPassword.getText().toString();
	}
	
	/**
	 * Returns the same password text as GetPasswordToJS and sets nothing.
	 */
	@JavascriptInterface
	public String SetPasswordToJS(){
		LogUtils.d("GetPasswordToJS", "[SetPasswordToJS]");
		return editTextPassword.getText().toString();
	}
	
	/**
	 * Hands the stored private key to the page.
	 */
	@JavascriptInterface
	public String GetPrivateKeyToJS(){
		LogUtils.d("[GetPrivateKeyToJS]");
		return GlobalVariableSave.getPrivateKey();		
	}
	/**
	 * In the new-auth flow this is where the selected password is set; the string from the page is
	 * stored unchanged.
	 */
	@JavascriptInterface
	public void SetPasswordByAES(String strPasswordByAES){
		LogUtils.e("###########[SetPasswordByAESFromJS]");
		GlobalVariableSave.setSelectedWifiPassword(strPasswordByAES);	
	}
	
	// Returns true when the key contains a character that is not a hex digit
	private boolean mCheckWEPkey(String key) {
		// An empty key skips the loop and returns false, so it passes; "12AbG" stops at 'G' and
		// returns true.
		boolean hasNonHexDigit = false;

		if (key.length() > 0) {
			for (int i = 0; i < key.length(); i++) {
				if (((key.charAt(i) < '0') || (key.charAt(i) > '9'))
						&& ((key.charAt(i) < 'A') || (key.charAt(i) > 'F'))
						&& ((key.charAt(i) < 'a') || (key.charAt(i) > 'f'))) {
					hasNonHexDigit = true;
					break;
				}
			}
		}
		return hasNonHexDigit;
	}
}
