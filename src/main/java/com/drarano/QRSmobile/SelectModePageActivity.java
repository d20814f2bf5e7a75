/*
 * Lets the user pick an operation mode from those the device reports, then prepares shared
 * settings and opens the next setup screen. On creation the views are bound, and a worker thread
 * calls HNAPMethods.getOperationMode and appends to four parallel lists (mode keys, names,
 * descriptions, images) so that one index describes one mode; chooseNow picks the entry shown, and
 * the left and right text views step through it while lighting one of five indicator dots. Next
 * stores modeNow and chooseMode in GlobalVariableSave, then on worker threads reads radio IDs and,
 * depending on the mode, loads radio keys, runs a site survey and shows a network picker, or goes
 * straight to the install page. A picked network is resolved in onItemClick, and a WebView exposes
 * the JavaScript methods at the end as ToAndroid so page script can read and write the stored
 * passwords. View changes from worker threads go through handler.post or runOnUiThread.
 */
package com.drarano.QRSmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.Utils.GlobalVariableSave;
import com.drarano.Utils.LogUtils;
import com.drarano.methods.HNAPMethods;
import com.drarano.router.hnap.data.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to clicks on the two arrow texts and the two buttons, and to item clicks on the network
 * ListView created in the survey dialogs.
 */
public class SelectModePageActivity extends Activity implements View.OnClickListener ,  AdapterView.OnItemClickListener{
	private Button buttonNext, buttonBack;
	private Intent intentChangePage;
	private TextView textModeTitle, textModeDescribe, textTitle, textLeft,
			textRight;
	/**
	 * Built during construction on the main thread, so runnables posted to it run on the UI
	 * thread; the worker threads use it to show dialogs and set text.
	 */
	private Handler handler = new Handler();
	private ImageView imageMode, imageSelectModeDotRouter, imageSelectModeDotRepeater,
			imageSelectModeDotAP, imageSelectModeDotBridge, imageSelectModeDotHotspot;
	/**
	 * Numeric code set by the mode switches: 0 AP, 1 bridge, 2 router, 3 repeater or repeater
	 * extender, 4 hotspot or hotspot extender; it picks the branch Next runs and the page an open
	 * network leads to.
	 */
	private int modeNow = 0;
	/**
	 * Holds the most recent network picker dialog so onItemClick can cancel it before opening the
	 * password page.
	 */
	private AlertDialog dialog2;
	/**
	 * Parallel to modeCanBeChoosed and modeImageBitmap: index i of each list belongs to the same
	 * mode, so the four must be appended together and in the same order.
	 */
	private ArrayList<String> modeNames = new ArrayList<String>(), modeDescribes = new ArrayList<String>();
	private ArrayList<Bitmap> modeImageBitmap = new ArrayList<Bitmap>();
	/**
	 * Progress dialog of the Next flow; the worker threads of each branch dismiss it on both
	 * success and error paths.
	 */
	private ProgressDialog pd;
	/**
	 * Rows of the picker list, each a map with one "name" key holding an unescaped SSID;
	 * onItemClick indexes it with the clicked position.
	 */
	private List<Map<String, String>> wifiListContent = new ArrayList<Map<String, String>>();
	/**
	 * Radio identifiers from GetWLanRadios joined by "@"; split("@")[0] is the radio surveyed
	 * first, and a second entry is surveyed only when the whole string contains "5G".
	 */
	private String RadioIDs = "";
	/**
	 * Holds raw survey blocks first; after they are copied to GlobalVariableSave it is cleared and
	 * reused for the SSID names shown in the picker.
	 */
	private ArrayList<String> wifiDetected = new ArrayList<String>();
	/**
	 * Mode keys in the fixed order router, repeater, AP, hotspot, bridge, limited to the ones the
	 * device reported; chooseNow indexes it.
	 */
	private ArrayList<String> modeCanBeChoosed = new ArrayList<String>();
	private WebView mWebView_AES;
	/**
	 * RadioID selects which value the JavaScript methods read and write: text containing "2.4"
	 * means the 2.4 GHz key, containing "5" the 5 GHz key, and anything else, such as "PPPoE", the
	 * PPPoE password. The two temp passwords hold the raw text found between <Key> and </Key> in a
	 * radio security reply.
	 */
	private String RadioID = "", tempPassword24G = "", tempPassword5G = "";
	/**
	 * Key of the mode on screen; it is set to modeCanBeChoosed.get(chooseNow) whenever the index
	 * moves.
	 */
	private String chooseMode = "";
	private int chooseNow = 0;
	/**
	 * Cleared by GetPasswordByAES when the page script hands back a PPPoE password.
	 */
	private boolean PPPoEAlready = true;
	/**
	 * The suppression covers the addJavascriptInterface call that setView makes on this activity.
	 */
	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_mode_page);
		// setView has to run before setModeChoose, because the runnables queued by its worker
		// thread use the bound views.
		setView();
		setModeChoose();
		if (modeCanBeChoosed.size() <= 0) {
			new AlertDialog.Builder(SelectModePageActivity.this)
					.setTitle(getString(R.string.warning))
					.setMessage(getString(R.string.set_failed_content))
					.setPositiveButton(
							getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// Confirming ends the whole app process, not just this
									// activity.
									android.os.Process
											.killProcess(android.os.Process
													.myPid());
								}
							});
		}
		textLeft.setOnClickListener(this);
		// Hidden at start because the index begins at 0, the first mode, so there is nothing to
		// step back to.
		textLeft.setVisibility(TextView.INVISIBLE);
		textRight.setOnClickListener(this);
		buttonNext.setOnClickListener(this);
		buttonBack.setOnClickListener(this);
	}

	private void setModeChoose() {
		// A local dialog separate from the field pd; it is not cancelable, so the page cannot be
		// used until the mode list has loaded or failed.
		final ProgressDialog pd = new ProgressDialog(SelectModePageActivity.this);
		// Starts a fresh key list for this load before the worker thread appends to it.
		modeCanBeChoosed = new ArrayList<String>();
		pd.setMessage(getString(R.string.loading_please_wait));
		pd.setCancelable(false);
		pd.show();
		// The device query runs on a worker thread so the UI thread is not blocked while waiting
		// for the reply.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					LogUtils.e ("//////////////getOperationmode@SelectModePage");
					String mMode = HNAPMethods.getOperationMode();
					// An empty reply, or one containing "special", offers router mode alone;
					// modeNow is set to 2 here because the dot-and-code switch below runs only in
					// the other branch.
					if ("".equals(mMode) || mMode.contains("special")) {
						modeCanBeChoosed.add("WirelessRouter");
						modeNames.add(getString(R.string.select_mode_router));
						modeDescribes.add(getString(R.string.select_mode_router_describe));
						modeImageBitmap.add(BitmapFactory.decodeResource(
								getResources(),
								R.drawable.routermode));
						modeNow = 2;
						runOnUiThread(new Runnable(){
							public void run(){
								imageSelectModeDotRouter.setVisibility(ImageView.VISIBLE);								
							}
						});
						
					} else {
						// Each test appends to all four lists together so their indexes stay
						// aligned, and the order of the tests fixes the arrow order; a reply
						// containing "WirelessRouter" and "WirelessAp" gives keys [WirelessRouter,
						// WirelessAp] with router at index 0.
						if (mMode.contains("WirelessRouter")) {
							modeCanBeChoosed.add("WirelessRouter");
							modeNames.add(getString(R.string.select_mode_router));
							modeDescribes.add(getString(R.string.select_mode_router_describe));
							modeImageBitmap
									.add(BitmapFactory
											.decodeResource(
													getResources(),
													R.drawable.routermode));
							runOnUiThread(new Runnable(){
								public void run(){
									imageSelectModeDotRouter.setVisibility(ImageView.VISIBLE);								
								}
							});
						}
						if (mMode.contains("WirelessRepeater")) {
							// Nested because "WirelessRepeaterExtender" also contains
							// "WirelessRepeater"; only one repeater entry is added, and the
							// extender key is used when present.
							if (mMode.contains("WirelessRepeaterExtender")) {
								modeCanBeChoosed.add("WirelessRepeaterExtender");
							} else {
								modeCanBeChoosed.add("WirelessRepeater");
							}
							modeNames.add(getString(R.string.select_mode_repeater));
							modeDescribes.add(getString(R.string.select_mode_repeater_describe));
							modeImageBitmap
									.add(BitmapFactory
											.decodeResource(
													getResources(),
													R.drawable.repeatermode));
							runOnUiThread(new Runnable(){
								public void run(){
									imageSelectModeDotRepeater.setVisibility(ImageView.VISIBLE);								
								}
							});
						}
						if (mMode.contains("WirelessAp")) {
							modeCanBeChoosed.add("WirelessAp");
							modeNames.add(getString(R.string.select_mode_ap));
							modeDescribes.add(getString(R.string.select_mode_ap_describe));
							modeImageBitmap.add(BitmapFactory
									.decodeResource(getResources(), R.drawable.apmode));
							runOnUiThread(new Runnable(){
								public void run(){
									imageSelectModeDotAP.setVisibility(ImageView.VISIBLE);								
								}
							});
						}
						if (mMode.contains("WirelessHotSpot")) {
							// Same nesting as the repeater case, one hotspot entry with the
							// extender key taking precedence; the image reuses the repeater
							// drawable.
							if (mMode.contains("WirelessHotSpotExtender")) {
								modeCanBeChoosed.add("WirelessHotSpotExtender");
							} else {
								modeCanBeChoosed.add("WirelessHotSpot");
							}
							modeNames.add(getString(R.string.select_mode_hot_spot));
							modeDescribes.add(getString(R.string.select_mode_hot_spot_describe));
							modeImageBitmap.add(BitmapFactory.decodeResource(getResources(), R.drawable.repeatermode));
							runOnUiThread(new Runnable(){
								public void run(){
									imageSelectModeDotHotspot.setVisibility(ImageView.VISIBLE);								
								}
							});
						}
						if (mMode.contains("WirelessBridge")) {
							modeCanBeChoosed.add("WirelessBridge");
							modeNames.add(getString(R.string.select_mode_bridge));
							modeDescribes.add(getString(R.string.select_mode_bridge_describe));
							modeImageBitmap
									.add(BitmapFactory
											.decodeResource(
													getResources(),
													R.drawable.wirelessbridgemode));
							runOnUiThread(new Runnable(){
								public void run(){
									imageSelectModeDotBridge.setVisibility(ImageView.VISIBLE);								
								}
							});
						}
						LogUtils.d(modeCanBeChoosed.toString());
						// Selection resets to the first reported mode; if no key matched, get(0)
						// throws and the catch below offers the retry dialog.
						chooseNow = 0;
						chooseMode = modeCanBeChoosed.get(chooseNow);
						runOnUiThread(new Runnable(){
							public void run(){
								// All five dots go dark and the switch then lights the chosen
								// mode's dot and sets modeNow; the extender keys share the dot and
								// code of their base mode.
								imageSelectModeDotRouter.setImageResource(R.drawable.select_mode_dot_dark);
								imageSelectModeDotRepeater.setImageResource(R.drawable.select_mode_dot_dark);
								imageSelectModeDotAP.setImageResource(R.drawable.select_mode_dot_dark);
								imageSelectModeDotBridge.setImageResource(R.drawable.select_mode_dot_dark);
								imageSelectModeDotHotspot.setImageResource(R.drawable.select_mode_dot_dark);
								switch (chooseMode) {
								case "WirelessAp":
									chooseMode = "WirelessAp";
									modeNow = 0;
									imageSelectModeDotAP.setImageResource(R.drawable.select_mode_dot_white);
									break;
								case "WirelessBridge":
									chooseMode = "WirelessBridge";
									modeNow = 1;
									imageSelectModeDotBridge.setImageResource(R.drawable.select_mode_dot_white);
									break;
								case "WirelessRouter":
									chooseMode = "WirelessRouter";
									modeNow = 2;
									imageSelectModeDotRouter.setImageResource(R.drawable.select_mode_dot_white);
									break;
								case "WirelessRepeater":
									chooseMode = "WirelessRepeater";
									modeNow = 3;
									imageSelectModeDotRepeater.setImageResource(R.drawable.select_mode_dot_white);
									break;
								case "WirelessRepeaterExtender":
									chooseMode = "WirelessRepeaterExtender";
									modeNow = 3;
									imageSelectModeDotRepeater.setImageResource(R.drawable.select_mode_dot_white);
									break;
								case "WirelessHotSpot":
									chooseMode = "WirelessHotSpot";
									modeNow = 4;
									imageSelectModeDotHotspot.setImageResource(R.drawable.select_mode_dot_white);
									break;
								case "WirelessHotSpotExtender":
									chooseMode = "WirelessHotSpotExtender";
									modeNow = 4;
									imageSelectModeDotHotspot.setImageResource(R.drawable.select_mode_dot_white);
									break;

								default:
									break;
								}
							}
						});
						
					}
					// Shows the entry at chooseNow in the title, description and image views,
					// reading the three lists at the same index.
					handler.post(new Runnable() {
						@Override
						public void run() {
							textModeTitle.setText(modeNames.get(chooseNow));
							textModeDescribe.setText(modeDescribes.get(chooseNow));
							imageMode.setImageBitmap(modeImageBitmap
									.get(chooseNow));
							textLeft.setVisibility(TextView.INVISIBLE);
							// With one mode or none there is nothing to step through, so both
							// arrows are hidden and the title shows the operation mode text.
							if (modeCanBeChoosed.size() <= 1) {
								textLeft.setVisibility(TextView.INVISIBLE);
								textRight.setVisibility(TextView.INVISIBLE);
								textTitle.setText(getString(R.string.operation_mode));
							}
						}
					});
					pd.dismiss();
				} catch (Exception e) {
					LogUtils.printStackTrace(e);
					pd.dismiss();
					// On any failure the only choice is Retry, which calls setModeChoose again
					// with a new progress dialog and a new device query.
					handler.post(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(SelectModePageActivity.this)
									.setTitle(getString(R.string.warning))
									.setMessage(
											getString(R.string.set_failed_content))
									.setPositiveButton(
											getString(R.string.retry),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													setModeChoose();
												}
											}).show();
						}
					});
				}
			}
		}).start();
	}

	private void setView() {
		textLeft = (TextView) findViewById(R.id.textViewSelectModePageLeft);
		textRight = (TextView) findViewById(R.id.textViewSelectModePageRight);
		textModeTitle = (TextView) findViewById(R.id.textViewSelectModePageModeName);
		textModeDescribe = (TextView) findViewById(R.id.textViewSelectModePageModeDescribe);
		textTitle = (TextView) findViewById(R.id.textViewSelectDevicePageTitle);
		buttonNext = (Button) findViewById(R.id.buttonSelectModePageNext);
		buttonBack = (Button) findViewById(R.id.buttonSelectModePageBack);
		imageMode = (ImageView) findViewById(R.id.imageViewSelectModePageModePic);
		imageSelectModeDotRouter = (ImageView) findViewById(R.id.imageViewSelectModeDotRouter);
		imageSelectModeDotAP = (ImageView) findViewById(R.id.imageViewSelectModeDotAP);
		imageSelectModeDotRepeater = (ImageView) findViewById(R.id.imageViewSelectModeDotRepeater);
		imageSelectModeDotBridge = (ImageView) findViewById(R.id.imageViewSelectModeDotBridge);
		imageSelectModeDotHotspot = (ImageView) findViewById(R.id.imageViewSelectModeDotHotspot);
		mWebView_AES = (WebView) findViewById(R.id.webViewSelectModePage);
		// Enables JavaScript and exposes this activity to page script as window.ToAndroid; on API
		// 17 and later only methods annotated with @JavascriptInterface can be called from script.
		mWebView_AES.getSettings().setJavaScriptEnabled(true);
		mWebView_AES.addJavascriptInterface(this, "ToAndroid");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key asks for confirmation instead of leaving; yes kills the process, no just
		// closes the dialog, and returning true consumes the key so the default back handling does
		// not finish the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(SelectModePageActivity.this)
					.setMessage(R.string.exit_message)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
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
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textViewSelectModePageLeft:
			// Nothing happens when the mode on screen is already the first entry of the list.
			if (modeCanBeChoosed.get(0).equals(chooseMode)) {
			} else {
				// After stepping, both arrows are shown and then hidden at the ends: with three
				// modes, moving from index 2 to 1 shows both, and moving from 1 to 0 hides the
				// left arrow.
				chooseNow--;
				textLeft.setVisibility(TextView.VISIBLE);
				textRight.setVisibility(TextView.VISIBLE);
				if (chooseNow >= modeCanBeChoosed.size() - 1) {
					textLeft.setVisibility(TextView.VISIBLE);
					textRight.setVisibility(TextView.INVISIBLE);
				}
				if (chooseNow <= 0) {
					textLeft.setVisibility(TextView.INVISIBLE);
					textRight.setVisibility(TextView.VISIBLE);
				}
				// The key, dot, modeNow and the three display views are all refreshed from the new
				// index so they describe the same mode.
				chooseMode = modeCanBeChoosed.get(chooseNow);
				imageSelectModeDotRouter.setImageResource(R.drawable.select_mode_dot_dark);
				imageSelectModeDotRepeater.setImageResource(R.drawable.select_mode_dot_dark);
				imageSelectModeDotAP.setImageResource(R.drawable.select_mode_dot_dark);
				imageSelectModeDotBridge.setImageResource(R.drawable.select_mode_dot_dark);
				imageSelectModeDotHotspot.setImageResource(R.drawable.select_mode_dot_dark);
					// Same key-to-code mapping as in setModeChoose, so a mode gets the same
					// modeNow whichever way it was reached.
					switch (chooseMode) {
					case "WirelessAp":
						chooseMode = "WirelessAp";
						modeNow = 0;
						imageSelectModeDotAP.setImageResource(R.drawable.select_mode_dot_white);
						break;
					case "WirelessBridge":
						chooseMode = "WirelessBridge";
						modeNow = 1;
						imageSelectModeDotBridge.setImageResource(R.drawable.select_mode_dot_white);
						break;
					case "WirelessRouter":
						chooseMode = "WirelessRouter";
						modeNow = 2;
						imageSelectModeDotRouter.setImageResource(R.drawable.select_mode_dot_white);
						break;
					case "WirelessRepeater":
						chooseMode = "WirelessRepeater";
						modeNow = 3;
						imageSelectModeDotRepeater.setImageResource(R.drawable.select_mode_dot_white);
						break;
					case "WirelessRepeaterExtender":
						chooseMode = "WirelessRepeaterExtender";
						modeNow = 3;
						imageSelectModeDotRepeater.setImageResource(R.drawable.select_mode_dot_white);
						break;
					case "WirelessHotSpot":
						chooseMode = "WirelessHotSpot";
						modeNow = 4;
						imageSelectModeDotHotspot.setImageResource(R.drawable.select_mode_dot_white);
						break;
					case "WirelessHotSpotExtender":
						chooseMode = "WirelessHotSpotExtender";
						modeNow = 4;
						imageSelectModeDotHotspot.setImageResource(R.drawable.select_mode_dot_white);
						break;

					default:
						break;
					}
				
				LogUtils.d(modeNames.get(chooseNow) + "/////////"
						+ modeDescribes.get(chooseNow));
				textModeTitle.setText(modeNames.get(chooseNow));
				textModeDescribe.setText(modeDescribes.get(chooseNow));
				imageMode.setImageBitmap(modeImageBitmap.get(chooseNow));
				LogUtils.d("chooseMode:" + chooseMode + "\nchooseNow:"
						+ chooseNow + "\nmodeNow:" + modeNow
						+ "\nmodeCanBeChoose.get(" + chooseNow + "):"
						+ modeCanBeChoosed.get(chooseNow) + "\n");
			}
			break;
		case R.id.textViewSelectModePageRight:
			// Nothing happens when the mode on screen is already the last entry of the list.
			if (modeCanBeChoosed.get(modeCanBeChoosed.size() - 1).equals(
					chooseMode)) {
			} else {
				// With keys [WirelessRouter, WirelessRepeater, WirelessAp] at index 0, a right
				// step gives index 1, both arrows visible, modeNow 3 and the repeater dot lit.
				chooseNow++;
				textLeft.setVisibility(TextView.VISIBLE);
				textRight.setVisibility(TextView.VISIBLE);
				if (chooseNow >= modeCanBeChoosed.size() - 1) {
					textLeft.setVisibility(TextView.VISIBLE);
					textRight.setVisibility(TextView.INVISIBLE);
				}
				if (chooseNow <= 0) {
					textLeft.setVisibility(TextView.INVISIBLE);
					textRight.setVisibility(TextView.VISIBLE);
				}
				chooseMode = modeCanBeChoosed.get(chooseNow);
				imageSelectModeDotRouter.setImageResource(R.drawable.select_mode_dot_dark);
				imageSelectModeDotRepeater.setImageResource(R.drawable.select_mode_dot_dark);
				imageSelectModeDotAP.setImageResource(R.drawable.select_mode_dot_dark);
				imageSelectModeDotBridge.setImageResource(R.drawable.select_mode_dot_dark);
				imageSelectModeDotHotspot.setImageResource(R.drawable.select_mode_dot_dark);
					switch (chooseMode) {
					case "WirelessAp":
						chooseMode = "WirelessAp";
						modeNow = 0;
						imageSelectModeDotAP.setImageResource(R.drawable.select_mode_dot_white);
						break;
					case "WirelessBridge":
						chooseMode = "WirelessBridge";
						modeNow = 1;
						imageSelectModeDotBridge.setImageResource(R.drawable.select_mode_dot_white);
						break;
					case "WirelessRouter":
						chooseMode = "WirelessRouter";
						modeNow = 2;
						imageSelectModeDotRouter.setImageResource(R.drawable.select_mode_dot_white);
						break;
					case "WirelessRepeater":
						chooseMode = "WirelessRepeater";
						modeNow = 3;
						imageSelectModeDotRepeater.setImageResource(R.drawable.select_mode_dot_white);
						break;
					case "WirelessRepeaterExtender":
						chooseMode = "WirelessRepeaterExtender";
						modeNow = 3;
						imageSelectModeDotRepeater.setImageResource(R.drawable.select_mode_dot_white);
						break;
					case "WirelessHotSpot":
						chooseMode = "WirelessHotSpot";
						modeNow = 4;
						imageSelectModeDotHotspot.setImageResource(R.drawable.select_mode_dot_white);
						break;
					case "WirelessHotSpotExtender":
						chooseMode = "WirelessHotSpotExtender";
						modeNow = 4;
						imageSelectModeDotHotspot.setImageResource(R.drawable.select_mode_dot_white);
						break;

					default:
						break;
					}
				
				LogUtils.d(modeNames.get(chooseNow) + "/////////"
						+ modeDescribes.get(chooseNow));
				textModeTitle.setText(modeNames.get(chooseNow));
				textModeDescribe.setText(modeDescribes.get(chooseNow));
				imageMode.setImageBitmap(modeImageBitmap.get(chooseNow));
				LogUtils.d("chooseMode:" + chooseMode + "\nchooseNow:"
						+ chooseNow + "\nmodeNow:" + modeNow
						+ "\nmodeCanBeChoose.get(" + chooseNow + "):"
						+ modeCanBeChoosed.get(chooseNow) + "\n");
			}
			break;
		case R.id.buttonSelectModePageBack:
			// Back returns to the device selection page and finishes this one.
			intentChangePage = new Intent(this, SelectDevicePageActivity.class);
			startActivity(intentChangePage);
			this.finish();
			break;
		case R.id.buttonSelectModePageNext:
			// Wi-Fi globals are reset first, then the numeric and string forms of the mode are
			// stored for the pages that follow.
			GlobalVariableSave.resetWifiVariable();
			GlobalVariableSave.setSelectedMode(modeNow);
			GlobalVariableSave.setSelectedModeString(chooseMode);
			LogUtils.e (modeNow + "///////////////" + chooseMode);
			pd = new ProgressDialog(SelectModePageActivity.this);
			// Repeater and hotspot run a network scan, so they get the scan message; 0, 1, 2 and
			// any other code show the generic loading text.
			switch (modeNow) {
			case 0:
			case 1:
			case 2:
			default:
				pd.setMessage(getString(R.string.loading_please_wait));
				break;
			case 3:
			case 4:
				pd.setMessage(getString(R.string.scan_for_ap_wifi));
				break;
			}
			pd.setCancelable(false);
			pd.show();
			// Radio queries and surveys run off the UI thread; dialogs and page changes are posted
			// back through handler.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// Router mode skips the radio lookup because its branch only opens the
						// install page.
						if (modeNow != 2) {
							GlobalVariableSave.setRadioIDs(HNAPMethods
								.GetWLanRadios());
							RadioIDs = GlobalVariableSave.getRadioIDs();
							// "5G" anywhere in the radio ID list marks the device as 5 GHz capable
							// for later pages.
							if (RadioIDs.contains("5G")) {
								GlobalVariableSave.setFrequency5G(true);
							}else{
								GlobalVariableSave.setFrequency5G(false);
							}
						}
						// This runnable runs on the main thread and only dispatches; the AP,
						// bridge, repeater and hotspot branches start their own worker threads for
						// the device calls.
						handler.post(new Runnable() {
							public void run() {
								switch (modeNow) {
								case 0:// AP mode
									new Thread(new Runnable() {

										@Override
										public void run() {
											try {
												// A failure reading WAN settings is logged and
												// ignored so the radio key reading below still runs.
												HNAPMethods.GetWanSettings();
											} catch (Exception e) {
												LogUtils.printStackTrace(e);
											}
											try {
												// Settings are loaded for the radios in the list
												// before their security replies are read in the next
												// loop.
												for (int i = 0; i < RadioIDs
														.split("@").length; i++) {
													HNAPMethods
															.GetWLanRadioSettings(RadioIDs
																	.split("@")[i]);
												}
												String tempSecurity = "";
												for (int i = 0; i < RadioIDs
														.split("@").length; i++) {
													tempSecurity = HNAPMethods
															.GetWLanRadioSecurity(RadioIDs
																	.split("@")[i]);
													// A radio counts as 2.4 GHz when its ID contains
													// "2.4" or "24", otherwise as 5 GHz when it contains
													// "5", and its key is kept only when security shows
													// <Enabled>true</Enabled>; a reply
													// "<Enabled>true</Enabled><Key>abc</Key>" stores
													// "abc". A reply without <Key> throws, the catch
													// dismisses pd, and the page change below still
													// happens.
													if ((RadioIDs
															.split("@")[i]
															.contains("2.4") || RadioIDs
															.split("@")[i]
															.contains("24"))
															&& tempSecurity
																	.contains("<Enabled>true</Enabled>")) {
														RadioID = "2.4";
														tempPassword24G = tempSecurity
																.split("<Key>")[1]
																.split("</Key>")[0];
													} else if (RadioIDs
															.split("@")[i]
															.contains("5")
															&& tempSecurity
																	.contains("<Enabled>true</Enabled>")) {
														RadioID = "5";
														tempPassword5G = tempSecurity
																.split("<Key>")[1]
																.split("</Key>")[0];
													}
													// A key exactly 128 characters long for either band
													// goes through Device.Decode before storage and only
													// the current radio's band is updated; shorter keys
													// are stored as read, both bands at once, with an
													// empty string for a band not seen yet.
													if (tempPassword24G
															.length() == 128
															|| tempPassword5G
																	.length() == 128) {
														if (RadioIDs
																.split("@")[i]
																.contains("2.4") || RadioIDs
																.split("@")[i]
																.contains("24")) {
															GlobalVariableSave.setWifiSSIDAndPassword(GlobalVariableSave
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
												// With getNewAuthOrOldAuth true and a non-empty
												// PPPoE password, that password is replaced by its
												// Device.Decode result and RadioID becomes "PPPoE",
												// so GetPasswordToJS and GetPasswordByAES use their
												// PPPoE branch.
												if (GlobalVariableSave
														.getNewAuthOrOldAuth()) {
													if (!""
															.equals(GlobalVariableSave
																	.getPPPoEPassword())) {
														GlobalVariableSave
																.setPPPoEPassword(Device
																		.Decode(GlobalVariableSave
																				.getPPPoEPassword()));
														RadioID = "PPPoE";
													}
												}
											} catch (Exception e) {
												LogUtils.printStackTrace(e);
												pd.dismiss();
											}
											// Runs after the try and catch, so the Wi-Fi settings
											// page opens whether or not reading the radios
											// succeeded.
											handler.post(new Runnable() {
												public void run() {
													pd.dismiss();
													intentChangePage = new Intent(
															SelectModePageActivity.this,
															WifiSettingsPageActivity.class);
													startActivity(intentChangePage);
													SelectModePageActivity.this
															.finish();
												}
											});
										}
									}).start();
									break;
								case 1: // Bridge mode
									// The raw block list is emptied before a new survey is
									// collected into it.
									wifiDetected.clear();
									new Thread(new Runnable() {

										@Override
										public void run() {
											try {
												// The survey is triggered and then fetched for the
												// first radio; the loop starts at 1 because split
												// part 0 is the text before the first tag, so
												// "x<WirelessApInfo>a</WirelessApInfo><WirelessApInfo>b</WirelessApInfo>"
												// yields the blocks a and b.
												HNAPMethods
														.setTriggerWirelessSiteSurvey(RadioIDs
																.split("@")[0]);
												String tempSurveyData = HNAPMethods
														.getWirelessSiteSurvey(RadioIDs
																.split("@")[0]);
												for (int i = 1; i < tempSurveyData
														.split("<WirelessApInfo>").length; i++) {
													wifiDetected
															.add(tempSurveyData
																	.split("<WirelessApInfo>")[i]
																	.split("</WirelessApInfo>")[0]);
												}
												// A second radio is surveyed only when the ID list
												// has more than one entry and contains "5G"; its
												// reply is appended to tempSurveyData before the
												// blocks are collected.
												if (RadioIDs.split("@").length > 1
														&& RadioIDs
																.contains("5G")) {
													HNAPMethods
															.setTriggerWirelessSiteSurvey(RadioIDs
																	.split("@")[1]);
													tempSurveyData += HNAPMethods
															.getWirelessSiteSurvey(RadioIDs
																	.split("@")[1]);
													for (int i = 1; i < tempSurveyData
															.split("<WirelessApInfo>").length; i++) {
														wifiDetected
																.add(tempSurveyData
																		.split("<WirelessApInfo>")[i]
																		.split("</WirelessApInfo>")[0]);

													}
												}
												// The raw blocks are saved globally because
												// onItemClick searches them for the picked network's
												// security type.
												GlobalVariableSave.setContentWifiList(wifiDetected);
												// Without any <SSID> tag there is nothing to pick,
												// and the else branch shows an error instead;
												// otherwise SSID texts are cut from the whole survey
												// and passed through HNAPMethods.unescape.
												if (tempSurveyData
														.contains("<SSID>")) {
													wifiDetected.clear();
													for (int i = 0; i < tempSurveyData
															.split("<SSID>").length - 1; i++) {
														wifiDetected
																.add(HNAPMethods.unescape(tempSurveyData
																		.split("<SSID>")[i + 1]
																		.split("</SSID>")[0]));
													}
													for (int i = 0; i < wifiDetected
															.size(); i++) {
													}
													for (int i = 0; i < wifiDetected
															.size(); i++) {
														String mWifiName = wifiDetected
																.get(i);
														// Each SSID becomes a one-key row; onItemClick reads
														// the "name" key back from the clicked row.
														Map<String, String> map = new HashMap<String, String>();
														map.put("name",
																mWifiName);
														wifiListContent
																.add(map);
													}
													// The picker is a ListView inside a LinearLayout
													// given a width of 150 and wrap-content height,
													// filled through WifiListBaseAdapter from
													// wifiListContent.
													final LinearLayout linearLayoutWifiList = new LinearLayout(
															SelectModePageActivity.this);
													android.view.ViewGroup.LayoutParams lpv = new android.view.ViewGroup.LayoutParams(
															150, LinearLayout.LayoutParams.WRAP_CONTENT);
													linearLayoutWifiList
															.setLayoutParams(lpv);
													final ListView wifiList = new ListView(
															SelectModePageActivity.this);
													wifiList.setFadingEdgeLength(0);
													WifiListBaseAdapter adapter = new WifiListBaseAdapter(
															SelectModePageActivity.this,
															wifiListContent);
													wifiList.setAdapter(adapter);
													linearLayoutWifiList
															.addView(wifiList);
													handler.post(new Runnable() {
														@Override
														public void run() {
															AlertDialog dialog = new AlertDialog.Builder(
																	SelectModePageActivity.this)
																	.setTitle(
																			getString(R.string.choose_wifi))
																	.setView(
																			linearLayoutWifiList)
																	.create();
															// Touching outside does not close the picker, so it
															// stays up until a network is chosen; it is kept in
															// dialog2 for onItemClick to cancel.
															dialog.setCanceledOnTouchOutside(false);
															dialog2 = dialog;
															pd.dismiss();
															wifiList.setOnItemClickListener(SelectModePageActivity.this);

															dialog.show();
														}
													});
												} else {
													pd.dismiss();
													handler.post(new Runnable() {
														@Override
														public void run() {
															// The OK button has no listener, so the user stays
															// on this page and can press Next again.
															new AlertDialog.Builder(
																	SelectModePageActivity.this)
																	.setTitle(
																			getString(R.string.error))
																	.setMessage(
																			getString(R.string.set_failed_content))
																	.setPositiveButton(
																			getString(R.string.ok),
																			null)
																	.show();
														}
													});
												}
												pd.dismiss();
											} catch (Exception e) {
												LogUtils.printStackTrace(e);
												pd.dismiss();
												// Any exception during the bridge survey ends with
												// the same error dialog, after the progress dialog
												// is dismissed.
												handler.post(new Runnable() {
													public void run() {
														new AlertDialog.Builder(
																SelectModePageActivity.this)
																.setTitle(
																		getString(R.string.error))
																.setMessage(
																		getString(R.string.set_failed_content))
																.setPositiveButton(
																		"OK",
																		null)
																.show();
													}
												});
											}
										}
									}).start();
									break;
								case 2:// router mode
									// Router mode opens the install page directly without any
									// radio or survey work.
									intentChangePage = new Intent(
											SelectModePageActivity.this,
											InstallPageActivity.class);
									startActivity(intentChangePage);
									SelectModePageActivity.this.finish();
									break;
								case 3:// repeater / hotspot mode
								case 4:
									// Repeater and hotspot share one flow: read radio keys,
									// survey, then show the picker.
									wifiDetected.clear();
									new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												for (int i = 0; i < RadioIDs
														.split("@").length; i++) {
													HNAPMethods
															.GetWLanRadioSettings(RadioIDs
																	.split("@")[i]);
												}
												String tempSecurity = "";
												for (int i = 0; i < RadioIDs
														.split("@").length; i++) {
													tempSecurity = HNAPMethods
															.GetWLanRadioSecurity(RadioIDs
																	.split("@")[i]);
													// Unlike the AP flow, there is no check for
													// <Enabled>true</Enabled> here: a key is taken from
													// any radio whose ID matches "2.4", "24" or "5", so
													// a security reply without <Key> throws into the
													// catch.
													if (RadioIDs
															.split("@")[i]
															.contains("2.4") || RadioIDs
															.split("@")[i]
															.contains("24")) {
														RadioID = "2.4";
														tempPassword24G = tempSecurity
																.split("<Key>")[1]
																.split("</Key>")[0];
													} else if (RadioIDs
															.split("@")[i]
															.contains("5")) {
														RadioID = "5";
														tempPassword5G = tempSecurity
																.split("<Key>")[1]
																.split("</Key>")[0];
													}
													// Same storage rule as the AP flow: a 128-character
													// key goes through Device.Decode for the current
													// band only, shorter keys are stored for both bands
													// as read.
													if (tempPassword24G
															.length() == 128
															|| tempPassword5G
																	.length() == 128) {
														if (RadioIDs
																.split("@")[i]
																.contains("2.4") || RadioIDs
																.split("@")[i]
																.contains("24")) {
															GlobalVariableSave.setWifiSSIDAndPassword(GlobalVariableSave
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
												// The survey of the first radio is read as
												// <APStatInfo> blocks when that tag appears,
												// otherwise as <WirelessApInfo> blocks; a second
												// radio is added under the same "5G" rule as in
												// bridge mode.
												HNAPMethods
														.setTriggerWirelessSiteSurvey(RadioIDs
																.split("@")[0]);
												String tempSurveyData = HNAPMethods
														.getWirelessSiteSurvey(RadioIDs
																.split("@")[0]);
												if (tempSurveyData
														.contains("<APStatInfo>")) {
													for (int i = 1; i < tempSurveyData
															.split("<APStatInfo>").length; i++) {
														wifiDetected
																.add(tempSurveyData
																		.split("<APStatInfo>")[i]
																		.split("</APStatInfo>")[0]);
													}
													if (RadioIDs.split("@").length > 1
															&& RadioIDs
																	.contains("5G")) {
														HNAPMethods
																.setTriggerWirelessSiteSurvey(RadioIDs
																		.split("@")[1]);
														tempSurveyData += HNAPMethods
																.getWirelessSiteSurvey(RadioIDs
																		.split("@")[1]);
														for (int i = 1; i < tempSurveyData
																.split("<APStatInfo>").length; i++) {
															wifiDetected
																	.add(tempSurveyData
																			.split("<APStatInfo>")[i]
																			.split("</APStatInfo>")[0]);
														}
													}
												} else {
													for (int i = 1; i < tempSurveyData
															.split("<WirelessApInfo>").length; i++) {
														wifiDetected
																.add(tempSurveyData
																		.split("<WirelessApInfo>")[i]
																		.split("</WirelessApInfo>")[0]);
													}
													if (RadioIDs.split("@").length > 1
															&& RadioIDs
																	.contains("5G")) {
														HNAPMethods
																.setTriggerWirelessSiteSurvey(RadioIDs
																		.split("@")[1]);
														tempSurveyData += HNAPMethods
																.getWirelessSiteSurvey(RadioIDs
																		.split("@")[1]);
														for (int i = 1; i < tempSurveyData
																.split("<WirelessApInfo>").length; i++) {
															wifiDetected
																	.add(tempSurveyData
																			.split("<WirelessApInfo>")[i]
																			.split("</WirelessApInfo>")[0]);
														}
													}
												}
												// Raw blocks are stored for onItemClick, and the
												// SSID list for the picker is built the same way as
												// in bridge mode.
												GlobalVariableSave.setContentWifiList(wifiDetected);
												if (tempSurveyData
														.contains("<SSID>")) {
													wifiDetected.clear();
													for (int i = 0; i < tempSurveyData
															.split("<SSID>").length - 1; i++) {
														wifiDetected
																.add(HNAPMethods.unescape(tempSurveyData
																		.split("<SSID>")[i + 1]
																		.split("</SSID>")[0]));
													}
													for (int i = 0; i < wifiDetected
															.size(); i++) {
													}
													for (int i = 0; i < wifiDetected
															.size(); i++) {
														String mWifiName = wifiDetected
																.get(i);
														Map<String, String> map = new HashMap<String, String>();
														map.put("name",
																mWifiName);
														wifiListContent
																.add(map);
													}
													final LinearLayout linearLayoutWifiList = new LinearLayout(
															SelectModePageActivity.this);
													android.view.ViewGroup.LayoutParams lpv = new android.view.ViewGroup.LayoutParams(
															150,
															LinearLayout.LayoutParams.WRAP_CONTENT);
													linearLayoutWifiList.setLayoutParams(lpv);
													final ListView wifiList = new ListView(
															SelectModePageActivity.this);
													wifiList.setFadingEdgeLength(0);
													WifiListBaseAdapter adapter = new WifiListBaseAdapter(
															SelectModePageActivity.this,
															wifiListContent);
													wifiList.setAdapter(adapter);
													linearLayoutWifiList.addView(wifiList);
													handler.post(new Runnable() {
														@Override
														public void run() {
															AlertDialog dialog = new AlertDialog.Builder(
																	SelectModePageActivity.this)
																	.setTitle(
																			getString(R.string.choose_wifi))
																	.setView(
																			linearLayoutWifiList)
																	.create();
															// Picker setup matches bridge mode: not closable by
															// an outside touch, saved in dialog2, and clicks go
															// to onItemClick.
															dialog.setCanceledOnTouchOutside(false);
															dialog2 = dialog;
															pd.dismiss();
															wifiList.setOnItemClickListener(SelectModePageActivity.this);
															dialog.show();
														}
													});
												} else {
													pd.dismiss();
													handler.post(new Runnable() {
														@Override
														public void run() {
															new AlertDialog.Builder(
																	SelectModePageActivity.this)
																	.setTitle(
																			getString(R.string.error))
																	.setMessage(
																			getString(R.string.set_failed_content))
																	.setPositiveButton(
																			getString(R.string.ok),
																			null)
																	.show();
														}
													});
												}
												pd.dismiss();
											} catch (Exception e) {
												// Here a failure is only logged and the progress
												// dialog dismissed; no error dialog is shown and the
												// page stays as it was.
												LogUtils.printStackTrace(e);
												pd.dismiss();
											}
										}

									}).start();
								}
							}
						});
					} catch (Exception e) {
						// Reached when the radio ID lookup fails; the page stays and Next can be
						// pressed again.
						LogUtils.printStackTrace(e);
						pd.dismiss();
					}
				}
			}).start();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked position indexes wifiListContent, whose "name" value is the SSID saved as
		// the selected network.
		LogUtils.d("Select device:" + wifiListContent.get(position).get("name"));
		GlobalVariableSave.setSelectedWifiSSID(wifiListContent.get(position).get(
				"name"));
		String tempWifiContent = "";
		// Finds the first stored raw block whose unescaped text contains ">" + name + "<", so the
		// SSID must be the full text of an element: "Home" matches "<SSID>Home</SSID>" but not
		// "<SSID>Home2</SSID>".
		for (int i = 0; i < GlobalVariableSave.getContentWifiList().size(); i++) {
			if (HNAPMethods.unescape(GlobalVariableSave.getContentWifiList().get(i))
					.contains(">" + wifiListContent.get(position).get("name") + "<")) {
				LogUtils.e (GlobalVariableSave.getContentWifiList().get(i));
				tempWifiContent = GlobalVariableSave.getContentWifiList().get(
						i);
				break;
			}
		}
		// An open network gets an empty password and skips the password page: bridge mode
		// continues to the router password page, other modes to the Wi-Fi settings page.
		if (tempWifiContent.contains("<SecurityType>NONE</SecurityType>")) {
			LogUtils.d("No Password");
			GlobalVariableSave.setSelectedWifiPassword("");
			if (modeNow == 1) {
				intentChangePage = new Intent(SelectModePageActivity.this,
						RouterPasswordPageActivity.class);
				startActivity(intentChangePage);
				SelectModePageActivity.this.finish();
			} else {
				intentChangePage = new Intent(SelectModePageActivity.this,
						WifiSettingsPageActivity.class);
				startActivity(intentChangePage);
				SelectModePageActivity.this.finish();
			}
		} else {
			LogUtils.d("Password");
			// For a secured network the text between <SecurityType> and </SecurityType> is saved
			// before the password entry page is opened.
			GlobalVariableSave.setSelectedWifiSecurityType(tempWifiContent
					.split("<SecurityType>")[1].split("</SecurityType>")[0]);
			LogUtils.d("Type:" + GlobalVariableSave.getSelectedWifiSecurityType());
			// The picker is cancelled before moving on so it does not stay attached to the
			// finishing activity.
			dialog2.cancel();
			intentChangePage = new Intent(SelectModePageActivity.this,
					SelectedWifiPasswordPageActivity.class);
			startActivity(intentChangePage);
			SelectModePageActivity.this.finish();
		}
	
	}	
	@JavascriptInterface 
	public String GetPasswordToJS(){
		// Returns the raw key for the band named by RadioID, which holds the last radio processed;
		// with IDs "a2.4@b5", both with keys, the loop leaves RadioID as "5", so the 5 GHz key is
		// returned, and "PPPoE" falls through to the PPPoE password.
		if (RadioID.contains("2.4")) {
			return tempPassword24G;
		}else if(RadioID.contains("5")){
			return tempPassword5G;
		}else{
			return GlobalVariableSave.getPPPoEPassword();
		}
	}
	@JavascriptInterface 
	public String GetPrivateKeyToJS(){
		LogUtils.d( "[GetPrivateKeyToJS]");
		// Hands page script the private key held in GlobalVariableSave.
		return GlobalVariableSave.getPrivateKey();
	}
	
	@JavascriptInterface 
	public void GetPasswordByAES(String tempStr){
		LogUtils.e("###########[GetPasswordByAESFromJS]GetPasswordByAES");
		if (RadioID.contains("2.4")) {
			GlobalVariableSave.setWifiSSIDAndPassword(GlobalVariableSave.getWifiSSID(),tempStr);
		}else if(RadioID.contains("5")){
			GlobalVariableSave.setWifiSSIDAndPassword5G(GlobalVariableSave.getWifiSSID5G(),tempStr);
		}else{
			PPPoEAlready = false;
			LogUtils.e ("SelectModePage  SetPPPoE");
			GlobalVariableSave.setPPPoEPassword(tempStr);
		}
	}
}
