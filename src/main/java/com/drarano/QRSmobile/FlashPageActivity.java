/*
 * Launch screen that gets location permissions (plus notifications where offered), checks that
 * Wi-Fi is on, then looks for a router advertised over Bonjour before moving on. Once permissions
 * allow, init runs on the main thread and starts a worker thread that makes up to three discovery
 * rounds. After each round it posts a check of the shared discovered-device list to the main
 * thread. A hit opens MainActivity; Wi-Fi being off, or no hit after the last round, opens
 * OopsPageActivity. The worker and the posted checks share keepRunning and changeToMain, and
 * pausing, destroying or confirming exit interrupts the worker.
 */
package com.drarano.QRSmobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.TextView;

import com.drarano.Utils.GlobalVariableSave;
import com.drarano.Utils.LogUtils;
import com.drarano.methods.BonjourServiceDiscovery;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class FlashPageActivity extends Activity {

	private AlertDialog.Builder alertExit;
	private Intent intentChangePage;
	private TextView textFlashTitle, textViewVersion;
	private WifiManager wifiManager;
	private DisplayMetrics metrics = new DisplayMetrics();
	private Handler handler = new Handler();
	private Thread threadGetDevices;
	/**
	 * Counts finished discovery rounds; the loop runs while it is at most 2, so rounds 0, 1 and 2
	 * give three attempts at most.
	 */
	private int keepRunning = 0;
	/**
	 * Set on the main thread by a posted check and read by the worker thread, both to stop looping
	 * and to skip the fallback to the Oops page.
	 */
	private boolean changeToMain = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// From API 23, location permissions are granted at run time, so init waits for the Dexter
		// result; older versions have them from install and go straight to init.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkPermission();
		} else {
			init();
		}
	}

	private void checkPermission() {
		MultiplePermissionsListener permissionlistener = new MultiplePermissionsListener() {
			@Override
			public void onPermissionsChecked(MultiplePermissionsReport report) {
				if (report.areAllPermissionsGranted()) {
					init();
				} else {
					// A report whose only denial is POST_NOTIFICATIONS still lets discovery start
					// without notifications; any denied location permission shows the alert
					// instead.
					boolean isNotificationAllow = report.getDeniedPermissionResponses().size() == 1 &&
							report.getDeniedPermissionResponses().get(0).getPermissionName()
								.equals("android.permission.POST_NOTIFICATIONS");

					if(isNotificationAllow){
						init();
					} else {
						showPermissionAlert();
					}
				}
			}

			@Override
			public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
				// The token is never continued, so the request ends here and the user is sent to
				// the settings alert.
				showPermissionAlert();
			}
		};

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			Dexter.withContext(this).withPermissions(
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.POST_NOTIFICATIONS
			).withListener(permissionlistener).check();
		} else {
			Dexter.withContext(this).withPermissions(
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.POST_NOTIFICATIONS
			).withListener(permissionlistener).check();
		}


	}

	private void showPermissionAlert(){
		// This non-cancelable alert's only button opens this app's system settings page and then
		// kills the process, so the app starts from the beginning after the user changes
		// permissions.
		new AlertDialog.Builder(FlashPageActivity.this).setMessage("Please allow all permission")
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.fromParts("package", getPackageName(), null);
								intent.setData(uri);
								startActivity(intent);
								dialog.dismiss();
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						}).show();
	}

	private void init(){
		// check android version
		LogUtils.d("android version:" + android.os.Build.VERSION.RELEASE);

		wifiManager = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);

		// With Wi-Fi off the flow goes straight to the Oops page and this screen finishes without
		// ever building its layout or starting the worker.
		if (!wifiManager.isWifiEnabled()) {
			// go to page of OopsPageActivity
			intentChangePage = new Intent(FlashPageActivity.this,
					OopsPageActivity.class);
			startActivity(intentChangePage);
			FlashPageActivity.this.finish();
		}
		// build view
		else {
			setContentView(R.layout.activity_flash_page);

			// setView must run first because adjustTextSize and the setText calls use the
			// TextViews it looks up.
			setView();
			adjustTextSize();

			textFlashTitle.setText(getString(R.string.qrsmobile));
			textViewVersion.setText(getString(R.string.version));

			// start a thread to get devices
			threadGetDevices = new Thread(new Runnable() {

				@Override
				public void run() {
					while (keepRunning <= 2 && changeToMain == false) {
						LogUtils.d(keepRunning + "start##############################################################");
						try {
							// discover the router's HNAP service
							new BonjourServiceDiscovery(FlashPageActivity.this,"_dhnap._tcp.local.");
							Thread.sleep(1000);
							handler.post(new Runnable() {

								@Override
								public void run() {
									// Any discovered device name, from this round or an earlier
									// one, is enough; changeToMain is set before leaving so the
									// worker stops looping and posts no Oops page.
									if (GlobalVariableSave.getDiscoveredDiveceName().size() > 0) {
										changeToMain = true;
										intentChangePage = new Intent(FlashPageActivity.this,
												MainActivity.class);
										startActivity(intentChangePage);
										FlashPageActivity.this.finish();
									}
								}
							});
						} catch (InterruptedException e) {
							// An interrupt during a sleep ends the thread at once with no Oops
							// page, which is how onPause, onDestroy and the exit dialog stop
							// discovery.
							return;
						} catch (Exception e) {
							// Any other failure in the HNAP attempt falls back, in the same round,
							// to one attempt for the plain HTTP service type, followed by the same
							// posted check.
							LogUtils.printStackTrace(e);
							try {
								new BonjourServiceDiscovery(FlashPageActivity.this,
										"_http._tcp.local.");
								Thread.sleep(1000);
								handler.post(new Runnable() {

									@Override
									public void run() {
										if (GlobalVariableSave.getDiscoveredDiveceName().size() > 0) {
											changeToMain = true;
											intentChangePage = new Intent(FlashPageActivity.this,MainActivity.class);
											startActivity(intentChangePage);
											FlashPageActivity.this.finish();
										}
									}
								});
							} catch (InterruptedException e2) {
								return;
							} catch (Exception e2) {
								LogUtils.printStackTrace(e2);
							}
						}
						try {
							// One more second between rounds, so a round where discovery starts
							// normally takes about two seconds plus discovery time.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							LogUtils.printStackTrace(e);
							return;
						}
						// After the third round keepRunning reaches 3 and the loop ends.
						keepRunning++;
					}

					// no device discovered
					if (changeToMain == false) {
						// Runs only when no posted check has set changeToMain by the time the loop
						// ends; the page change is posted so it happens on the main thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								intentChangePage = new Intent(
										FlashPageActivity.this, OopsPageActivity.class);
								startActivity(intentChangePage);
								FlashPageActivity.this.finish();
							}
						});
					}
				}
			});

			// start a thread to get devices
			threadGetDevices.start();
		}
	}

	private void adjustTextSize() {

		// The title size grows by 20 for each full 480 pixels of screen width, using integer
		// division: a 1080-pixel-wide screen gives 1080 / 480 = 2, so size 40; a 720-pixel one
		// gives 1, so size 20.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		textFlashTitle.setTextSize(((metrics.widthPixels / 480) * 20));

	}

	private void setView() {

		textFlashTitle = (TextView) findViewById(R.id.textViewFlashPageTitle);
		textViewVersion = (TextView) findViewById(R.id.textView02);
	}

	/**
	 * make phone's back key work when you use software
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		// Back opens an exit confirmation and consumes the key; yes kills the process, no just
		// closes the dialog.
		case KeyEvent.KEYCODE_BACK:

			alertExit = new AlertDialog.Builder(FlashPageActivity.this);

			alertExit.setMessage(R.string.exit_message).setCancelable(false)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// interrupt thread
									threadGetDevices.interrupt();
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
	protected void onDestroy() {
		// threadGetDevices stays null when init never reached the discovery branch, such as while
		// permissions are pending or when Wi-Fi was off.
		if (threadGetDevices != null) {
			// interrupt thread
			threadGetDevices.interrupt();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Any pause interrupts the worker, and nothing restarts it on resume, so a paused search
		// also skips the Oops page.
		if (threadGetDevices != null) {
			// interrupt thread
			threadGetDevices.interrupt();
		}
		super.onPause();
	}

	/**
	 * Set the enabled status for getting data connection
	 */
	private void setMobileDataEnabled(Context context, boolean enabled)
			throws ClassNotFoundException, NoSuchFieldException,
			IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		// Reaches the connectivity manager's private mService field by reflection and calls
		// setMobileDataEnabled on the object it holds; any lookup or call failure reaches the
		// caller as one of the declared checked exceptions.
		ConnectivityManager conman = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		Class conmanClass = Class.forName(conman.getClass().getName());
		Field iConnectivityManagerField = conmanClass
				.getDeclaredField("mService");
		iConnectivityManagerField.setAccessible(true);
		Object iConnectivityManager = iConnectivityManagerField.get(conman);
		Class iConnectivityManagerClass = Class
				.forName(iConnectivityManager.getClass().getName());
		Method setMobileDataEnabledMethod = iConnectivityManagerClass
				.getDeclaredMethod("setMobileDataEnabled", Boolean.class);
		setMobileDataEnabledMethod.setAccessible(true);
		// invoke autoboxes enabled to match the Boolean parameter type used in the method lookup.
		setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
	}

}
