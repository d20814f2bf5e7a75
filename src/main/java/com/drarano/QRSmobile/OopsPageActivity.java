/*
 * Waiting page shown while no device has been discovered. A background thread repeats Bonjour
 * discovery, first for the "_dhnap._tcp.local." service and, when that throws, for
 * "_http._tcp.local.". After each attempt it posts a check to the main thread that opens
 * MainActivity once GlobalVariableSave lists a device. The shared keepRunning flag and thread
 * interrupts stop the loop when the page is paused or destroyed.
 */
package com.drarano.QRSmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.TextView;

import com.drarano.Utils.GlobalVariableSave;
import com.drarano.Utils.LogUtils;
import com.drarano.methods.BonjourServiceDiscovery;

public class OopsPageActivity extends Activity{


	private Intent intentChangePage;
	private TextView textDescribtion;
	/**
	 * Created on the main thread during construction, so the posted device checks run on the UI
	 * thread.
	 */
	private Handler handler = new Handler();
	private Thread threadGetDevices;

	/**
	 * Volatile so that writes from the main thread's posted check, onPause and onDestroy are seen
	 * by the discovery loop.
	 */
	private volatile boolean keepRunning=true;
	private WifiManager  wifiManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_oops_page);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		// With Wi-Fi off, the description is replaced by the oops_content string.
		if (!wifiManager.isWifiEnabled()) {
			textDescribtion = (TextView)findViewById(R.id.textView_Oops_content);
			textDescribtion.setText(getString(R.string.oops_content));
		}


		
		threadGetDevices = new Thread(new Runnable() {
			
			@Override
			public void run() {

				// One round is a discovery attempt, a 1 s wait, a posted check, then a 5 s pause,
				// so devices are checked roughly every 6 s.
				while (keepRunning) {

					LogUtils.d("start##############################################################");
					try {
                        new BonjourServiceDiscovery(OopsPageActivity.this,"_dhnap._tcp.local.");
                        // Gives discovery a second before the main thread checks the
                        // discovered-device list.
                        Thread.sleep(1000);
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (GlobalVariableSave.getDiscoveredDiveceName().size() > 0) {
                                        // Stops the loop before leaving; the loop may still finish
                                        // its current round before it sees the flag.
                                        keepRunning = false;

                                        intentChangePage = new Intent(OopsPageActivity.this, MainActivity.class);
                                        startActivity(intentChangePage);
                                        OopsPageActivity.this.finish();
                                    }
                                }
                            });
                    }catch (InterruptedException e){
                        // An interrupt during the wait ends the thread at once.
                        return;
                    }catch (Exception e){
                        LogUtils.printStackTrace(e);

                        // fall back to plain HTTP service discovery
                        try {
                            // Runs only when the first discovery attempt threw something other
                            // than an interrupt.
                            new BonjourServiceDiscovery(OopsPageActivity.this,"_http._tcp.local.");
                            Thread.sleep(1000);
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (GlobalVariableSave.getDiscoveredDiveceName().size() > 0) {
                                        keepRunning = false;

                                        intentChangePage = new Intent(OopsPageActivity.this, MainActivity.class);
                                        startActivity(intentChangePage);
                                        OopsPageActivity.this.finish();
                                    }
                                }
                            });
                        }catch (InterruptedException e2){
                            return;
                        }catch (Exception e2){
                            LogUtils.printStackTrace(e2);
                        }
                    }
					try {
						// An interrupt here, as sent by onPause, onDestroy or the exit dialog, is
						// logged and ends the thread.
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						LogUtils.printStackTrace(e);
						return;
					}
				}
			}
		});
		threadGetDevices.start();
		
		
	}	

	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {//返回鍵監聽
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setMessage(R.string.exit_message).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()  {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					// Stops the discovery thread before killing the whole process.
					threadGetDevices.interrupt();

					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}).setNegativeButton(getString(R.string.no), null).show();
			// Consuming the back key keeps the default finish from running; answering no just
			// closes the dialog.
			return true;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}

	@Override
	protected void onDestroy() {
		keepRunning = false;
		threadGetDevices.interrupt();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Leaving the page stops discovery, and nothing in this class starts it again on return.
		keepRunning = false;
		threadGetDevices.interrupt();
		super.onPause();
	}
}
