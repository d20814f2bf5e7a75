/*
 * Runs the welcome screen shown after device discovery and sends the user on from it. On creation
 * it registers two notification channels and redirects to OopsPageActivity when GlobalVariableSave
 * lists no discovered device. It then shows the firmware-upgrade count and starts the location
 * check: the permission first, then a Google Play services settings check whose resolution comes
 * back through onActivityResult. Start with at most one device picks index 0, chooses new or old
 * authentication, logs in on a worker thread and posts the next page to the main thread through
 * handler. With more devices it opens SelectDevicePageActivity.
 */
package com.drarano.QRSmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drarano.Utils.GlobalVariableSave;
import com.drarano.Utils.LogUtils;
import com.drarano.methods.HNAPMethods;
import com.drarano.methods.HmacMD5Authetication;
import com.drarano.methods.LoginAuthetication;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult> {

    /**
     * Device settings text written by the worker thread in onClick and read on the main thread
     * once get turns true; being static, it keeps the last fetched value for the whole process.
     */
    static String deviceSettings;

    /**
     * Used as both the channel id and its user-visible name in onCreate.
     */
    public static String CHANNEL_NEWS = "News";
    public static String CHANEEL_EVENT = "Device Event";

    private static final int REQUEST_CODE_CONNECTION_FAILURE_RESOLUTION = 10025;

    private TextView textViewFirmwareCount;
    private RelativeLayout relativeLayoutCountOfUpgradeFirmware;
    private Intent intentChangePage;
    private Button buttonStart;
    /**
     * Created while the activity is constructed on the main thread, so every Runnable posted to it
     * from the login thread runs on the UI thread and may start activities.
     */
    private Handler handler = new Handler();
    /**
     * Set to true by the settings thread after it writes deviceSettings; because the field is
     * volatile, the main thread's spin loop sees that value once it reads true.
     */
    volatile boolean get = false;

    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    private static final int REQUEST_CODE_LOCATION_PERMISSION_USER_SETTING = 98;
    private static final int REQUEST_CODE_OPEN_GPS = 10024;

    // Google Client for GPS.
    GoogleApiClient mGoogleApiClient;
    /**
     * Built once on the first checkGpsOn call and reused on later calls.
     */
    LocationSettingsRequest mLocationRequest;


    /**
     * With fine location already granted this goes straight to the GPS settings check; otherwise
     * it only shows the system permission prompt.
     */
    public void checkLocationPermission() {
        //檢查權限
        if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {//未取得權限，向使用者要求允許權限
            requestLocationPermission();
        } else {//已有權限
            checkGpsOn();
        }
    }


    //Location Permission
    private void requestLocationPermission() {
        // Request code 99 is what identifies this prompt when the system reports the user's
        // answer.
        ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                MY_PERMISSIONS_REQUEST_LOCATION);
    }

    /**
     * Builds the Play services client and the settings request lazily, then asks Play services
     * whether the device settings meet a high-accuracy location request; the answer arrives
     * asynchronously in onResult.
     */
    private void checkGpsOn() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        // connect is called on every invocation, including when the client already exists from an
        // earlier call.
        mGoogleApiClient.connect();

        if (mLocationRequest == null) {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Intervals are in milliseconds: one update every 30 s, and none faster than every 5
            // s.
            locationRequest.setInterval(30000);
            locationRequest.setFastestInterval(5000);
            mLocationRequest = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest)
                    .setAlwaysShow(true)
                    .build();
        }


        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationRequest);
        // Delivers the outcome to onResult in this class, which may start the resolution dialog
        // under REQUEST_CODE_OPEN_GPS.
        result.setResultCallback(this);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Asks for the location permission again after a 500 ms delay on a new main-thread
        // Handler.
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION_USER_SETTING) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestLocationPermission();
                }
            }, 500);
        } else if (requestCode == REQUEST_CODE_OPEN_GPS) {
            // Any answer from the enable-GPS dialog other than RESULT_OK, such as the user
            // declining, closes this activity.
            if (resultCode != RESULT_OK) {
                LogUtils.d("Robin", "onActivityResult: REQUEST_CODE_OPEN_GPS: resultCode: " + resultCode);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting for Notification Channel in Android O above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O on; both are created at high importance in a
            // single call.
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            List<NotificationChannel> channels = new ArrayList<>();
            NotificationChannel newsNotification = new NotificationChannel(CHANNEL_NEWS, CHANNEL_NEWS, NotificationManager.IMPORTANCE_HIGH);
            NotificationChannel deviceEventNotification = new NotificationChannel(CHANEEL_EVENT, CHANEEL_EVENT, NotificationManager.IMPORTANCE_HIGH);
            channels.add(newsNotification);
            channels.add(deviceEventNotification);
            manager.createNotificationChannels(channels);
        }


        // An empty discovered-device list hands the user to the page that keeps searching and
        // finishes this one.
        if (GlobalVariableSave.getDiscoveredDiveceName().size() <= 0) {
            LogUtils.d("Device<0");
            intentChangePage = new Intent(MainActivity.this, OopsPageActivity.class);
            startActivity(intentChangePage);
            this.finish();
        }

        setContentView(R.layout.activity_main);

        // Must run before the next line, since it is what assigns buttonStart.
        setView();
        buttonStart.setOnClickListener(MainActivity.this);

        // Begins the permission, then GPS settings, chain.
        checkLocationPermission();

    }

    private void setView() {
        buttonStart = (Button) findViewById(R.id.buttonWelcomePageStart);
        relativeLayoutCountOfUpgradeFirmware = (RelativeLayout) findViewById(R.id.RelativeLayoutFirmware);
        textViewFirmwareCount = (TextView) findViewById(R.id.textViewNumberOfFirmwareUpgrade);
        relativeLayoutCountOfUpgradeFirmware.setOnClickListener(this);
        textViewFirmwareCount.setOnClickListener(this);
        // Counts the entries equal to "true" in the firmware status list; for example ["true",
        // "false", "true"] shows 2.
        textViewFirmwareCount.setText(String.valueOf(Collections.frequency(GlobalVariableSave.gethnfStatus(), "true")));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {// 返回鍵監聽
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Not cancelable by touching outside, so the user must pick yes or no.
            new AlertDialog.Builder(this).setMessage(R.string.exit_message).setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Ends the whole process rather than just this activity.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }).setNegativeButton(getString(R.string.no), null).show();
            // Returning true consumes the back key, so the default finish never runs; answering no
            // just closes the dialog.
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Either the firmware area or its count opens the firmware device selection and closes
        // this page.
        if (id == R.id.RelativeLayoutFirmware || id == R.id.textViewNumberOfFirmwareUpgrade) {
            intentChangePage = new Intent(MainActivity.this, FirmwareUpdateSelectDeviceActivity.class);
            startActivity(intentChangePage);
            this.finish();
        } else if (id == R.id.buttonWelcomePageStart) {
            // Only zero or one discovered device logs in directly, always using index 0; more
            // devices go to the device list.
            if (GlobalVariableSave.getDiscoveredDiveceName().size() <= 1) {
                try {
                    // A version above 201 on a model outside the four listed strings shows the
                    // version-too-high dialog; for example "202" with another model stops here,
                    // while "201" goes on. Any exception, such as an empty list or a non-numeric
                    // version, is swallowed and login continues.
                    if (Integer.parseInt(GlobalVariableSave.getDeviceVersion().get(0)) > 201)
                        if (GlobalVariableSave.getDiscoveredDiveceModelNumber().get(0).compareTo("DAP-1325") != 0
                                && GlobalVariableSave.getDiscoveredDiveceModelNumber().get(0).compareTo("DAP-1530") != 0
                                && GlobalVariableSave.getDiscoveredDiveceModelNumber().get(0).compareTo("DAP-1610") != 0
                                && GlobalVariableSave.getDiscoveredDiveceModelNumber().get(0).compareTo("DAP-1860") != 0
                        ) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                            alertDialog.setMessage(R.string.HNAP_VERSION_TOO_HIGH);
                            alertDialog.setCancelable(false);

                            // OK first launches a fixed companion package; if that fails, it opens
                            // its store page through the market scheme, and if no app handles
                            // that, the same page on the Play Store website.
                            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // getLaunchIntentForPackage returns null when the package
                                        // is not installed, and starting a null intent throws,
                                        // which lands in the catch below.
                                        startActivity(getPackageManager().getLaunchIntentForPackage("com.drarano.dlinkwifi"));
                                    } catch (Throwable t) {
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.drarano.dlinkwifi")));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.drarano.dlinkwifi")));
                                        }
                                    }
                                }
                            });

                            AlertDialog dialog = alertDialog.create();
                            dialog.show();

                            // Leaves onClick without starting any login.
                            return;
                        }
                } catch (Throwable e) {

                }
                // Marks index 0 as the selected device for every stored attribute the later HNAP
                // and login calls read.
                GlobalVariableSave.setSelectedDeviceModelNumber(0);
                GlobalVariableSave.setSelectedDeviceName(0);
                GlobalVariableSave.setSelectedDeviceIP(0);
                GlobalVariableSave.setSelectedDeviceVersion(0);
                GlobalVariableSave.setSelectedDeviceSolsaLix(0);
                GlobalVariableSave.setSelectedMVE(0);
                final ProgressDialog pd;

                boolean IsMTN = IsMTNModel(GlobalVariableSave.getDiscoveredDiveceModelNumber().get(0));


                // Only the three models IsMTNModel accepts need their device settings fetched
                // before the authentication choice.
                if (IsMTN) {
                    get = false;
                    new Thread() {
                        public void run() {
                            try {
                                // Selects old authentication before this settings request is sent.
                                GlobalVariableSave.setNewAuthOrOldAuth(false);
                                deviceSettings = HNAPMethods.getDeviceSettings();
                            } catch (Throwable throwable) {
                                LogUtils.printStackTrace(throwable);
                            }
                            // Set after the catch, so the main thread stops waiting even when the
                            // fetch threw; deviceSettings then keeps its earlier value.
                            get = true;
                        }
                    }.start();
                    // wait for the device settings before choosing the authentication
                    while (get == false) {
                        // Blocks the main thread, polling every 10 ms, until the fetch thread sets
                        // get.
                        SystemClock.sleep(10);
                    }

                }

                // New authentication needs version 201 or more and either a model outside the
                // three or a firmware that IsMTNModelOldAuth does not flag. Version "210" with
                // another model gives new; "210" with one of the three at firmware 1.03 gives old;
                // "200" always gives old.
                if (Integer.parseInt(GlobalVariableSave.getDeviceVersion().get(0)) >= 201 && (IsMTN == false || (IsMTNModelOldAuth(deviceSettings) == false))) {
                    GlobalVariableSave.setNewAuthOrOldAuth(true);
                    LogUtils.d("New Auth");
                } else {
                    GlobalVariableSave.setNewAuthOrOldAuth(false);
                    LogUtils.d("Old Auth");
                }

                // Not cancelable; the worker thread dismisses it on every path that ends normally
                // or with an Exception.
                pd = new ProgressDialog(this);
                pd.setCancelable(false);
                pd.setMessage(getString(R.string.loading_please_wait));
                pd.show();

                // Never added to any layout; its text is what gets stored as the device password
                // after a successful new-authentication login.
                final EditText editextpassword = new EditText(this);


                new Thread(new Runnable() {
                    public void run() {
                        try {
                            if (GlobalVariableSave.getNewAuthOrOldAuth()) {
                                // Sends the login request for user "admin" to the selected IP; the
                                // challenge and public key are read back from GlobalVariableSave
                                // on the next line.
                                LoginAuthetication.loginRequest(GlobalVariableSave.getSelectedDeviceIP(), "admin");
                                // The private key is an HMAC-MD5 over the challenge and the public
                                // key; the + "" turns the public key into a String. The login
                                // password is then an HMAC-MD5 over the challenge and that private
                                // key.
                                String privateKey = HmacMD5Authetication.hmac_md5(GlobalVariableSave.getChallenge(), GlobalVariableSave.getPublicKey() + "", "HmacMD5");
                                GlobalVariableSave.setPrivateKey(privateKey);
                                String loginPassword = HmacMD5Authetication.hmac_md5(GlobalVariableSave.getChallenge(), privateKey, "HmacMD5");
                                String loginStatus = LoginAuthetication.login(GlobalVariableSave.getSelectedDeviceIP(), "admin", loginPassword);
                                // Only a status equal to "success", ignoring case, counts as
                                // logged in; anything else goes back to device selection.
                                if (loginStatus.compareToIgnoreCase("success") == 0) {

                                    try {
                                        // Result discarded here; the settings and WAN calls run
                                        // only for their side effects before moving on, and a
                                        // failure in them is logged and does not block the move.
                                        HNAPMethods.getDeviceSettings();

                                        HNAPMethods.GetWanSettings();
                                        pd.dismiss();
                                    } catch (Exception e) {
                                        LogUtils.printStackTrace(e);
                                        pd.dismiss();
                                    }


                                    // Page changes are posted to handler because startActivity and
                                    // finish must run on the main thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            GlobalVariableSave.setDevicePassword(editextpassword.getText().toString());
                                            intentChangePage = new Intent(MainActivity.this, SelectModePageActivity.class);
                                            startActivity(intentChangePage);
                                            finish();
                                        }
                                    });
                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            intentChangePage = new Intent(MainActivity.this, SelectDevicePageActivity.class);
                                            startActivity(intentChangePage);
                                            finish();
                                        }
                                    });
                                }
                            } else {
                                try {
                                    // Old authentication starts with all three stored passwords
                                    // cleared.
                                    GlobalVariableSave.setSelectedDevicePasswordBeforeSetting("");
                                    GlobalVariableSave.setDevicePassword("");
                                    GlobalVariableSave.setOldAuthenticationPassword("");

                                    // Success posts the move to mode selection; an exception is
                                    // sorted by its text below.
                                    HNAPMethods.getOperationMode();

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            pd.dismiss();
                                            GlobalVariableSave.setOldAuthenticationPassword("");
                                            intentChangePage = new Intent(MainActivity.this, SelectModePageActivity.class);
                                            startActivity(intentChangePage);
                                            finish();
                                        }
                                    });


                                } catch (final Exception e) {
                                    LogUtils.printStackTrace(e);
                                    pd.dismiss();
                                    // Exception text containing "500" still goes to mode
                                    // selection, text containing "FileNotFound" goes to device
                                    // selection, and any other failure only dismisses the dialog
                                    // and leaves the user on this page.
                                    if (e.toString().contains("500")) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                intentChangePage = new Intent(MainActivity.this, SelectModePageActivity.class);
                                                startActivity(intentChangePage);
                                                finish();
                                            }
                                        });
                                    } else if (e.toString().contains("FileNotFound")) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                intentChangePage = new Intent(MainActivity.this, SelectDevicePageActivity.class);
                                                startActivity(intentChangePage);
                                                finish();
                                            }
                                        });
                                    }
                                }
                            }
                            // Runs after every branch of the inner logic, so the dialog is
                            // dismissed even where a branch did not do it.
                            pd.dismiss();
                        } catch (final Exception e) {
                            LogUtils.printStackTrace(e);
                            pd.dismiss();
                        }

                    }
                }).start();

            } else {
                intentChangePage = new Intent(MainActivity.this, SelectDevicePageActivity.class);
                startActivity(intentChangePage);
                this.finish();
            }

        }
    }

    /**
     * Exact, case-sensitive match against three model strings; a null argument throws from
     * compareTo.
     */
    public static boolean IsMTNModel(String DiscoveredModel) {//support only DAP-1325/1530/1610
        if (DiscoveredModel.compareTo("DAP-1325") == 0 || DiscoveredModel.compareTo("DAP-1530") == 0 || DiscoveredModel.compareTo("DAP-1610") == 0)
            return true;
        else
            return false;
    }

    /**
     * Returns true only when the settings text names one of the IsMTNModel models with a firmware
     * version below 1.04. For example ModelName matching and FirmwareVersion "1.03" gives true,
     * while "1.04" or "1.10" gives false. Null input, a missing tag or a non-numeric version
     * throws inside the try and yields false.
     */
    public static boolean IsMTNModelOldAuth(String deviceSetting) {

        boolean bRet = false;
        try {
            // Element 1 of the first split is the text after the first opening tag, cut at the
            // next closing tag; a missing tag makes index 1 out of range.
            String ModelName = deviceSetting.split("<ModelName>")[1].split("</ModelName>")[0];
            Float DeviceVersion = 0.0f;
            String Version = deviceSetting.split("<FirmwareVersion>")[1].split("</FirmwareVersion>")[0];
            DeviceVersion = Float.valueOf(Version);
            if (IsMTNModel(ModelName)) {
                // Float.compare on the parsed values: 1.03 gives a negative result, so true; 1.04
                // gives 0, so false.
                if (Float.compare(DeviceVersion, Float.valueOf("1.04")) < 0) {
                    bRet = true;
                }
            }
        } catch (Throwable t) {

        }
        return bRet;
    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The connection callbacks only log; the settings check does not wait for them.
        LogUtils.d("Robin", "checkGpsOn: onConnected.");
    }

    @Override
    public void onConnectionSuspended(int i) {
        LogUtils.d("Robin", "checkGpsOn: onConnectionSuspended: i: " + i);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        LogUtils.d("Robin", "checkGpsOn: onConnectionFailed: connectionResult: " + connectionResult);
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {

        Status status = locationSettingsResult.getStatus();
        LogUtils.d("Robin", "checkGpsOn: onResult: LocationSettingsStatusCodes: " + status.getStatusCode());
        // Codes other than the three handled cases fall through the switch with nothing but the
        // log line above.
        switch (status.getStatusCode()) {
            // All location settings are satisfied. The client can initialize location
            // requests here.
            case LocationSettingsStatusCodes.SUCCESS:
                break;

            // Location settings are not satisfied. But could be fixed by showing the user
            // a dialog.
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Ask to turn on GPS automatically
                try {
                    // Shows the Play services dialog to turn on location; the user's answer
                    // returns to onActivityResult under REQUEST_CODE_OPEN_GPS.
                    status.startResolutionForResult(MainActivity.this, REQUEST_CODE_OPEN_GPS);
                } catch (IntentSender.SendIntentException e) {
                    LogUtils.printStackTrace(e);
                }
                break;

            // Location settings are not satisfied. However, we have no way to fix the settings
            // so we won't show the dialog.
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                LogUtils.d("Robin", "checkGpsOn: LocationSettingsStatusCodes: SETTINGS_CHANGE_UNAVAILABLE.");
                break;
        }
    }
}
