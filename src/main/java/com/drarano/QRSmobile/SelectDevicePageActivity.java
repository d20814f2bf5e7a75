/*
 * Lets the user pick one discovered device and logs in to it, then opens the mode-selection
 * screen. Device data comes from shared lists in GlobalVariableSave, and the chosen index is
 * copied into its selected-device fields before any network call. Each attempt first turns away
 * devices whose version is above 201 unless the model is one of four listed, and offers another
 * app instead. It then chooses between a challenge-based HMAC login and a plain-password login,
 * and fetches device settings first for MTN models. When at most one device was discovered, this
 * runs from onCreate and shows the password dialog at once; otherwise it runs on Next and first
 * tries an empty password.
 */
package com.drarano.QRSmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.drarano.Utils.DialogUtil;
import com.drarano.Utils.GlobalVariableSave;
import com.drarano.Utils.LogUtils;
import com.drarano.methods.HNAPMethods;
import com.drarano.methods.HmacMD5Authetication;
import com.drarano.methods.LoginAuthetication;

/**
 * Holds the selection state and the login dialog widgets used by both the automatic path in
 * onCreate and the Next-button path. The same flow is written out in both places, so a change to
 * one usually has to be made in the other too.
 */
public class SelectDevicePageActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Sentinel index meaning no row is chosen. Passing it to the adapter draws the list with
     * nothing highlighted, and onClick will not continue while the selection still holds a
     * negative value.
     */
    private final static int NONE_DEVICE_SELECTED = -1;
    private Button buttonNext, buttonDialogLogin, buttonDialogCancel;
    private ListView listDevice;
    private Intent intentChangePage;
    private Dialog dialog;
    private EditText editTextDialogPassword;
    /**
     * Created while the activity is constructed on the main thread, so runnables that the worker
     * threads post here run on the UI thread, where toasts, dialogs and screen changes are made.
     */
    private Handler handler = new Handler();
    /**
     * Index into the discovered-device lists. onItemClick sets it, or onCreate forces it to 0 when
     * at most one device exists. It picks which entry is copied into the selected-device globals.
     */
    private int numberOfSelectedDevice = NONE_DEVICE_SELECTED;
    /**
     * Static, so it keeps the last fetched settings across instances of this screen. If the MTN
     * fetch throws, IsMTNModelOldAuth receives the previous value, which is null before any fetch
     * has succeeded.
     */
    static String deviceSettings;
    /**
     * Completion flag for the MTN settings fetch. It is volatile so that the polling UI thread
     * sees the worker thread's write of true.
     */
    volatile boolean get = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_device_page);

        // Must follow setContentView, because it looks up views in that layout.
        setView();
        // First draws the list with no row highlighted; the single-device branch below replaces
        // this adapter with one that highlights row 0.
        listDevice.setAdapter(new DeviceListBaseAdapter(this, GlobalVariableSave.getDiscoveredDiveceName(), NONE_DEVICE_SELECTED));
        listDevice.setOnItemClickListener(this);
        buttonNext.setOnClickListener(this);

        // With zero or one discovered device there is nothing to choose, so entry 0 is selected
        // and highlighted, and the login flow starts at once without waiting for Next.
        if (GlobalVariableSave.getDiscoveredDiveceName().size() <= 1) {
            listDevice.setAdapter(new DeviceListBaseAdapter(this, GlobalVariableSave.getDiscoveredDiveceName(), 0));

            numberOfSelectedDevice = 0;

            // Copies entry 0 into each selected-device field. Later calls such as
            // getSelectedDeviceIP read these fields, so this must happen before any login request.
            GlobalVariableSave.setSelectedDeviceModelNumber(numberOfSelectedDevice);
            GlobalVariableSave.setSelectedDeviceName(numberOfSelectedDevice);
            GlobalVariableSave.setSelectedDeviceIP(numberOfSelectedDevice);
            GlobalVariableSave.setSelectedDeviceVersion(numberOfSelectedDevice);
            GlobalVariableSave.setSelectedDeviceSolsaLix(numberOfSelectedDevice);
            GlobalVariableSave.setSelectedMVE(numberOfSelectedDevice);

            // A version above 201 on a model outside the four listed shows the redirect dialog and
            // stops; for example, "202" on an unlisted model is stopped, while "201" falls
            // through. Any exception here, such as a version that is not a number, is swallowed
            // and the flow carries on as if the check had passed.
            try {
                if (Integer.parseInt(GlobalVariableSave.getDeviceVersion().get(0)) > 201
                        && GlobalVariableSave.getDiscoveredDiveceModelNumber().get(0).compareTo("DAP-1325") != 0
                        && GlobalVariableSave.getDiscoveredDiveceModelNumber().get(0).compareTo("DAP-1530") != 0
                        && GlobalVariableSave.getDiscoveredDiveceModelNumber().get(0).compareTo("DAP-1610") != 0
                        && GlobalVariableSave.getDiscoveredDiveceModelNumber().get(0).compareTo("DAP-1860") != 0) {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(SelectDevicePageActivity.this);
                    builder.setMessage(R.string.HNAP_VERSION_TOO_HIGH);
                    builder.setCancelable(false);
                    // OK first tries to launch the other app directly. If that fails it opens the
                    // app's store page through the market scheme, and if no app handles that
                    // scheme it opens the web store page.
                    builder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            try {
                                // getLaunchIntentForPackage returns null when the package is not
                                // installed, so the launch fails and the Throwable catch moves on
                                // to the store fallback.
                                startActivity(getPackageManager().getLaunchIntentForPackage("com.drarano.dlinkwifi"));
                            } catch (Throwable e) {
                                try {
                                    startActivity(new Intent("android.intent.action.VIEW",
                                            Uri.parse("market://details?id=com.drarano.dlinkwifi")));
                                } catch (ActivityNotFoundException loadGoogle) {
                                    startActivity(new Intent("android.intent.action.VIEW", Uri
                                            .parse("https://play.google.com/store/apps/details?id=com.drarano.dlinkwifi")));
                                }
                            }
                        }
                    });
                    builder.create().show();
                    // Returns before the login dialog is built, so this screen stays open with the
                    // warning.
                    return;
                }
            } catch (Throwable ignored) {
            }
            // We need to get deviceSettings first to check device is MTN model or not.
            boolean isMtn = MainActivity.IsMTNModel(GlobalVariableSave.getDiscoveredDiveceModelNumber().get(0));
            // For MTN models the settings are fetched on a worker thread while this thread polls
            // every 10 ms until the worker finishes, so the auth decision below can read
            // deviceSettings. The old-auth flag is set to false before the fetch, so the request
            // goes out in that mode.
            if (isMtn) {
                get = false;
                new Thread() {
                    public void run() {
                        try {
                            GlobalVariableSave.setNewAuthOrOldAuth(false);
                            deviceSettings = HNAPMethods.getDeviceSettings();
                        } catch (Throwable e) {
                            LogUtils.printStackTrace(e);
                        }
                        // Set outside the try, so the polling loop ends even when the fetch
                        // throws.
                        get = true;
                    }
                }.start();
                while (!get) {
                    SystemClock.sleep(10);
                }
            }

            // New auth is chosen when the version is at least 201, unless this is an MTN model
            // whose settings report old auth. For example, "201" on a non-MTN model gives new
            // auth, and "200" gives old auth.
            if (Integer.parseInt(GlobalVariableSave.getDeviceVersion().get(numberOfSelectedDevice)) >= 201 && !(isMtn && MainActivity.IsMTNModelOldAuth(deviceSettings))) {
                GlobalVariableSave.setNewAuthOrOldAuth(true);
                LogUtils.d("New Auth");
            } else {
                GlobalVariableSave.setNewAuthOrOldAuth(false);
                LogUtils.d("Old Auth");
            }
            // Builds the password dialog, whose OK button logs in with the typed text. Unlike the
            // Next path, no empty-password attempt comes first.
            dialog = new DialogUtil(this);
            dialog.setContentView(R.layout.alert_dialog);

            buttonDialogLogin = (Button) dialog.findViewById(R.id.Okbtn);
            buttonDialogCancel = (Button) dialog.findViewById(R.id.Cancelbtn);
            editTextDialogPassword = (EditText) dialog.findViewById(R.id.editText);

            // Non-cancelable progress dialog shown while the background login runs; every branch
            // of that login dismisses it.
            final ProgressDialog progressDialog = new ProgressDialog(SelectDevicePageActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.loading_please_wait));

            buttonDialogLogin.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    progressDialog.show();
                    // Login network calls run on a worker thread; results reach the UI only
                    // through handler posts.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                if (GlobalVariableSave.getNewAuthOrOldAuth()) {
                                    // Starts the challenge exchange for the fixed admin account.
                                    // The challenge and public key read on the next line are taken
                                    // from GlobalVariableSave after this call.
                                    LoginAuthetication.loginRequest(GlobalVariableSave.getSelectedDeviceIP(), "admin");
                                    // The private key is hmac_md5 over the challenge and the
                                    // public key joined to the typed password, and it is stored
                                    // for later requests. A second hmac_md5 of the challenge with
                                    // that key becomes the login password sent to the device.
                                    String privateLoginPwd = HmacMD5Authetication.hmac_md5(GlobalVariableSave.getChallenge(), GlobalVariableSave.getPublicKey() + editTextDialogPassword.getText().toString(), "HmacMD5");
                                    GlobalVariableSave.setPrivateKey(privateLoginPwd);
                                    privateLoginPwd = HmacMD5Authetication.hmac_md5(GlobalVariableSave.getChallenge(), privateLoginPwd, "HmacMD5");
                                    // Only a reply equal to "success", ignoring case, counts as a
                                    // login. Any other reply shows the failure toast and leaves
                                    // the dialog open for another try.
                                    if (LoginAuthetication.login(GlobalVariableSave.getSelectedDeviceIP(), "admin", privateLoginPwd).compareToIgnoreCase("success") == 0) {
                                        // The settings and WAN fetches after a login are best
                                        // effort: a failure is only logged, and navigation to the
                                        // mode page still goes ahead.
                                        try {
                                            HNAPMethods.getDeviceSettings();
                                            HNAPMethods.GetWanSettings();
                                            progressDialog.dismiss();
                                        } catch (Exception getDeviceSettingsError) {
                                            LogUtils.printStackTrace(getDeviceSettingsError);
                                            progressDialog.dismiss();
                                        }
                                        handler.post(new Runnable() {
                                            public void run() {
                                                // The typed password is saved only after a
                                                // successful login, on the UI thread, just before
                                                // the screen changes.
                                                GlobalVariableSave.setDevicePassword(editTextDialogPassword.getText().toString());
                                                intentChangePage = new Intent(SelectDevicePageActivity.this,
                                                        SelectModePageActivity.class);
                                                startActivity(intentChangePage);
                                                // finish removes this screen from the back stack, so
                                                // Back on the mode page does not return here.
                                                finish();
                                            }
                                        });
                                    } else {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(
                                                        SelectDevicePageActivity.this,
                                                        SelectDevicePageActivity.this.getString(R.string.login_failed),
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                } else {
                                    // Old auth has no handshake. The typed password is stored in
                                    // three globals and getOperationMode serves as the check: if
                                    // it returns without throwing, the login is taken as good.
                                    try {
                                        GlobalVariableSave.setSelectedDevicePasswordBeforeSetting(editTextDialogPassword.getText().toString());
                                        GlobalVariableSave.setDevicePassword(editTextDialogPassword.getText().toString());
                                        GlobalVariableSave.setOldAuthenticationPassword(editTextDialogPassword.getText().toString());
                                        HNAPMethods.getOperationMode();
                                        handler.post(new Runnable() {
                                            public void run() {
                                                progressDialog.dismiss();
                                                GlobalVariableSave.setOldAuthenticationPassword(editTextDialogPassword.getText().toString());
                                                intentChangePage = new Intent(SelectDevicePageActivity.this,
                                                        SelectModePageActivity.class);
                                                startActivity(intentChangePage);
                                                finish();
                                            }
                                        });
                                    } catch (Exception operationModeError) {
                                        progressDialog.dismiss();
                                        LogUtils.printStackTrace(operationModeError);
                                        // Only an exception whose text contains "FileNotFound" is
                                        // shown as a failed login. Other errors are only logged,
                                        // and the dialog stays open for a retry.
                                        if (operationModeError.toString().contains("FileNotFound")) {
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(
                                                            SelectDevicePageActivity.this,
                                                            SelectDevicePageActivity.this.getString(R.string.login_failed),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }
                                // Reached after either branch finishes without throwing. This
                                // dismiss covers the branches that have not already hidden the
                                // progress dialog.
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                LogUtils.printStackTrace(e);
                                progressDialog.dismiss();
                            }
                        }
                    }).start();
                }
            });
            // Cancel only closes the dialog. The selection, the copied globals and the chosen auth
            // mode stay as they are.
            buttonDialogCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            // On this automatic path the password prompt appears at once.
            dialog.show();
        }
    }

    /**
     * Only binds the list and the Next button; listeners and adapters are attached by onCreate.
     */
    private void setView() {
        listDevice = (ListView) findViewById(R.id.listViewSelectDevicePageDeviceNames);
        buttonNext = (Button) findViewById(R.id.buttonSelectDevicePageNext);

    }

    /**
     * Back is intercepted with a confirmation. Yes kills the whole app process, not just this
     * screen, and No closes the prompt. Returning true stops the default Back handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(this).setMessage(R.string.exit_message).setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }).setNegativeButton(getString(R.string.no), null).show();
            return true;
        }
        // Other keys keep their default behaviour.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Records the tapped row and installs a new adapter built for that position so the highlight
     * moves. No device data is copied until Next is pressed.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        numberOfSelectedDevice = position;
        listDevice.setAdapter(new DeviceListBaseAdapter(this, GlobalVariableSave.getDiscoveredDiveceName(), position));
    }

    @Override
    public void onClick(View v) {
        // Only the Next button is handled here.
        if (v.getId() == R.id.buttonSelectDevicePageNext) {
            // A negative index means nothing has been chosen; in that case a non-cancelable notice
            // is shown instead of starting a login.
            if (numberOfSelectedDevice >= 0) {

                // Copies the chosen entry into each selected-device field before the version check
                // and any network call read them.
                GlobalVariableSave.setSelectedDeviceModelNumber(numberOfSelectedDevice);
                GlobalVariableSave.setSelectedDeviceName(numberOfSelectedDevice);
                GlobalVariableSave.setSelectedDeviceIP(numberOfSelectedDevice);
                GlobalVariableSave.setSelectedDeviceVersion(numberOfSelectedDevice);
                GlobalVariableSave.setSelectedDeviceSolsaLix(numberOfSelectedDevice);
                GlobalVariableSave.setSelectedMVE(numberOfSelectedDevice);

                try {
                    // Same version redirect as in onCreate, applied to the chosen index; an
                    // exception in the check is swallowed and the flow continues.
                    if (Integer.parseInt(GlobalVariableSave.getDeviceVersion().get(numberOfSelectedDevice)) > 201
                            && GlobalVariableSave.getDiscoveredDiveceModelNumber().get(numberOfSelectedDevice).compareTo("DAP-1325") != 0
                            && GlobalVariableSave.getDiscoveredDiveceModelNumber().get(numberOfSelectedDevice).compareTo("DAP-1530") != 0
                            && GlobalVariableSave.getDiscoveredDiveceModelNumber().get(numberOfSelectedDevice).compareTo("DAP-1610") != 0
                            && GlobalVariableSave.getDiscoveredDiveceModelNumber().get(numberOfSelectedDevice).compareTo("DAP-1860") != 0) {
                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(SelectDevicePageActivity.this);
                        builder.setMessage(R.string.HNAP_VERSION_TOO_HIGH);
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                try {
                                    startActivity(getPackageManager().getLaunchIntentForPackage("com.drarano.dlinkwifi"));
                                } catch (Throwable e) {
                                    try {
                                        startActivity(new Intent("android.intent.action.VIEW",
                                                Uri.parse("market://details?id=com.drarano.dlinkwifi")));
                                    } catch (ActivityNotFoundException loadGoogle) {
                                        startActivity(new Intent("android.intent.action.VIEW", Uri
                                                .parse("https://play.google.com/store/apps/details?id=com.drarano.dlinkwifi")));
                                    }
                                }
                            }
                        });
                        builder.create().show();
                        return;
                    }
                } catch (Throwable ignored) {
                }

                // We need to get deviceSettings first to check device is MTN model or not.
                boolean isMtn = MainActivity.IsMTNModel(GlobalVariableSave.getDiscoveredDiveceModelNumber().get(numberOfSelectedDevice));
                // Same MTN settings fetch and 10 ms polling as in onCreate, so the auth decision
                // below sees the fetched settings.
                if (isMtn) {
                    get = false;
                    new Thread() {
                        public void run() {
                            try {
                                GlobalVariableSave.setNewAuthOrOldAuth(false);
                                deviceSettings = HNAPMethods.getDeviceSettings();
                            } catch (Throwable e) {
                                LogUtils.printStackTrace(e);
                            }
                            get = true;
                        }
                    }.start();
                    while (!get) {
                        SystemClock.sleep(10);
                    }
                }

                // Same rule as in onCreate: a version of at least 201 gives new auth, unless this
                // is an MTN model whose settings report old auth.
                if (Integer.parseInt(GlobalVariableSave.getDeviceVersion().get(numberOfSelectedDevice)) >= 201 && !(isMtn && MainActivity.IsMTNModelOldAuth(deviceSettings))) {
                    GlobalVariableSave.setNewAuthOrOldAuth(true);
                    LogUtils.d("New Auth");
                } else {
                    GlobalVariableSave.setNewAuthOrOldAuth(false);
                    LogUtils.d("Old Auth");
                }
                // Shown during both the empty-password attempt and any later login from the
                // dialog.
                final ProgressDialog progressDialog = new ProgressDialog(SelectDevicePageActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading_please_wait));

                // The dialog is built here but shown only if the empty-password attempt below is
                // rejected.
                dialog = new DialogUtil(this);
                dialog.setContentView(R.layout.alert_dialog);

                buttonDialogLogin = (Button) dialog.findViewById(R.id.Okbtn);
                buttonDialogCancel = (Button) dialog.findViewById(R.id.Cancelbtn);
                editTextDialogPassword = (EditText) dialog.findViewById(R.id.editText);

                // Same login as the onCreate dialog, using the typed password in whichever auth
                // mode was chosen above.
                buttonDialogLogin.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        progressDialog.show();
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    if (GlobalVariableSave.getNewAuthOrOldAuth()) {
                                        LoginAuthetication.loginRequest(GlobalVariableSave.getSelectedDeviceIP(),
                                                "admin");
                                        String privateLoginPwd = HmacMD5Authetication
                                                .hmac_md5(GlobalVariableSave.getChallenge(), GlobalVariableSave.getPublicKey() + editTextDialogPassword.getText().toString(), "HmacMD5");
                                        GlobalVariableSave.setPrivateKey(privateLoginPwd);
                                        privateLoginPwd = HmacMD5Authetication.hmac_md5(
                                                GlobalVariableSave.getChallenge(),
                                                privateLoginPwd, "HmacMD5");

                                        // Only a case-insensitive "success" reply counts; anything
                                        // else shows the failure toast.
                                        if (LoginAuthetication.login(
                                                GlobalVariableSave.getSelectedDeviceIP(), "admin",
                                                privateLoginPwd).compareToIgnoreCase("success") == 0) {
                                            try {
                                                HNAPMethods.getDeviceSettings();
                                                HNAPMethods.GetWanSettings();
                                                progressDialog.dismiss();
                                            } catch (Exception getDeviceSettingsError) {
                                                LogUtils.printStackTrace(getDeviceSettingsError);
                                                progressDialog.dismiss();
                                            }
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    GlobalVariableSave.setDevicePassword(editTextDialogPassword.getText().toString());
                                                    intentChangePage = new Intent(
                                                            SelectDevicePageActivity.this,
                                                            SelectModePageActivity.class);
                                                    startActivity(intentChangePage);
                                                    finish();
                                                }
                                            });
                                        } else {
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(
                                                            SelectDevicePageActivity.this,
                                                            SelectDevicePageActivity.this
                                                                    .getString(R.string.login_failed),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    } else {
                                        try {
                                            GlobalVariableSave.setSelectedDevicePasswordBeforeSetting(editTextDialogPassword.getText().toString());
                                            GlobalVariableSave.setDevicePassword(editTextDialogPassword.getText().toString());
                                            GlobalVariableSave.setOldAuthenticationPassword(editTextDialogPassword.getText().toString());
                                            // If getOperationMode returns, the typed password is
                                            // accepted and the screen changes on the UI thread.
                                            HNAPMethods.getOperationMode();
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    progressDialog.dismiss();
                                                    GlobalVariableSave.setOldAuthenticationPassword(editTextDialogPassword.getText().toString());
                                                    intentChangePage = new Intent(
                                                            SelectDevicePageActivity.this,
                                                            SelectModePageActivity.class);
                                                    startActivity(intentChangePage);
                                                    finish();
                                                }
                                            });
                                        } catch (Exception operationModeError) {
                                            LogUtils.printStackTrace(operationModeError);
                                            progressDialog.dismiss();
                                            // Only an exception containing "FileNotFound" is
                                            // reported as a failed login; other errors are only
                                            // logged.
                                            if (operationModeError.toString().contains("FileNotFound")) {
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        Toast.makeText(
                                                                SelectDevicePageActivity.this,
                                                                SelectDevicePageActivity.this
                                                                        .getString(R.string.login_failed),
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                    progressDialog.dismiss();
                                } catch (Exception e) {
                                    LogUtils.printStackTrace(e);
                                    progressDialog.dismiss();
                                }
                            }
                        }).start();
                    }
                });
                buttonDialogCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                // First try to log in with an empty password; show the password dialog if that fails
                progressDialog.show();
                // The empty-password attempt runs on a worker thread; each outcome either changes
                // the screen, shows the dialog, or just hides the progress.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // New auth repeats the two hmac_md5 steps with an empty password
                            // appended to the public key.
                            if (GlobalVariableSave.getNewAuthOrOldAuth()) {
                                LoginAuthetication.loginRequest(
                                        GlobalVariableSave.getSelectedDeviceIP(), "admin");
                                String privateLoginPwd = HmacMD5Authetication.hmac_md5(
                                        GlobalVariableSave.getChallenge(),
                                        GlobalVariableSave.getPublicKey() + "", "HmacMD5");
                                GlobalVariableSave.setPrivateKey(privateLoginPwd);
                                privateLoginPwd = HmacMD5Authetication.hmac_md5(
                                        GlobalVariableSave.getChallenge(), privateLoginPwd,
                                        "HmacMD5");
                                // On success the settings and WAN data are fetched as best effort,
                                // the screen moves to the mode page, and the return keeps the
                                // old-auth attempt below from running.
                                if (LoginAuthetication
                                        .login(GlobalVariableSave.getSelectedDeviceIP(),
                                                "admin", privateLoginPwd)
                                        .compareToIgnoreCase("success") == 0) {
                                    try {
                                        HNAPMethods.getDeviceSettings();
                                        HNAPMethods.GetWanSettings();
                                        progressDialog.dismiss();
                                    } catch (Exception getDeviceSettingsError) {
                                        LogUtils.printStackTrace(getDeviceSettingsError);
                                        progressDialog.dismiss();
                                    }
                                    handler.post(new Runnable() {
                                        public void run() {
                                            GlobalVariableSave.setDevicePassword(editTextDialogPassword.getText().toString());
                                            intentChangePage = new Intent(SelectDevicePageActivity.this,
                                                    SelectModePageActivity.class);
                                            startActivity(intentChangePage);
                                            finish();
                                        }
                                    });
                                    return;
                                }
                                // The empty password was rejected, so the progress is hidden and
                                // the password dialog is shown on the UI thread.
                                progressDialog.dismiss();
                                handler.post(new Runnable() {
                                    public void run() {
                                        dialog.show();
                                    }
                                });

                                // Ends the thread so that, in new-auth mode, the old-auth attempt
                                // below never runs.
                                return;

                            }
                        } catch (Exception e) {
                            // An exception during the new-auth attempt ends it without showing the
                            // dialog; pressing Next again starts a fresh attempt.
                            LogUtils.printStackTrace(e);
                            progressDialog.dismiss();
                            return;
                        }

                        // Reached only in old-auth mode. An empty password is stored and
                        // getOperationMode tests it; if it returns, the mode page opens.
                        try {
                            GlobalVariableSave.setSelectedDevicePasswordBeforeSetting("");
                            GlobalVariableSave.setOldAuthenticationPassword("");
                            HNAPMethods.getOperationMode();
                            handler.post(new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                    GlobalVariableSave.setOldAuthenticationPassword(editTextDialogPassword.getText().toString());
                                    intentChangePage = new Intent(SelectDevicePageActivity.this,
                                            SelectModePageActivity.class);
                                    startActivity(intentChangePage);
                                    finish();
                                }
                            });
                        } catch (Exception operationModeError) {

                            try {
                                progressDialog.dismiss();
                                LogUtils.printStackTrace(operationModeError);
                                // A "FileNotFound" failure means the empty password was refused,
                                // so the password dialog is shown. Any other failure only hides
                                // the progress and logs the error.
                                if (operationModeError.toString().contains("FileNotFound")) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            dialog.show();
                                        }
                                    });
                                }

                            } catch (Exception e) {

                                // Catches anything thrown while handling the first failure, so the
                                // worker thread ends with the progress hidden.
                                LogUtils.printStackTrace(e);
                                progressDialog.dismiss();

                            }
                        }
                    }
                }).start();

            } else
                (new AlertDialog.Builder(this)).setMessage(R.string.none_device_selected_message)
                        .setCancelable(false).setPositiveButton(getString(R.string.ok), null).show();

        }
    }
}
