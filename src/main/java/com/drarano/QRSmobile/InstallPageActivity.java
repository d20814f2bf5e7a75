/*
 * Setup step that reads the router's current WAN and wireless settings over HNAP, then sends the
 * user to the next setup page according to the WAN mode found. Next starts a worker that stores
 * the radio IDs, then posts to the main thread, which starts a second worker. That worker fetches
 * settings, takes each enabled radio's key from its security reply and decodes 128-character keys.
 * It then triggers the router's WAN check and opens the Wi-Fi settings or PPPoE password page. A
 * WebView reaches this activity from JavaScript as ToAndroid, with RadioID, set by the worker,
 * choosing which password the bridge reads or stores.
 */
package com.drarano.QRSmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

import com.drarano.Utils.GlobalVariableSave;
import com.drarano.Utils.LogUtils;
import com.drarano.methods.HNAPMethods;
import com.drarano.router.hnap.data.Device;

public class InstallPageActivity extends Activity implements View.OnClickListener {

	private Button buttonBack, buttonNext;
	private Intent intentChangePage;
	/**
	 * RadioID is "2.4", "5" or "PPPoE" once the worker runs, and stays "" if it never matches; the
	 * temp fields hold keys cut from the security replies, and RadioIDs is the "@"-separated radio
	 * list.
	 */
	private String RadioID = "", tempPassword24G = "", tempPassword5G = "",RadioIDs = "";
	private Handler handler = new Handler();
	private WebView mWebView_AES;
	/**
	 * Fixed values copied into GlobalVariableSave when Next is pressed.
	 */
	private int modeNow = 2;
	private String chooseMode = "WirelessRouter";
	private boolean PPPoEAlready = true;

