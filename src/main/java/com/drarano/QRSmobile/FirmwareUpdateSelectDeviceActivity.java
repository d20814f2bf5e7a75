/*
 * Lets the user pick one discovered device whose hnf status is "true", log in to it and run a
 * firmware download with a progress bar. onCreate filters the shared discovery lists into the
 * on-screen list. A row click copies that device's details into GlobalVariableSave and chooses
 * between the challenge-hash login and the old password login. Next opens a password prompt whose
 * Login starts worker threads that start the download, poll its percentage, wait the device's
 * countdown and offer to end the process. UI changes made from workers are handed back through
 * handler or runOnUiThread.
 */
package com.drarano.QRSmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.drarano.Utils.DialogUtil;
import com.drarano.Utils.GlobalVariableSave;
import com.drarano.Utils.LogUtils;
import com.drarano.methods.HNAPMethods;
import com.drarano.methods.HmacMD5Authetication;
import com.drarano.methods.LoginAuthetication;

import java.util.ArrayList;

public class FirmwareUpdateSelectDeviceActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener{

    private ListView listUpgradeDevice;
    private Button buttonNext, buttonDialogCancel, buttonDialogLogin;
    private EditText editTextDialogPassword;
    /**
     * Kept index-aligned with upgradeDeviceIPList, so a clicked row position maps straight to that
     * device's address.
     */
    private ArrayList<String> upgradeDeviceList = new ArrayList<String>();
    private ArrayList<String> upgradeDeviceIPList = new ArrayList<String>();
    private ProgressBar progressBar1;
    /**
     * Written by a download worker and read by UI-thread runnables when they run, so each runnable
     * shows whatever value is current at that moment.
     */
    private int progressBarStatus =0;
    /**
     * Created while the activity is constructed on the main thread, so every runnable posted to it
     * runs on that thread and may touch views.
     */
    private Handler handler = new Handler();
    private String selectedDeviceIP = "";
    /**
     * Becomes true only after a row click; while it is false, Next shows a warning and goes no
     * further.
     */
    private boolean selectedDevice = false;
    private Dialog dialog;
    /**
     * Static, so it outlives this activity instance. The settings thread in onItemClick writes it,
     * and it is read right after to pick the login scheme for MTN models.
     */
    static String deviceSettings;
    /**
     * Completion flag for the settings thread. It is volatile so that the UI thread's polling loop
     * sees the write made on the other thread.
     */
    volatile boolean get = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update_select_device_page);
        setView();
        // Must run before the adapter is built, because the adapter copies the names only once, at
        // construction.
        getDeviceList();
        // Position -1 matches no row, so nothing is highlighted until the user clicks one.
        listUpgradeDevice.setAdapter(new DeviceListBaseAdapter(this, upgradeDeviceList, -1));
        listUpgradeDevice.setOnItemClickListener(this);
        buttonNext.setOnClickListener(this);
    }

    private void setView(){
        listUpgradeDevice = (ListView) findViewById(R.id.listViewFirmwareSelectDevicePageDeviceNames);
        buttonNext = (Button) findViewById(R.id.buttonFirmwareSelectDevicePageNext);
    }

    /**
     * Rebuilds the shown names and their addresses from the shared discovery lists. An entry is
     * kept only if its hnf status at the same index is exactly the string "true"; any other value,
     * including null, drops it.
     */
    private void getDeviceList(){
        upgradeDeviceList.clear();
        ArrayList<String> tempUpgradeDeviceList = new ArrayList<String>();
        ArrayList<String> tempUpgradeDeviceIPList = new ArrayList<String>();
        tempUpgradeDeviceList.addAll(GlobalVariableSave.getDiscoveredDiveceName());
        tempUpgradeDeviceIPList.addAll(GlobalVariableSave.getDiscoveredDiveceIP());

        // Walks from the last index down so each removal shifts only entries already checked.
        // Example: names A, B, C with statuses "true", "false", "true": i=2 keeps C, i=1 removes
        // B, i=0 keeps A, leaving A, C with their addresses.
        for(int i = GlobalVariableSave.getDiscoveredDiveceName().size() - 1 ; i >= 0 ; i--){
            if(!"true".equals(GlobalVariableSave.gethnfStatus().get(i))){
                tempUpgradeDeviceList.remove(i);
                tempUpgradeDeviceIPList.remove(i);
            }
        }
        // The filtered copies are appended in the same order, so position i in both lists
        // describes the same device.
        upgradeDeviceList.addAll(tempUpgradeDeviceList);
        upgradeDeviceIPList.addAll(tempUpgradeDeviceIPList);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back never closes the screen directly. It asks for confirmation, and a yes ends the
        // whole process rather than finishing this activity.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            new AlertDialog.Builder(this)
                    .setMessage(R.string.exit_message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes)
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog , int which) {
                                    // 終了
                                    dialog.dismiss();
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            })
                    .setNegativeButton(getString(R.string.no),null)
                    .show();
            // Returning true consumes the key, so the default back handling does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View viewClick, int position, long l) {
        // The clicked position indexes the filtered lists, so it is turned into an address and
        // then looked up in the full discovery list. indexOf returns the first entry with that
        // address.
        selectedDeviceIP = upgradeDeviceIPList.get(position);
        int index = GlobalVariableSave.getDiscoveredDiveceIP().indexOf(selectedDeviceIP);
        // Building a fresh adapter is the only way to move the highlight, since the adapter fixes
        // the selected position when it is created.
        listUpgradeDevice.setAdapter(new DeviceListBaseAdapter(this, upgradeDeviceList, position));
        // Every selected-device value is taken from the same index of the full discovery lists, so
        // those lists must stay parallel.
        GlobalVariableSave.setSelectedDeviceModelNumber(index);
        GlobalVariableSave.setSelectedDeviceName(index);
        GlobalVariableSave.setSelectedDeviceIP(index);
        GlobalVariableSave.setSelectedDeviceVersion(index);
        GlobalVariableSave.setSelectedDeviceSolsaLix(index);
        GlobalVariableSave.setSelectedMVE(index);
        boolean mtn = MainActivity.IsMTNModel(GlobalVariableSave.getDiscoveredDiveceModelNumber().get(index));
        if (mtn) {
            get = false;
            // The settings request runs on its own thread, but the UI thread sleeps in 10 ms steps
            // until it ends. This click therefore blocks the screen for the length of the request.
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The auth flag is forced to false before fetching settings and is set
                        // again below once the scheme is known.
                        GlobalVariableSave.setNewAuthOrOldAuth(false);
                        deviceSettings = HNAPMethods.getDeviceSettings();
                    } catch (Throwable ex) {
                        // A failure is logged and swallowed, and get is still set afterwards, so
                        // the waiting loop ends even when the request throws.
                        LogUtils.printStackTrace(ex);
                    }
                    get = true;
                }
            }.start();
            while (!get) SystemClock.sleep(10);
        }
        // A version below 201 takes the old scheme: "200" gives old and "201" gives new, and
        // parseInt throws on a non-numeric version. For MTN models the fetched settings can also
        // force old auth; for other models deviceSettings is never read, because && stops when mtn
        // is false.
        if(Integer.parseInt(GlobalVariableSave.getDeviceVersion().get(index)) < 201 ||
                (mtn && MainActivity.IsMTNModelOldAuth(deviceSettings))){
            GlobalVariableSave.setNewAuthOrOldAuth(false);
            LogUtils.d("Old Auth");
        }
        else {
            GlobalVariableSave.setNewAuthOrOldAuth(true);
            LogUtils.d("New Auth");
        }

        // Set only after the auth scheme is stored. An exception above leaves it as it was.
        selectedDevice = true;
    }

    @Override
    public void onClick(View view) {
        // Next either warns that no device is chosen, or builds the upgrade dialogs and opens the
        // password prompt.
        if(view.getId() == R.id.buttonFirmwareSelectDevicePageNext){
            if(!selectedDevice){
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.warning))
                        .setMessage(getString(R.string.none_device_selected_message))
                        .setPositiveButton(getString(R.string.ok), null)
                        .show();

            }else {
                // Built now but shown only after a successful login. Its progress bar receives the
                // download percentage.
                final Dialog rebootDialog = new Dialog(this, R.style.cust_dialog);
                rebootDialog.setCancelable(false);
                rebootDialog.setContentView(R.layout.progressbar);
                rebootDialog.setTitle(getString(R.string.firmware_upgrade_downloading));
                progressBar1 = (ProgressBar) rebootDialog.findViewById(R.id.progressBar1);

                // Shown during the reboot countdown that follows a completed download.
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.upgrade_is_finish));
                pd.setCancelable(false);
                // Reset so a new run does not start from a previous run's percentage.
                progressBarStatus = 0;

                        // Records the chosen address as the upgrade target in shared state before
                        // any login attempt.
                        GlobalVariableSave.setUpgradeSelectedDeviceIP(selectedDeviceIP);
                        final ProgressDialog pd2 = new ProgressDialog(this);
                        pd2.setCancelable(false);
                        pd2.setMessage(getString(R.string.loading_please_wait));
                        // Password prompt. Its Login button drives the rest of the upgrade, while
                        // Cancel only closes it.
                        dialog = new DialogUtil(this);
                        dialog.setContentView(R.layout.alert_dialog);
                        buttonDialogLogin = (Button) dialog.findViewById(R.id.Okbtn);
                        buttonDialogCancel = (Button) dialog.findViewById(R.id.Cancelbtn);
                        editTextDialogPassword = (EditText) dialog.findViewById(R.id.editText);
                        buttonDialogLogin.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The loading dialog appears before the worker starts. It is
                                // dismissed at the end of the worker, in its catch, or earlier in
                                // the old-auth branch.
                                pd2.show();
                                new Thread(new Runnable() {
                                    public void run() {
                                        try {

                                            // new auth
                                            if(GlobalVariableSave.getNewAuthOrOldAuth()){

                                                // This request must come first, because the next
                                                // lines read the challenge and public key from
                                                // GlobalVariableSave after it returns.
                                                LoginAuthetication.loginRequest(GlobalVariableSave.getSelectedDeviceIP(), "admin");
                                                // Two chained HMAC-MD5 steps follow. The private key
                                                // is computed from the challenge and the public key
                                                // joined with the typed password, and the login hash
                                                // from the challenge and that private key. The
                                                // private key is kept in shared state.
                                                String privateKey = HmacMD5Authetication.hmac_md5(GlobalVariableSave.getChallenge() , GlobalVariableSave.getPublicKey() + editTextDialogPassword.getText().toString() , "HmacMD5");
                                                GlobalVariableSave.setPrivateKey(privateKey);
                                                String loginHash = HmacMD5Authetication.hmac_md5(GlobalVariableSave.getChallenge() , privateKey , "HmacMD5");

                                                // Login counts as successful only when the reply
                                                // equals "success", ignoring case. Any other reply
                                                // leads to the login-failed toast.
                                                if(LoginAuthetication.login(GlobalVariableSave.getSelectedDeviceIP(), "admin", loginHash).compareToIgnoreCase("success") == 0){
                                                    dialog.dismiss();
                                                    handler.post(new Runnable() {
                                                        public void run() {
                                                            rebootDialog.show();
                                                        }
                                                    });

                                                    // Upgrade worker: it starts the download, then polls
                                                    // the reported percentage until it reads 100.
                                                    Thread upgradeThread = new Thread(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                int countDown;
                                                                String hnfStatus;
                                                                hnfStatus = HNAPMethods.StartFirmwareDownload();
                                                                // Work continues only if the start reply holds the
                                                                // OK result element. Otherwise the progress dialog
                                                                // is closed and the worker ends.
                                                                if (hnfStatus.contains("<StartFirmwareDownloadResult>OK</StartFirmwareDownloadResult>")) {
                                                                    // The exit test looks for the exact element text
                                                                    // containing 100, so a reply that never contains it
                                                                    // keeps the loop polling.
                                                                    while (!(hnfStatus.contains("<DownloadPercentage>100</DownloadPercentage>"))) {
                                                                        if (hnfStatus.contains("<DownloadPercentage>")) {
                                                                            // Takes the text between the first opening
                                                                            // percentage tag and the next closing one. Example:
                                                                            // "<DownloadPercentage>45</DownloadPercentage>"
                                                                            // becomes "45</DownloadPercentage>", then "45",
                                                                            // giving progress 45. A non-numeric value throws and
                                                                            // ends in the error alert.
                                                                            String hnfStatusString = hnfStatus.split("<DownloadPercentage>")[1];
                                                                            hnfStatusString = hnfStatusString.split("</DownloadPercentage>")[0];
                                                                            progressBarStatus = Integer.parseInt(hnfStatusString);
                                                                            handler.post(new Runnable() {
                                                                                public void run() {
                                                                                    progressBar1.setProgress(progressBarStatus);
                                                                                }
                                                                            });
                                                                        }
                                                                        // This path polls every three seconds; the old-auth
                                                                        // path below polls every second.
                                                                        Thread.sleep(3000);
                                                                        hnfStatus = HNAPMethods.pollingFirmwareDownload();
                                                                    }

                                                                    // The CountDown element of the validation reply
                                                                    // gives the seconds to wait: 90 means a 90000 ms
                                                                    // sleep while pd is shown. A reply without the
                                                                    // element throws ArrayIndexOutOfBoundsException,
                                                                    // which the catch below handles.
                                                                    countDown = Integer.parseInt(HNAPMethods.getFirmwareValidation().split("<CountDown>")[1].split("</CountDown>")[0]);
                                                                    FirmwareUpdateSelectDeviceActivity.this.runOnUiThread(new Runnable() {
                                                                        public void run() {
                                                                            rebootDialog.dismiss();
                                                                            pd.show();
                                                                        }
                                                                    });
                                                                    Thread.sleep(countDown * 1000);
                                                                    pd.dismiss();

                                                                    // The final alert cannot be cancelled, and its OK
                                                                    // ends the whole process.
                                                                    handler.post(new Runnable() {
                                                                        public void run() {

                                                                            new AlertDialog.Builder(FirmwareUpdateSelectDeviceActivity.this)
                                                                                    .setTitle(getString(R.string.upgrade_is_finished))
                                                                                    .setCancelable(false)
                                                                                    .setMessage(getString(R.string.firmware_upgrade_wait_two))
                                                                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                                            dialog.dismiss();
                                                                                            android.os.Process.killProcess(android.os.Process.myPid());
                                                                                        }
                                                                                    })
                                                                                    .show();

                                                                        }
                                                                    });
                                                                } else {
                                                                    rebootDialog.dismiss();
                                                                }

                                                            } catch (Exception e) {
                                                                // Any failure in starting, polling, parsing or
                                                                // validation lands here. It is logged, the progress
                                                                // dialog is closed and a generic error alert is
                                                                // posted to the UI thread.
                                                                LogUtils.printStackTrace(e);
                                                                rebootDialog.dismiss();

                                                                handler.post(new Runnable() {
                                                                    public void run() {
                                                                        new AlertDialog.Builder(FirmwareUpdateSelectDeviceActivity.this)
                                                                                .setTitle(getString(R.string.warning))
                                                                                .setMessage(getString(R.string.error))
                                                                                .setPositiveButton(getString(R.string.ok), null)
                                                                                .show();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                    // The login thread carries on right after this
                                                    // start, so pd2 is dismissed while the upgrade
                                                    // worker keeps running.
                                                    upgradeThread.start();


                                                }
                                                else {
                                                    handler.post(new Runnable() {
                                                        public void run() {
                                                            Toast.makeText(FirmwareUpdateSelectDeviceActivity.this,getString(R.string.login_failed), Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                }
                                            }
                                            else {

                                                try {
                                                    // Old auth sends no login request here. The typed
                                                    // password is stored in three shared slots for later
                                                    // device calls.
                                                    GlobalVariableSave.setSelectedDevicePasswordBeforeSetting(editTextDialogPassword.getText().toString());
                                                    GlobalVariableSave.setDevicePassword(editTextDialogPassword.getText().toString());
                                                    GlobalVariableSave.setOldAuthenticationPassword(editTextDialogPassword.getText().toString());
                                                    // Serves as the credential check: if it throws, the
                                                    // catch below runs and the upgrade never starts.
                                                    HNAPMethods.getOperationMode();
                                                    // Everything after a passed check is posted to the
                                                    // UI thread, which dismisses the loading dialog and
                                                    // starts the upgrade worker from there.
                                                    handler.post(new Runnable() {
                                                        public void run() {
                                                            pd2.dismiss();
                                                            // Posted again, so the progress dialog appears only
                                                            // after the current runnable, including the worker
                                                            // start and prompt dismissal, has finished.
                                                            handler.post(new Runnable() {
                                                                public void run() {
                                                                    rebootDialog.show();
                                                                }
                                                            });
                                                            GlobalVariableSave.setOldAuthenticationPassword(editTextDialogPassword.getText().toString());
                                                            // Follows the same sequence as the new-auth worker,
                                                            // apart from polling every second.
                                                            Thread upgradeThread = new Thread(new Runnable() {
                                                                public void run() {
                                                                    try {
                                                                        int countDown;
                                                                        String hnfStatus;
                                                                        hnfStatus = HNAPMethods.StartFirmwareDownload();
                                                                        if (hnfStatus.contains("<StartFirmwareDownloadResult>OK</StartFirmwareDownloadResult>")) {
                                                                            while (!(hnfStatus.contains("<DownloadPercentage>100</DownloadPercentage>"))) {
                                                                                if (hnfStatus.contains("<DownloadPercentage>")) {
                                                                                    String hnfStatusString = hnfStatus.split("<DownloadPercentage>")[1];
                                                                                    hnfStatusString = hnfStatusString.split("</DownloadPercentage>")[0];
                                                                                    progressBarStatus = Integer.parseInt(hnfStatusString);
                                                                                    handler.post(new Runnable() {
                                                                                        public void run() {
                                                                                            progressBar1.setProgress(progressBarStatus);
                                                                                        }
                                                                                    });
                                                                                }
                                                                                Thread.sleep(1000);
                                                                                hnfStatus = HNAPMethods.pollingFirmwareDownload();
                                                                            }

                                                                            countDown = Integer.parseInt(HNAPMethods.getFirmwareValidation().split("<CountDown>")[1].split("</CountDown>")[0]);
                                                                            FirmwareUpdateSelectDeviceActivity.this.runOnUiThread(new Runnable() {
                                                                                public void run() {
                                                                                    rebootDialog.dismiss();
                                                                                    pd.show();
                                                                                }
                                                                            });
                                                                            Thread.sleep(countDown * 1000);
                                                                            pd.dismiss();

                                                                            handler.post(new Runnable() {
                                                                                public void run() {

                                                                                    new AlertDialog.Builder(FirmwareUpdateSelectDeviceActivity.this)
                                                                                            .setTitle(getString(R.string.upgrade_is_finished))
                                                                                            .setCancelable(false)
                                                                                            .setMessage(getString(R.string.firmware_upgrade_wait_two))
                                                                                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                                                @Override
                                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                                    dialog.dismiss();
                                                                                                    android.os.Process.killProcess(android.os.Process.myPid());
                                                                                                }
                                                                                            })
                                                                                            .show();

                                                                                }
                                                                            });
                                                                        } else {
                                                                            rebootDialog.dismiss();
                                                                        }

                                                                    } catch (Exception e) {
                                                                        LogUtils.printStackTrace(e);
                                                                        rebootDialog.dismiss();

                                                                        handler.post(new Runnable() {
                                                                            public void run() {
                                                                                new AlertDialog.Builder(FirmwareUpdateSelectDeviceActivity.this)
                                                                                        .setTitle(getString(R.string.warning))
                                                                                        .setMessage(getString(R.string.error))
                                                                                        .setPositiveButton(getString(R.string.ok), null)
                                                                                        .show();
                                                                            }
                                                                        });
                                                                    }
                                                                }
                                                            });
                                                            upgradeThread.start();

                                                            // The password prompt closes only here, after the
                                                            // worker has started.
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                }
                                                catch (Exception e){
                                                    LogUtils.printStackTrace(e);
                                                    pd2.dismiss();
                                                    // Only an exception whose text contains
                                                    // "FileNotFound" is reported to the user, as a
                                                    // failed login. Other errors are just logged and the
                                                    // prompt stays open.
                                                    if (e.toString().contains("FileNotFound")){
                                                        handler.post(new Runnable() {
                                                            public void run() {
                                                                Toast.makeText(FirmwareUpdateSelectDeviceActivity.this,getString(R.string.login_failed), Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            }


                                            // Reached when either branch returns normally, so the
                                            // loading dialog closes even after a rejected new-auth
                                            // login.
                                            pd2.dismiss();
                                        }
                                        catch (Exception e) {
                                            // Errors thrown by the new-auth calls before the
                                            // upgrade worker starts end up here. They are logged,
                                            // and the prompt stays open with no message.
                                            LogUtils.printStackTrace(e);
                                            pd2.dismiss();
                                        }
                                    }
                                }).start();
                            }
                        });
                        // Cancel only closes the prompt. The dialogs built above are dropped and
                        // the selection stays, so Next can be pressed again.
                        buttonDialogCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        // The prompt is the first thing shown after Next, and nothing is sent to
                        // the device until Login is tapped.
                        dialog.show();
            }
        }
    }
}