	@Override
	@SuppressLint("JavascriptInterface")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_install_page);

		// find View
		findView();
		// set button listener
		buttonBack.setOnClickListener(this);
		buttonNext.setOnClickListener(this);
	}

	private void findView() {

		buttonBack = (Button) findViewById(R.id.backbtn);
		buttonNext = (Button) findViewById(R.id.nextbtn);
		mWebView_AES = (WebView) findViewById(R.id.webViewInstallPage);
		mWebView_AES.getSettings().setJavaScriptEnabled(true);
		// Page script in this WebView can call the @JavascriptInterface methods below on the
		// object named ToAndroid; those calls arrive on a WebView thread, not the main thread.
		mWebView_AES.addJavascriptInterface(InstallPageActivity.this, "ToAndroid");

	}

	/**
	 * This function overrides software's back key
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {

		// if you press back key, you will receive a notification whether you
		// want to exit or not
		case KeyEvent.KEYCODE_BACK:

			// Back here does not return to the previous page: yes kills the whole process, and the
			// on-screen back button is the way to SelectModePageActivity.
			new AlertDialog.Builder(InstallPageActivity.this)
					.setMessage(R.string.exit_message)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									android.os.Process
											.killProcess(android.os.Process
													.myPid());
								}
							})
					.setNegativeButton(getString(R.string.no), null).show();

			return true;

		default:
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// click back button, go to page of SelectModePageActivity
		case R.id.backbtn:

			intentChangePage = new Intent(InstallPageActivity.this,
					SelectModePageActivity.class);
			startActivity(intentChangePage);
			InstallPageActivity.this.finish();

			break;
		// click next button
		case R.id.nextbtn:

			// Earlier Wi-Fi values are cleared before the reads below refill them, and the fixed
			// mode is stored for later pages.
			GlobalVariableSave.resetWifiVariable();
			GlobalVariableSave.setSelectedMode(modeNow);
			GlobalVariableSave.setSelectedModeString(chooseMode);

			// show a processing dialog to let user wait
			final ProgressDialog pd = new ProgressDialog(
					InstallPageActivity.this);
			pd.setMessage(getString(R.string.loading_please_wait));
			// Non-cancelable, so the user waits until the second worker dismisses it on one of its
			// exit paths.
			pd.setCancelable(false);
			pd.show();

			// start thread to do some work
			new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						// get wlan's radio
						GlobalVariableSave.setRadioIDs(HNAPMethods
								.GetWLanRadios());
					} catch (Exception e) {
						// A failed radio query is only logged, and the code goes on with whatever
						// radio list GlobalVariableSave already holds.
						LogUtils.printStackTrace(e);
					}

					RadioIDs = GlobalVariableSave.getRadioIDs();

					// Any radio ID containing "5G" sets the 5 GHz flag; this is a plain substring
					// test on the whole list.
					if (RadioIDs.contains("5G")) {
						GlobalVariableSave.setFrequency5G(true);
					} else {
						GlobalVariableSave.setFrequency5G(false);
					}
					// Posts to the main thread only to start another thread, so the HNAP calls
					// below still run off the main thread.
					handler.post(new Runnable() {

						@Override
						public void run() {
							new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										// A failed WAN read is logged and the flow carries on with
										// the radio reads.
										HNAPMethods.GetWanSettings();
									} catch (Exception e1) {
										LogUtils.printStackTrace(e1);
									}

									try {
										// Every radio's settings are fetched before any security
										// read; splitting on "@" gives one ID per radio.
										for (int i = 0; i < RadioIDs.split("@").length; i++) {
											// get wlan's setting
											HNAPMethods.GetWLanRadioSettings(RadioIDs
													.split("@")[i]);
										}

										for (int i = 0; i < RadioIDs.split("@").length; i++) {

											String tempSecurity = HNAPMethods
													.GetWLanRadioSecurity(RadioIDs
															.split("@")[i]);

											// IDs with "2.4" or "24" count as 2.4 GHz, checked
											// first, and other IDs with "5" count as 5 GHz; only
											// replies with <Enabled>true</Enabled> are used. The
											// key is the text between the first <Key> and </Key>,
											// so a reply holding "<Key>abc</Key>" yields "abc".
											if ((RadioIDs.split("@")[i]
													.contains("2.4") || RadioIDs
													.split("@")[i]
													.contains("24"))
													&& tempSecurity.contains("<Enabled>true</Enabled>")) {
												RadioID = "2.4";
												tempPassword24G = tempSecurity.split("<Key>")[1]
														.split("</Key>")[0];
											} else if ((RadioIDs.split("@")[i]
													.contains("5"))
													&& tempSecurity.contains("<Enabled>true</Enabled>")) {
												RadioID = "5";
												tempPassword5G = tempSecurity.split("<Key>")[1]
														.split("</Key>")[0];
											}

											// If either band's key so far is 128 characters, only
											// the current radio's band is stored, run through
											// Device.Decode when its own key has that length;
											// otherwise both bands are stored raw on every pass,
											// each keeping its current SSID.
											if (tempPassword24G.length() == 128
													|| tempPassword5G.length() == 128) {
												if ((RadioIDs.split("@")[i]
														.contains("2.4") || RadioIDs
														.split("@")[i]
														.contains("24"))) {
													GlobalVariableSave
															.setWifiSSIDAndPassword(
																	GlobalVariableSave
																			.getWifiSSID(),
																	tempPassword24G.length() == 128 ? Device.Decode(tempPassword24G) : tempPassword24G);
												} else {
													GlobalVariableSave
															.setWifiSSIDAndPassword5G(
																	GlobalVariableSave
																			.getWifiSSID5G(),
																	tempPassword5G.length() == 128 ? Device.Decode(tempPassword5G) : tempPassword5G);
												}
											} else {
												GlobalVariableSave
														.setWifiSSIDAndPassword(
																GlobalVariableSave
																		.getWifiSSID(),
																tempPassword24G);
												GlobalVariableSave
														.setWifiSSIDAndPassword5G(
																GlobalVariableSave
																		.getWifiSSID5G(),
																tempPassword5G);

											}
										}

										// With the new auth flag and a non-empty PPPoE password,
										// the stored password is replaced by its decoded form, and
										// RadioID becomes "PPPoE" so the bridge serves and
										// receives that password.
										if (GlobalVariableSave
												.getNewAuthOrOldAuth()
												&& !"".equals(GlobalVariableSave
														.getPPPoEPassword())) {
											RadioID = "PPPoE";
											GlobalVariableSave
													.setPPPoEPassword(Device
															.Decode(GlobalVariableSave
																	.getPPPoEPassword()));
										}

										// A trigger reply containing ERROR_WANLinkDown shows the
										// connect-to-internet warning and keeps the user on this
										// page.
										if (HNAPMethods
												.setTriggerADIC()
												.contains(
														"ERROR_WANLinkDown")) {
											pd.dismiss();
											handler.post(new Runnable() {
												@Override
												public void run() {
													new AlertDialog.Builder(
															InstallPageActivity.this)
															.setMessage(
																	getString(R.string.warning_connect_to_internet))
															.setPositiveButton(
																	getString(R.string.ok),
																	null)
															.show();
												}
											});

										} else {
											// Exactly "DHCP" sets WANtype and opens Wi-Fi
											// settings; a mode containing "PPPoE" sets WANtype and
											// opens the PPPoE password page. A mode containing
											// "Unknown" opens Wi-Fi settings without setting
											// WANtype, and any other mode stays here.
											if (GlobalVariableSave
													.getRouterMode().equals(
															"DHCP")) {

												GlobalVariableSave
														.setWANtype(GlobalVariableSave
																.getRouterMode());
												pd.dismiss();
												handler.post(new Runnable() {

													@Override
													public void run() {

														intentChangePage = new Intent(
																InstallPageActivity.this,
																WifiSettingsPageActivity.class);
														startActivity(intentChangePage);
														InstallPageActivity.this
																.finish();
													}
												});

											} else if (GlobalVariableSave
													.getRouterMode().contains(
															"PPPoE")) {

												GlobalVariableSave
														.setWANtype(GlobalVariableSave
																.getRouterMode());
												pd.dismiss();

												handler.post(new Runnable() {

													@Override
													public void run() {
														intentChangePage = new Intent(
																InstallPageActivity.this,
																PPPoEPassowrdPageActivity.class);
														startActivity(intentChangePage);
														InstallPageActivity.this
																.finish();

													}
												});

											} else if (GlobalVariableSave
													.getRouterMode().contains(
															"Unknown")) {
												pd.dismiss();
												handler.post(new Runnable() {

													@Override
													public void run() {

														intentChangePage = new Intent(
																InstallPageActivity.this,
																WifiSettingsPageActivity.class);
														startActivity(intentChangePage);
														InstallPageActivity.this
																.finish();
													}
												});
											}
										}
										// Covers paths that did not dismiss the dialog already,
										// such as a mode matching none of the checks.
										pd.dismiss();

									} catch (Exception e) {
										// Any exception in the reads, the key cutting (for example
										// an enabled reply with no <Key>, which leaves index 1 out
										// of range) or the mode checks ends here with the same
										// warning as a down WAN link.
										LogUtils.printStackTrace(e);
										pd.dismiss();
										handler.post(new Runnable() {
											@Override
											public void run() {
												new AlertDialog.Builder(
														InstallPageActivity.this)
														.setMessage(
																getString(R.string.warning_connect_to_internet))
														.setPositiveButton(
																getString(R.string.ok),
																null).show();
											}
										});
									}
								}
							}).start();

						}
					});
				}
			}).start();
		}
	}

	/**
	 * If the 2.4G radio was chosen, get 2.4G password. Else if 5G, get 5G
	 * password. Otherwise get the PPPoE password.
	 * 
	 * @return password
	 */
	@JavascriptInterface
	public String GetPasswordToJS() {

		// "2.4" is tested before "5"; any other RadioID, including "PPPoE" and the initial "",
		// returns the stored PPPoE password.
		if (RadioID.contains("2.4")) {
			return tempPassword24G;
		} else if (RadioID.contains("5")) {
			return tempPassword5G;
		} else {
			LogUtils.e("PPPoE Hash");
			return GlobalVariableSave.getPPPoEPassword();
		}
	}

	/**
	 * Get private key
	 * 
	 * @return private key
	 */
	@JavascriptInterface
	public String GetPrivateKeyToJS() {
		LogUtils.d("[GetPrivateKeyToJS]mPrivateKey requested");
		// Returns the private key held in GlobalVariableSave to page script; only the request is
		// logged, not the key.
		return GlobalVariableSave.getPrivateKey();
	}

	/**
	 * Receive the password decrypted from AES in JavaScript
	 */
	@JavascriptInterface
	public void GetPasswordByAES(String mPassword) {
		LogUtils.e("###########[GetPasswordByAESFromJS]GetPasswordByAES received");
		// Uses the same RadioID tests as GetPasswordToJS, so the value from script replaces the
		// 2.4 GHz password, the 5 GHz password or, for any other RadioID, the PPPoE password;
		// SSIDs stay as they are.
		if (RadioID.contains("2.4")) {
			GlobalVariableSave.setWifiSSIDAndPassword(
					GlobalVariableSave.getWifiSSID(), mPassword);
		} else if (RadioID.contains("5")) {
			GlobalVariableSave.setWifiSSIDAndPassword5G(
					GlobalVariableSave.getWifiSSID5G(), mPassword);
		} else {
			PPPoEAlready = false;
			LogUtils.e("InstallPage SetPPPoE:"+RadioID);
			GlobalVariableSave.setPPPoEPassword(mPassword);
		}
	}
}
