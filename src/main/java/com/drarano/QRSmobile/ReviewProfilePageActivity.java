/*
 * Shows a read-only summary of the setup values held in GlobalVariableSave. When the Next button
 * is pressed, it sends those values to the device through HNAPMethods on worker threads. For modes
 * 0, 2, 3 and 4 under the new authentication, a worker spins on nextSetp while the bundled
 * AESEnCodeHtml.html page, driven through the ToAndroid bridge and stepped by countHashed, returns
 * each encrypted password in turn. The SetMultipleAction reply chooses between a fixed 25-second
 * wait and a reboot countdown. Afterwards the app tries to rejoin the configured Wi-Fi, logs in
 * again when the device reports the expected model, opens the congratulation page and registers
 * for firmware notifications.
 */
package com.drarano.QRSmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.num.http.Data.AccessTokenRsp;
import app.num.http.Data.Model;
import app.num.http.GetRequest;

import com.drarano.Utils.GlobalVariableSave;
import com.drarano.Utils.LogUtils;
import com.drarano.methods.HNAPMethods;
import com.drarano.methods.HmacMD5Authetication;
import com.drarano.methods.LoginAuthetication;
import com.solsalix.unify.service.GcmComm;
import com.solsalix.unify.service.GcmTokenListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("JavascriptInterface")
public class ReviewProfilePageActivity extends Activity implements View.OnClickListener {
    /**
     * Loaded with the bundled AES page once per password to encrypt. SetPasswordByAES reloads it
     * after each result so the next countHashed step gets its turn.
     */
    private WebView webViewAES;
    private Button buttonSave, buttonBack;
    private TextView textViewMode, textViewNetwork, textViewPassword, textViewNetwork5G, textViewPassword5G, textViewDevicePassword, textViewExtendNetworkSSID, textViewExtendNetworkPassword, textViewExtendNetworkSSID5G, textViewExtendNetworkPassword5G, textViewUpperLinkNetworkName, textViewUpperLinkPassword, textViewPPPoEAccount, textViewPPPoEPassword;
    private TextView textViewModeValue, textViewNetworkValue, textViewPasswordValue, textViewNetwork5GValue, textViewPassword5GValue, textViewDevicePasswordValue, textViewExtendNetworkSSIDvalue, textViewExtendNetworkPasswordValue, textViewExtendNetworkSSID5Gvalue, textViewExtendNetworkPassword5GValue, textViewUpperLinkNetworkNameValue, textViewUpperLinkPasswordValue, textViewPPPoEAccountValue, textViewPPPoEPasswordValue;
    private Intent intentChangePage;
    private View viewSelectedMode, viewSSID, viewPassword, viewSSID5G, viewPassword5G, viewUpperLinkNetworkName, viewUpperLinkPassword;
    private View viewExtendSSID, viewExtendPassword, viewExtendWifiSSID5G, viewExtendWifiPassword5G, viewPPPoeAccount, viewPPPoePassword;
    /**
     * Created while the activity is constructed, which happens on the main thread, so every
     * runnable posted to it runs on the UI thread. The worker threads below use it to show dialogs
     * and to start activities.
     */
    private Handler handler = new Handler();
    private ProgressBar progressBar1;
    /**
     * Holds the encrypted strings by step: slot 0 PPPoE, 1 device, 2 the 2.4 GHz Wi-Fi password, 3
     * the 5 GHz one. onCreate first fills it with five empty strings. That way the index-based
     * remove and add in SetPasswordByAES find an existing slot instead of throwing
     * IndexOutOfBoundsException.
     */
    private ArrayList<String> hashedPassword = new ArrayList<String>();
    /**
     * Index of the password currently being encrypted: -1 PPPoE, 0 device, 1 2.4 GHz, 2 5 GHz.
     * Modes 0 and 2 set it to -1 or 0 before loading the page. SetPasswordByAES advances it by one
     * after each result and stops at 2. It is written by the save worker and by the WebView bridge
     * thread.
     */
    private int countHashed = 0;
    /**
     * Copied from GlobalVariableSave when Next is pressed. Every HNAP call here passes only the
     * part before the first "@": "a@b" sends "a", and a value without "@" is passed whole.
     */
    private String RadioIDs = "";
    /**
     * nextSetp is the gate the save workers spin on. It starts true and is cleared either directly
     * by an old-auth branch or by SetPasswordByAES after the 5 GHz step; nothing in this class
     * sets it back to true. findWifi is set by connectWifi2 once a network is enabled or
     * addNetwork refuses one, and it ends both Wi-Fi loops.
     */
    private volatile boolean nextSetp = true, findWifi = false;
    /**
     * Number of five-second scan rounds finished by connectWifi2 threads; both Wi-Fi loops stop
     * once it reaches 15. It is shared by every connectWifi2 thread and is never reset in this
     * class.
     */
    int count = 0;
    /**
     * Filled from GlobalVariableSave in OnGetToken. The nested response callbacks read these
     * fields again to build and save the notification subscription.
     */
    String ModelName, HardwareVersion, FirmwareRegion;
    String MAC;
    /**
     * Created on the first token callback and reused afterwards, so the access-token request and
     * the notification request go through one GetRequest.
     */
    GetRequest mFOTARequest;

    /**
     * Builds the review screen: binds views, drops the PPPoE values unless the router mode
     * mentions PPPoE, then fills and hides rows. The PPPoE clearing must run before
     * setTextViewValue and setTextViewVisibility, so that those two read the blanked values and
     * hide the PPPoE rows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_profile_page);
        setView();
        // contains is case-sensitive, so any mode string without the exact text "PPPoE" blanks
        // both PPPoE values. The blank password later makes modes 0 and 2 start encryption at
        // countHashed 0. On the old-auth branch it also means an empty hashed PPPoE password is
        // stored.
        if (!GlobalVariableSave.getRouterMode().contains("PPPoE")) {
            GlobalVariableSave.setPPPoEAccount("");
            GlobalVariableSave.setPPPoEPassword("");
        }
        // Values first, then visibility. The visibility pass only hides rows, so it can narrow
        // what the mode switch left visible but never brings a hidden row back.
        setTextViewValue();
        setTextViewVisibility();
        // Five empty placeholders, so SetPasswordByAES can replace indexes 0 to 3 in place.
        hashedPassword.add("");
        hashedPassword.add("");
        hashedPassword.add("");
        hashedPassword.add("");
        hashedPassword.add("");
        // Both buttons share onClick, which tells them apart by view id.
        buttonBack.setOnClickListener(this);
        buttonSave.setOnClickListener(this);
    }

    /**
     * Looks up every label, value, separator view and button once, and prepares the WebView. It
     * must run before setTextViewValue, which writes into these fields and would otherwise hit
     * null references.
     */
    private void setView() {
        buttonSave = (Button) findViewById(R.id.buttonReviewProfilePageNext);
        buttonBack = (Button) findViewById(R.id.buttonReviewProfilePageBack);

        textViewMode = (TextView) findViewById(R.id.textViewReviewProfilePageSelectedMode);
        textViewModeValue = (TextView) findViewById(R.id.textViewReviewProfilePageSelectedModeValue);
        textViewNetwork = (TextView) findViewById(R.id.textViewReviewProfilePageSSID);
        textViewNetworkValue = (TextView) findViewById(R.id.textViewReviewProfilePageSSIDValue);
        textViewPassword = (TextView) findViewById(R.id.textViewReviewProfilePagePassword);
        textViewPasswordValue = (TextView) findViewById(R.id.textViewReviewProfilePagePasswordValue);
        textViewNetwork5G = (TextView) findViewById(R.id.textViewReviewProfilePageSSID5G);
        textViewNetwork5GValue = (TextView) findViewById(R.id.textViewReviewProfilePageSSID5GValue);
        textViewPassword5G = (TextView) findViewById(R.id.textViewReviewProfilePagePassword5G);
        textViewPassword5GValue = (TextView) findViewById(R.id.textViewReviewProfilePagePassword5GValue);
        textViewUpperLinkNetworkName = (TextView) findViewById(R.id.textViewReviewProfilePageUpperLinkNetworkName);
        textViewUpperLinkNetworkNameValue = (TextView) findViewById(R.id.textViewReviewProfilePageUpperLinkNetworkNameValue);
        textViewUpperLinkPassword = (TextView) findViewById(R.id.textViewReviewProfilePageUpperLinkPassword);
        textViewUpperLinkPasswordValue = (TextView) findViewById(R.id.textViewReviewProfilePageUpperLinkPasswordValue);
        textViewExtendNetworkSSID = (TextView) findViewById(R.id.textViewReviewProfilePageExtendSSID);
        textViewExtendNetworkSSIDvalue = (TextView) findViewById(R.id.textViewReviewProfilePageExtendSSIDValue);
        textViewExtendNetworkPassword = (TextView) findViewById(R.id.textViewReviewProfilePageExtendWifiPassword);
        textViewExtendNetworkPasswordValue = (TextView) findViewById(R.id.textViewReviewProfilePageExtendWifiPasswordValue);
        textViewExtendNetworkSSID5G = (TextView) findViewById(R.id.textViewReviewProfilePageExtendWifiSSID5G);
        textViewExtendNetworkSSID5Gvalue = (TextView) findViewById(R.id.textViewReviewProfilePageExtendWifiSSID5GValue);
        textViewExtendNetworkPassword5G = (TextView) findViewById(R.id.textViewReviewProfilePageExtendWifiPassword5G);
        textViewExtendNetworkPassword5GValue = (TextView) findViewById(R.id.textViewReviewProfilePageExtendWifiPassword5GValue);
        textViewDevicePassword = (TextView) findViewById(R.id.textViewReviewProfilePageDevicePassword);
        textViewDevicePasswordValue = (TextView) findViewById(R.id.textViewReviewProfilePageDevicePasswordValue);
        textViewPPPoEAccount = (TextView) findViewById(R.id.textViewReviewProfilePagePPPoeAccount);
        textViewPPPoEAccountValue = (TextView) findViewById(R.id.textViewReviewProfilePagePPPoEAccountValue);
        textViewPPPoEPassword = (TextView) findViewById(R.id.textViewReviewProfilePagePPPoePassword);
        textViewPPPoEPasswordValue = (TextView) findViewById(R.id.textViewReviewProfilePagePPPoEpasswordValue);
        // Each plain View is hidden together with its label and value pair, so a hidden row leaves
        // none of its parts on screen.
        viewSelectedMode = findViewById(R.id.viewSelectedMode);
        viewSSID = findViewById(R.id.viewSSID);
        viewPassword = findViewById(R.id.viewPassword);
        viewSSID5G = findViewById(R.id.viewSSID5G);
        viewPassword5G = findViewById(R.id.viewPassword5G);
        viewUpperLinkNetworkName = findViewById(R.id.viewUpperLinkNetworkName);
        viewUpperLinkPassword = findViewById(R.id.viewUpperLinkPassword);
        viewExtendSSID = findViewById(R.id.viewExtendSSID);
        viewExtendPassword = findViewById(R.id.viewExtendPassword);
        viewExtendWifiSSID5G = findViewById(R.id.viewExtendWifiSSID5G);
        viewExtendWifiPassword5G = findViewById(R.id.viewExtendWifiPassword5G);
        viewPPPoeAccount = findViewById(R.id.viewPPPoeAccount);
        viewPPPoePassword = findViewById(R.id.viewPPPoePassword);
        webViewAES = (WebView) findViewById(R.id.webViewReviewProfilePage);
        // JavaScript must be on for the AES page's script to run at all. Without it no
        // SetPasswordByAES callback arrives, and a save worker waiting on nextSetp never gets past
        // its loop.
        webViewAES.getSettings().setJavaScriptEnabled(true);//啟用JavaScript
        // Registered before any loadUrl call. An object added with addJavascriptInterface only
        // becomes visible to the page after the next load, and every encryption step starts with a
        // fresh load anyway.
        webViewAES.addJavascriptInterface(this, "ToAndroid");//接口註冊
    }

    /**
     * Copies the stored setup values into the value labels, sets the mode name, and hides the
     * group of rows the selected mode does not use.
     */
    private void setTextViewValue() {
        textViewNetworkValue.setText(GlobalVariableSave.getWifiSSID());
        textViewPasswordValue.setText(GlobalVariableSave.getWifiPassword());
        textViewNetwork5GValue.setText(GlobalVariableSave.getWifiSSID5G());
        textViewPassword5GValue.setText(GlobalVariableSave.getWifiPassword5G());

        // The extend rows show the very same 2.4 GHz and 5 GHz SSIDs and passwords as the normal
        // rows. Only the mode switch below decides which of the two groups stays visible.
        textViewExtendNetworkSSIDvalue.setText(GlobalVariableSave.getWifiSSID());
        textViewExtendNetworkPasswordValue.setText(GlobalVariableSave.getWifiPassword());
        textViewExtendNetworkSSID5Gvalue.setText(GlobalVariableSave.getWifiSSID5G());
        textViewExtendNetworkPassword5GValue.setText(GlobalVariableSave.getWifiPassword5G());

        textViewDevicePasswordValue.setText(GlobalVariableSave.getDevicePassword());

        // Modes 0, 1 and 2 hide the extend group; modes 3 and 4 hide the normal SSID and password
        // group. Any other value leaves the mode label as the layout set it and keeps both groups
        // visible, subject only to the empty-value pass.
        switch (GlobalVariableSave.getSelectedMode()) {
            case 0:
                textViewModeValue.setText("AP Mode");
                textViewExtendNetworkSSID.setVisibility(View.GONE);
                textViewExtendNetworkSSIDvalue.setVisibility(View.GONE);
                viewExtendSSID.setVisibility(View.GONE);
                textViewExtendNetworkPassword.setVisibility(View.GONE);
                textViewExtendNetworkPasswordValue.setVisibility(View.GONE);
                viewExtendPassword.setVisibility(View.GONE);
                textViewExtendNetworkSSID5G.setVisibility(View.GONE);
                textViewExtendNetworkSSID5Gvalue.setVisibility(View.GONE);
                viewExtendWifiSSID5G.setVisibility(View.GONE);
                textViewExtendNetworkPassword5G.setVisibility(View.GONE);
                textViewExtendNetworkPassword5GValue.setVisibility(View.GONE);
                viewExtendWifiPassword5G.setVisibility(View.GONE);
                break;
            case 2:
                textViewModeValue.setText("Router Mode");
                textViewExtendNetworkSSID.setVisibility(View.GONE);
                textViewExtendNetworkSSIDvalue.setVisibility(View.GONE);
                viewExtendSSID.setVisibility(View.GONE);
                textViewExtendNetworkPassword.setVisibility(View.GONE);
                textViewExtendNetworkPasswordValue.setVisibility(View.GONE);
                viewExtendPassword.setVisibility(View.GONE);
                textViewExtendNetworkSSID5G.setVisibility(View.GONE);
                textViewExtendNetworkSSID5Gvalue.setVisibility(View.GONE);
                viewExtendWifiSSID5G.setVisibility(View.GONE);
                textViewExtendNetworkPassword5G.setVisibility(View.GONE);
                textViewExtendNetworkPassword5GValue.setVisibility(View.GONE);
                viewExtendWifiPassword5G.setVisibility(View.GONE);
                break;
            case 1:
                textViewModeValue.setText("Bridge Mode");
                textViewExtendNetworkSSID.setVisibility(View.GONE);
                textViewExtendNetworkSSIDvalue.setVisibility(View.GONE);
                viewExtendSSID.setVisibility(View.GONE);
                textViewExtendNetworkPassword.setVisibility(View.GONE);
                textViewExtendNetworkPasswordValue.setVisibility(View.GONE);
                viewExtendPassword.setVisibility(View.GONE);
                textViewExtendNetworkSSID5G.setVisibility(View.GONE);
                textViewExtendNetworkSSID5Gvalue.setVisibility(View.GONE);
                viewExtendWifiSSID5G.setVisibility(View.GONE);
                textViewExtendNetworkPassword5G.setVisibility(View.GONE);
                textViewExtendNetworkPassword5GValue.setVisibility(View.GONE);
                viewExtendWifiPassword5G.setVisibility(View.GONE);
                break;
            case 3:
                textViewModeValue.setText("Repeater Mode");
                textViewNetwork.setVisibility(View.GONE);
                textViewNetworkValue.setVisibility(View.GONE);
                viewSSID.setVisibility(View.GONE);
                textViewPassword.setVisibility(View.GONE);
                textViewPasswordValue.setVisibility(View.GONE);
                viewPassword.setVisibility(View.GONE);
                textViewNetwork5G.setVisibility(View.GONE);
                textViewNetwork5GValue.setVisibility(View.GONE);
                viewSSID5G.setVisibility(View.GONE);
                textViewPassword5G.setVisibility(View.GONE);
                textViewPassword5GValue.setVisibility(View.GONE);
                viewPassword5G.setVisibility(View.GONE);
                break;
            case 4:
                textViewModeValue.setText("Hot Spot Mode");
                textViewNetwork.setVisibility(View.GONE);
                textViewNetworkValue.setVisibility(View.GONE);
                viewSSID.setVisibility(View.GONE);
                textViewPassword.setVisibility(View.GONE);
                textViewPasswordValue.setVisibility(View.GONE);
                viewPassword.setVisibility(View.GONE);
                textViewNetwork5G.setVisibility(View.GONE);
                textViewNetwork5GValue.setVisibility(View.GONE);
                viewSSID5G.setVisibility(View.GONE);
                textViewPassword5G.setVisibility(View.GONE);
                textViewPassword5GValue.setVisibility(View.GONE);
                viewPassword5G.setVisibility(View.GONE);
                break;
        }

        // The upper-link rows show the selected uplink SSID and the password returned by
        // getSelectedWifiPasswordNotHashed. setTextViewVisibility decides whether the password row
        // is visible from getSelectedWifiPassword, a different getter.
        textViewUpperLinkNetworkNameValue.setText(GlobalVariableSave.getSelectedWifiSSID());
        textViewUpperLinkPasswordValue.setText(GlobalVariableSave.getSelectedWifiPasswordNotHashed());
        textViewPPPoEAccountValue.setText(GlobalVariableSave.getPPPoEAccount());
        textViewPPPoEPasswordValue.setText(GlobalVariableSave.getPPPoEPassword());
    }

    /**
     * Hides each row whose stored value is an empty string. Because equals is called on each
     * getter's result, a null from any of them throws NullPointerException here.
     */
    private void setTextViewVisibility() {
        // An empty 2.4 GHz SSID or password hides only the normal rows. The extend 2.4 GHz rows
        // are controlled by the mode switch alone.
        if (GlobalVariableSave.getWifiSSID().equals("")) {
            textViewNetwork.setVisibility(View.GONE);
            textViewNetworkValue.setVisibility(View.GONE);
            viewSSID.setVisibility(View.GONE);
        }
        if (GlobalVariableSave.getWifiPassword().equals("")) {
            textViewPassword.setVisibility(View.GONE);
            textViewPasswordValue.setVisibility(View.GONE);
            viewPassword.setVisibility(View.GONE);
        }
        // An empty 5 GHz value hides both the normal and the extend 5 GHz rows, so no 5 GHz line
        // is shown in any mode.
        if (GlobalVariableSave.getWifiSSID5G().equals("")) {
            textViewNetwork5G.setVisibility(View.GONE);
            textViewNetwork5GValue.setVisibility(View.GONE);
            viewSSID5G.setVisibility(View.GONE);
            textViewExtendNetworkSSID5G.setVisibility(View.GONE);
            textViewExtendNetworkSSID5Gvalue.setVisibility(View.GONE);
            viewExtendWifiSSID5G.setVisibility(View.GONE);
        }
        if (GlobalVariableSave.getWifiPassword5G().equals("")) {
            textViewPassword5G.setVisibility(View.GONE);
            textViewPassword5GValue.setVisibility(View.GONE);
            viewPassword5G.setVisibility(View.GONE);
            textViewExtendNetworkPassword5G.setVisibility(View.GONE);
            textViewExtendNetworkPassword5GValue.setVisibility(View.GONE);
            viewExtendWifiPassword5G.setVisibility(View.GONE);
        }
        // Upper-link rows disappear when no uplink network was selected, as in modes that never
        // pick one.
        if (GlobalVariableSave.getSelectedWifiSSID().equals("")) {
            textViewUpperLinkNetworkName.setVisibility(View.GONE);
            textViewUpperLinkNetworkNameValue.setVisibility(View.GONE);
            viewUpperLinkNetworkName.setVisibility(View.GONE);
        }
        if (GlobalVariableSave.getSelectedWifiPassword().equals("")) {
            textViewUpperLinkPassword.setVisibility(View.GONE);
            textViewUpperLinkPasswordValue.setVisibility(View.GONE);
            viewUpperLinkPassword.setVisibility(View.GONE);
        }
        // For non-PPPoE modes, onCreate has already blanked these values, so these two checks are
        // what hide the PPPoE rows.
        if (GlobalVariableSave.getPPPoEAccount().equals("")) {
            textViewPPPoEAccount.setVisibility(View.GONE);
            textViewPPPoEAccountValue.setVisibility(View.GONE);
            viewPPPoeAccount.setVisibility(View.GONE);
        }
        if (GlobalVariableSave.getPPPoEPassword().equals("")) {
            textViewPPPoEPassword.setVisibility(View.GONE);
            textViewPPPoEPasswordValue.setVisibility(View.GONE);
            viewPPPoePassword.setVisibility(View.GONE);
        }
    }

    /**
     * Intercepts Back to ask before leaving. Returning true consumes the key, so the default
     * handling does not finish the activity; all other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // setCancelable(false) stops the dialog from closing by an outside touch or another
            // Back press. The "no" button has a null listener and simply closes the dialog.
            new AlertDialog.Builder(ReviewProfilePageActivity.this)
                    .setMessage(
                            R.string.exit_message)
                    .setCancelable(false)

                    .setPositiveButton(getString(R.string.yes),
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    // "Yes" ends the whole app process, not just this activity, so
                                    // onDestroy does not run and any worker threads still running
                                    // stop with it.
                                    android.os.Process
                                            .killProcess(android.os.Process
                                                    .myPid());
                                }
                            })
                    .setNegativeButton(getString(R.string.no),
                            null).show();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back returns to the router password page. Next (buttonSave) starts the save sequence. Other
     * ids fall into the empty default case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonReviewProfilePageBack:
                // The previous page is started first and this one finished, so this screen leaves
                // the back stack.
                intentChangePage = new Intent(ReviewProfilePageActivity.this, RouterPasswordPageActivity.class);
                startActivity(intentChangePage);

                finish();
                break;
            case R.id.buttonReviewProfilePageNext:

                // A non-cancelable spinner covers the HNAP calls, so workers have to dismiss it on
                // every exit path. That is why nearly every branch and catch below calls
                // pd.dismiss, often more than once.
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setCancelable(false);
                pd.setMessage(getString(R.string.loading_please_wait));
                pd.show();

                // Built here but shown only from the workers once a countdown begins. Its layout
                // holds the progress bar that the countdown threads fill.
                final Dialog rebootDialog = new Dialog(ReviewProfilePageActivity.this, R.style.cust_dialog);
                rebootDialog.setCancelable(false);
                rebootDialog.setContentView(R.layout.progressbar);
                rebootDialog.setTitle(getString(R.string.device_rebooting));
                // Kept in a field so the countdown threads can reach it; each press of Next
                // replaces it with the bar of the new dialog.
                progressBar1 = (ProgressBar) rebootDialog.findViewById(R.id.progressBar1);

                // All device work happens off the UI thread. This outer worker reads the mode and
                // either starts a further worker or, for mode 1, makes the first HNAP calls
                // itself.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Read once per press; every nested worker sees this value through the
                            // field.
                            RadioIDs = GlobalVariableSave.getRadioIDs();
                            // The mode values match the labels set in setTextViewValue: 0 AP, 1
                            // Bridge, 2 Router, 3 Repeater, 4 Hot Spot.
                            switch (GlobalVariableSave.getSelectedMode()) {
                                // Modes 3 and 4 share one path. It encrypts the device and Wi-Fi
                                // passwords. Unlike modes 0 and 2, it does not set countHashed
                                // first, so the page starts at whatever step countHashed holds,
                                // which is 0 on the first press.
                                case 3:
                                case 4:
                                    new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Under the new authentication the passwords are
                                            // encrypted in the WebView. Under the old one the
                                            // plain passwords go into the hashed slots unchanged
                                            // and the gate opens at once.
                                            if (GlobalVariableSave.getNewAuthOrOldAuth()) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // loadUrl must run on the UI thread, hence
                                                        // runOnUiThread from this worker. Loading the page
                                                        // starts the chain of bridge callbacks that ends in
                                                        // SetPasswordByAES.
                                                        webViewAES.loadUrl("file:///android_asset/AESEnCodeHtml.html");//先Load檔案
                                                    }
                                                });
                                            } else {
                                                // On the old scheme the "hashed" values are just the
                                                // plain passwords; the PPPoE slot is not written on
                                                // this path.
                                                GlobalVariableSave.setDeviceHashedPassword(GlobalVariableSave.getDevicePassword());
                                                GlobalVariableSave.setwifiHashedPassword(GlobalVariableSave.getWifiPassword());
                                                GlobalVariableSave.setwifiHashedPassword5G(GlobalVariableSave.getWifiPassword5G());
                                                // Cleared only after the three setters, so the wait
                                                // loop below cannot fall through before every slot
                                                // is filled.
                                                nextSetp = false;
                                            }

                                            //TODO 這邊要等IQRS編碼完成
                                            while (nextSetp) {

                                            }

                                            //TODO 在多執行緒中判斷該次API呼叫是否成功,依據API response的結果呼叫相對應的function
                                            try {
                                                // The empty loop above polls the volatile nextSetp
                                                // flag without sleeping. This call runs only after
                                                // the loop falls through, that is, once the 5 GHz
                                                // result has arrived or the old-auth branch has
                                                // cleared the flag. SetMultipleAction gets the
                                                // selected mode and the first radio ID, and its
                                                // reply is read as a plain string.
                                                final String tempResult = HNAPMethods.SetMultipleAction(GlobalVariableSave.getSelectedMode(), RadioIDs.split("@")[0]);

                                                // A reply containing the OK result tag is treated as
                                                // saved without a reboot command. For models where
                                                // MainActivity.IsMTNModel returns true, this branch
                                                // is taken whatever the reply says.
                                                if (tempResult.contains("<SetMultipleActionsResult>OK</SetMultipleActionsResult>") || MainActivity.IsMTNModel(GlobalVariableSave.getSelectedDeviceModelNumber())) {
                                                    // The spinner gives way to the reboot dialog. The
                                                    // same ProgressDialog is shown again after the
                                                    // countdown to cover the reconnect step.
                                                    pd.dismiss();
                                                    // The dialog has to be shown from the UI thread, so
                                                    // the show is posted, while the countdown thread
                                                    // below starts right away from this worker.
                                                    handler.post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            rebootDialog.show();
                                                        }
                                                    });
                                                    // A fixed wait gives the device time to apply the
                                                    // settings before the app looks for the network
                                                    // again.
                                                    new Thread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            // Worked numbers: i starts at 25, so divideCount is
                                                            // 100 / 25 = 4.0. The loop runs for i = 25 down to
                                                            // 0, which is 26 passes of one second.
                                                            // progressBarCount climbs 4, 8, …, 104; values above
                                                            // 100 are clamped by the bar to its maximum.
                                                            int i = 25;
                                                            LogUtils.d("Reboot Countdown:" + i);
                                                            float divideCount = 100.0f / i;
                                                            float progressBarCount = 0;
                                                            // The loop counts down to and including 0, so it
                                                            // makes one more pass than the starting value of i.
                                                            while (i >= 0) {
                                                                progressBarCount += divideCount;
                                                                LogUtils.d("" + progressBarCount);
                                                                // The float sum is truncated to int on each pass, so
                                                                // accumulated rounding can land a step one percent
                                                                // lower than the exact multiple.
                                                                progressBar1.setProgress((int) progressBarCount);
                                                                i--;
                                                                try {

                                                                    // An interrupt is only logged and the loop moves on,
                                                                    // which shortens the countdown by at most that one
                                                                    // sleep.
                                                                    Thread.sleep(1000);
                                                                } catch (InterruptedException e) {
                                                                    LogUtils.printStackTrace(e);
                                                                }
                                                            }
                                                            // The reboot dialog closes and the spinner reopens
                                                            // below, marking the switch from waiting to
                                                            // reconnecting.
                                                            rebootDialog.dismiss();
                                                            GlobalVariableSave.setDeviceReboot(false);
                                                            handler.post(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    // pd.show has to run on the UI thread, so it is
                                                                    // posted. The reconnect then moves to another worker
                                                                    // because connectWifi blocks for up to 75 seconds.
                                                                    pd.show();
                                                                    new Thread(new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            try {
                                                                                // A one-second pause after the countdown before the
                                                                                // scan starts.
                                                                                Thread.sleep(1000);

                                                                                // connectWifi catches its own exceptions, so this
                                                                                // worker continues to checkConnect whether or not a
                                                                                // network was joined.
                                                                                connectWifi();

                                                                                pd.dismiss();
                                                                                // checkConnect creates and shows its own dialog, so
                                                                                // it is posted to the UI thread rather than called
                                                                                // from this worker.
                                                                                handler.post(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        checkConnect();
                                                                                    }
                                                                                });
                                                                                //TODO 斷線後重新登入DUT

                                                                            } catch (Exception e) {
                                                                                LogUtils.printStackTrace(e);
                                                                            }
                                                                        }
                                                                    }).start();
                                                                }
                                                            });
                                                        }
                                                    }).start();
                                                    // Runs right after the countdown thread is started,
                                                    // not after the countdown ends; the countdown thread
                                                    // clears the flag again when it finishes.
                                                    GlobalVariableSave.setDeviceReboot(false);
                                                } else if (tempResult.contains("<SetMultipleActionsResult>REBOOT</SetMultipleActionsResult>")) {

                                                    // In the REBOOT case the app sends the reboot
                                                    // command itself. A failure is only logged, and the
                                                    // countdown below still runs.
                                                    try {
                                                        HNAPMethods.reboot();
                                                    } catch (Exception e) {
                                                        LogUtils.printStackTrace(e);
                                                    }
                                                    // Marks the device as restarting; the OK path clears
                                                    // the flag instead.
                                                    GlobalVariableSave.setDeviceReboot(true);
                                                    handler.post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            // The reply may carry its own reboot time between
                                                            // CountDown tags; without the tag a fixed 90-second
                                                            // wait is used.
                                                            if (tempResult.contains("<CountDown>")) {
                                                                pd.dismiss();
                                                                handler.post(new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        rebootDialog.show();
                                                                    }
                                                                });
                                                                new Thread(new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        // Worked example: a reply holding
                                                                        // "<CountDown>60</CountDown>" gives i = 60,
                                                                        // divideCount 1.667 and 61 one-second passes, ending
                                                                        // near 101. A value of 0 makes divideCount infinite:
                                                                        // the loop runs once and the cast yields
                                                                        // Integer.MAX_VALUE, which the bar clamps. A
                                                                        // negative value skips the loop. A non-integer
                                                                        // between the tags throws NumberFormatException,
                                                                        // which nothing in this thread catches.
                                                                        int i = Integer.parseInt(
                                                                                tempResult.split("<CountDown>")[1].split("</CountDown>")[0]);
                                                                        LogUtils.d("Reboot Countdown:" + i);
                                                                        float divideCount = 100.0f / i;
                                                                        float progressBarCount = 0;
                                                                        while (i >= 0) {
                                                                            progressBarCount += divideCount;
                                                                            LogUtils.d(progressBarCount + "," + divideCount);
                                                                            progressBar1.setProgress((int) progressBarCount);
                                                                            i--;
                                                                            try {

                                                                                Thread.sleep(1000);
                                                                            } catch (InterruptedException e) {
                                                                                LogUtils.printStackTrace(e);
                                                                            }
                                                                        }
                                                                        // Once the countdown ends, the flow joins the same
                                                                        // reconnect sequence used on the OK path.
                                                                        rebootDialog.dismiss();
                                                                        handler.post(new Runnable() {

                                                                            @Override
                                                                            public void run() {
                                                                                pd.show();
                                                                                new Thread(new Runnable() {

                                                                                    @Override
                                                                                    public void run() {
                                                                                        try {
                                                                                            Thread.sleep(1000);

                                                                                            connectWifi();

                                                                                            pd.dismiss();
                                                                                            handler.post(new Runnable() {
                                                                                                @Override
                                                                                                public void run() {

                                                                                                    checkConnect();
                                                                                                }
                                                                                            });

                                                                                            //TODO 斷線後重新登入DUT

                                                                                        } catch (Exception e) {
                                                                                            LogUtils.printStackTrace(e);
                                                                                        }
                                                                                    }
                                                                                }).start();
                                                                            }
                                                                        });
                                                                    }
                                                                }).start();
                                                            } else {
                                                                // Without a CountDown tag the worker falls back to a
                                                                // fixed 90-second wait.
                                                                pd.dismiss();
                                                                handler.post(new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        rebootDialog.show();
                                                                    }
                                                                });
                                                                new Thread(new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        // Worked numbers: 100 / 90 gives about 1.111 percent
                                                                        // per pass over 91 passes, ending near 101, so the
                                                                        // wait lasts about 91 seconds plus the one-second
                                                                        // pause before reconnecting.
                                                                        int i = 90;
                                                                        LogUtils.d("Reboot Countdown:" + i);
                                                                        float divideCount = 100.0f / i;
                                                                        float progressBarCount = 0;
                                                                        while (i >= 0) {
                                                                            progressBarCount += divideCount;
                                                                            LogUtils.d("" + progressBarCount);
                                                                            progressBar1.setProgress((int) progressBarCount);
                                                                            i--;
                                                                            try {

                                                                                Thread.sleep(1000);
                                                                            } catch (InterruptedException e) {
                                                                                LogUtils.printStackTrace(e);
                                                                            }
                                                                        }
                                                                        rebootDialog.dismiss();
                                                                        handler.post(new Runnable() {

                                                                            @Override
                                                                            public void run() {
                                                                                pd.show();
                                                                                new Thread(new Runnable() {

                                                                                    @Override
                                                                                    public void run() {
                                                                                        try {
                                                                                            Thread.sleep(1000);

                                                                                            connectWifi();

                                                                                            pd.dismiss();
                                                                                            handler.post(new Runnable() {
                                                                                                @Override
                                                                                                public void run() {
                                                                                                    checkConnect();
                                                                                                }
                                                                                            });
                                                                                            //TODO 斷線後重新登入DUT

                                                                                        } catch (Exception e) {
                                                                                            LogUtils.printStackTrace(e);
                                                                                        }
                                                                                    }
                                                                                }).start();
                                                                            }
                                                                        });
                                                                    }
                                                                }).start();
                                                            }
                                                        }
                                                    });
                                                }
                                                // Reached after any reply. For OK and REBOOT it
                                                // repeats a dismiss already made. For any other
                                                // reply it is the only step, so the user gets no
                                                // message and stays on this page.
                                                pd.dismiss();
                                            } catch (Exception e) {
                                                // On this path an exception from SetMultipleAction
                                                // or from reading its reply only closes the spinner.
                                                // Modes 0, 1 and 2 also show an error dialog.
                                                try {
                                                    LogUtils.printStackTrace(e);
                                                    pd.dismiss();
                                                } catch (Exception e1) {
                                                    LogUtils.printStackTrace(e1);
                                                    pd.dismiss();
                                                }


                                            }
                                        }
                                    }).start();
                                    break;

                                // Mode 1 makes its first HNAP calls on the outer worker and skips
                                // the WebView. Only the device password is copied, unencrypted,
                                // into its hashed slot, and nextSetp is not consulted.
                                case 1:
                                    GlobalVariableSave.setDeviceHashedPassword(GlobalVariableSave.getDevicePassword());

                                    HNAPMethods.getAPClientSettings(RadioIDs.split("@")[0]);
                                    // The reply of setAPClientSettings must contain "OK" anywhere
                                    // in its text for the save to continue; any other reply just
                                    // closes the spinner.
                                    String BridgeAPClientSettings = HNAPMethods.setAPClientSettings(RadioIDs.split("@")[0]);
                                    if (BridgeAPClientSettings.contains("OK")) {
                                        // SetMultipleAction runs on a worker of its own once the
                                        // AP client settings are accepted.
                                        new Thread(new Runnable() {

                                            @Override
                                            public void run() {
                                                //TODO 在多執行緒中判斷該次API呼叫是否成功,依據API response的結果呼叫相對應的function
                                                try {
                                                    // Same call as in the other modes. The reply is
                                                    // handled as in modes 0 and 2: only the literal OK
                                                    // tag counts, and exceptions bring up an error
                                                    // dialog.
                                                    final String tempResult = HNAPMethods.SetMultipleAction(GlobalVariableSave.getSelectedMode(), RadioIDs.split("@")[0]);

                                                    // Unlike modes 3 and 4, there is no model-based
                                                    // override here; the reply alone decides.
                                                    if (tempResult.contains("<SetMultipleActionsResult>OK</SetMultipleActionsResult>")) {
                                                        pd.dismiss();
                                                        handler.post(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                rebootDialog.show();
                                                            }
                                                        });
                                                        new Thread(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                // The bridge path uses the same 26-pass countdown of
                                                                // four percent per second as the other OK paths.
                                                                int i = 25;
                                                                LogUtils.d("Reboot Countdown:" + i);
                                                                float divideCount = 100.0f / i;
                                                                float progressBarCount = 0;
                                                                while (i >= 0) {
                                                                    progressBarCount += divideCount;
                                                                    LogUtils.d("" + progressBarCount);
                                                                    progressBar1.setProgress((int) progressBarCount);
                                                                    i--;
                                                                    try {

                                                                        Thread.sleep(1000);
                                                                    } catch (InterruptedException e) {
                                                                        LogUtils.printStackTrace(e);
                                                                    }
                                                                }
                                                                rebootDialog.dismiss();
                                                                GlobalVariableSave.setDeviceReboot(false);
                                                                handler.post(new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        pd.show();
                                                                        new Thread(new Runnable() {

                                                                            @Override
                                                                            public void run() {
                                                                                try {
                                                                                    Thread.sleep(1000);

                                                                                    connectWifi();

                                                                                    pd.dismiss();
                                                                                    handler.post(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            checkConnect();
                                                                                        }
                                                                                    });
                                                                                    //TODO 斷線後重新登入DUT

                                                                                } catch (Exception e) {
                                                                                    LogUtils.printStackTrace(e);
                                                                                }
                                                                            }
                                                                        }).start();
                                                                    }
                                                                });
                                                            }
                                                        }).start();
                                                        GlobalVariableSave.setDeviceReboot(false);
                                                    } else if (tempResult.contains("<SetMultipleActionsResult>REBOOT</SetMultipleActionsResult>")) {
                                                        // Here the restarting flag is set before the reboot
                                                        // command is sent, rather than after it as in modes
                                                        // 3 and 4.
                                                        GlobalVariableSave.setDeviceReboot(true);
                                                        try {
                                                            HNAPMethods.reboot();
                                                        } catch (Exception e) {
                                                            LogUtils.printStackTrace(e);
                                                        }
                                                        handler.post(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                // Same tag check as in the other modes: the reply's
                                                                // own countdown if present, otherwise 90 seconds.
                                                                if (tempResult.contains("<CountDown>")) {
                                                                    pd.dismiss();
                                                                    handler.post(new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            rebootDialog.show();
                                                                        }
                                                                    });
                                                                    new Thread(new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            // The value between the first pair of CountDown tags
                                                                            // sets both the length and the step; for example 30
                                                                            // gives 3.333 percent per pass over 31 seconds.
                                                                            int i = Integer.parseInt(
                                                                                    tempResult.split("<CountDown>")[1].split("</CountDown>")[0]);
                                                                            LogUtils.d("Reboot Countdown:" + i);
                                                                            float divideCount = 100.0f / i;
                                                                            float progressBarCount = 0;
                                                                            while (i >= 0) {
                                                                                progressBarCount += divideCount;
                                                                                LogUtils.d("" + progressBarCount);
                                                                                progressBar1.setProgress((int) progressBarCount);
                                                                                i--;
                                                                                try {

                                                                                    Thread.sleep(1000);
                                                                                } catch (InterruptedException e) {
                                                                                    LogUtils.printStackTrace(e);
                                                                                }
                                                                            }
                                                                            rebootDialog.dismiss();
                                                                            handler.post(new Runnable() {

                                                                                @Override
                                                                                public void run() {
                                                                                    pd.show();
                                                                                    new Thread(new Runnable() {

                                                                                        @Override
                                                                                        public void run() {
                                                                                            try {
                                                                                                Thread.sleep(1000);

                                                                                                connectWifi();

                                                                                                pd.dismiss();
                                                                                                handler.post(new Runnable() {
                                                                                                    @Override
                                                                                                    public void run() {
                                                                                                        checkConnect();
                                                                                                    }
                                                                                                });
                                                                                                //TODO 斷線後重新登入DUT

                                                                                            } catch (Exception e) {
                                                                                                LogUtils.printStackTrace(e);
                                                                                            }
                                                                                        }
                                                                                    }).start();
                                                                                }
                                                                            });
                                                                        }
                                                                    }).start();
                                                                } else {
                                                                    // Fallback used when the reply carries no CountDown
                                                                    // tag.
                                                                    handler.post(new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            rebootDialog.show();
                                                                        }
                                                                    });
                                                                    new Thread(new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            // 91 passes of one second at about 1.11 percent
                                                                            // each.
                                                                            int i = 90;
                                                                            LogUtils.d("Reboot Countdown:" + i);
                                                                            float divideCount = 100.0f / i;
                                                                            float progressBarCount = 0;
                                                                            while (i >= 0) {
                                                                                progressBarCount += divideCount;
                                                                                LogUtils.d("" + progressBarCount);
                                                                                progressBar1.setProgress((int) progressBarCount);
                                                                                i--;
                                                                                try {

                                                                                    Thread.sleep(1000);
                                                                                } catch (InterruptedException e) {
                                                                                    LogUtils.printStackTrace(e);
                                                                                }
                                                                            }
                                                                            rebootDialog.dismiss();
                                                                            handler.post(new Runnable() {

                                                                                @Override
                                                                                public void run() {
                                                                                    pd.show();
                                                                                    new Thread(new Runnable() {

                                                                                        @Override
                                                                                        public void run() {
                                                                                            try {
                                                                                                Thread.sleep(1000);

                                                                                                connectWifi();

                                                                                                pd.dismiss();
                                                                                                handler.post(new Runnable() {
                                                                                                    @Override
                                                                                                    public void run() {
                                                                                                        checkConnect();
                                                                                                    }
                                                                                                });
                                                                                                //TODO 斷線後重新登入DUT

                                                                                            } catch (Exception e) {
                                                                                                LogUtils.printStackTrace(e);
                                                                                            }
                                                                                        }
                                                                                    }).start();
                                                                                }
                                                                            });
                                                                        }
                                                                    }).start();
                                                                }
                                                            }
                                                        });
                                                    }
                                                    // Closes the spinner for replies that are neither OK
                                                    // nor REBOOT; the page stays as it was and no
                                                    // message appears.
                                                    pd.dismiss();
                                                } catch (Exception e) {
                                                    // Any exception from SetMultipleAction or from
                                                    // reading its reply ends here: the spinner closes
                                                    // and an error dialog appears whose OK button only
                                                    // closes it.
                                                    LogUtils.printStackTrace(e);
                                                    pd.dismiss();
                                                    handler.post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            // An AlertDialog cannot be shown from this worker,
                                                            // so it is built inside a runnable posted to the UI
                                                            // thread.
                                                            new AlertDialog.Builder(ReviewProfilePageActivity.this)
                                                                    .setTitle(getString(R.string.error))
                                                                    .setMessage(getString(R.string.set_failed_content))
                                                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int whichButton) {

                                                                        }
                                                                    })
                                                                    .show();
                                                        }
                                                    });
                                                }
                                            }
                                        }).start();
                                    } else {
                                        // Covers a reply to setAPClientSettings without "OK".
                                        pd.dismiss();
                                    }
                                    // Runs as soon as the save worker above has been started, so
                                    // in the accepted case the spinner closes before
                                    // SetMultipleAction has returned.
                                    pd.dismiss();
                                    break;
                                // Modes 0 and 2 run the same steps, and both can also encrypt the
                                // PPPoE password.
                                case 0:
                                    new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (GlobalVariableSave.getNewAuthOrOldAuth()) {

                                                // A non-empty PPPoE password adds a step.
                                                // countHashed starts at -1, which gives four page
                                                // loads (-1, 0, 1, 2) instead of three (0, 1, 2).
                                                if (!GlobalVariableSave.getPPPoEPassword().equals("")) {

                                                    // Set before the page loads so the first bridge
                                                    // callbacks see the right step.
                                                    countHashed = -1;

                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            webViewAES.loadUrl("file:///android_asset/AESEnCodeHtml.html");//先Load檔案
                                                        }
                                                    });

                                                } else {

                                                    countHashed = 0;

                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            webViewAES.loadUrl("file:///android_asset/AESEnCodeHtml.html");//先Load檔案
                                                        }
                                                    });


                                                }
                                            } else {
                                                // The old authentication passes all four passwords
                                                // through unchanged, PPPoE included, before opening
                                                // the gate.
                                                GlobalVariableSave.setHashedPPPoEPassword(GlobalVariableSave.getPPPoEPassword());
                                                GlobalVariableSave.setDeviceHashedPassword(GlobalVariableSave.getDevicePassword());
                                                GlobalVariableSave.setwifiHashedPassword(GlobalVariableSave.getWifiPassword());
                                                GlobalVariableSave.setwifiHashedPassword5G(GlobalVariableSave.getWifiPassword5G());
                                                // Cleared after all four setters, so the wait loop
                                                // below cannot fall through before every slot is
                                                // filled.
                                                nextSetp = false;
                                            }

                                            //TODO 這邊要等IQRS編碼完成
                                            while (nextSetp) {

                                            }

                                            //TODO 在多執行緒中判斷該次API呼叫是否成功,依據API response的結果呼叫相對應的function
                                            try {
                                                // Sent only after the wait loop above has seen
                                                // nextSetp cleared, so every hashed slot this mode
                                                // needs is filled.
                                                final String tempResult = HNAPMethods.SetMultipleAction(GlobalVariableSave.getSelectedMode(), RadioIDs.split("@")[0]);

                                                // Unlike modes 3 and 4, only the literal OK result
                                                // tag counts as success here.
                                                if (tempResult.contains("<SetMultipleActionsResult>OK</SetMultipleActionsResult>")) {
                                                    pd.dismiss();
                                                    handler.post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            rebootDialog.show();
                                                        }
                                                    });
                                                    new Thread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            // Same fixed countdown as the other OK paths: 26
                                                            // passes of one second, four percent each.
                                                            int i = 25;
                                                            LogUtils.d("Reboot Countdown:" + i);
                                                            float divideCount = 100.0f / i;
                                                            float progressBarCount = 0;
                                                            while (i >= 0) {
                                                                progressBarCount += divideCount;
                                                                LogUtils.d("" + progressBarCount);
                                                                progressBar1.setProgress((int) progressBarCount);
                                                                i--;
                                                                try {

                                                                    Thread.sleep(1000);
                                                                } catch (InterruptedException e) {
                                                                    LogUtils.printStackTrace(e);
                                                                }
                                                            }
                                                            rebootDialog.dismiss();
                                                            GlobalVariableSave.setDeviceReboot(false);
                                                            handler.post(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    pd.show();
                                                                    new Thread(new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            try {
                                                                                Thread.sleep(1000);

                                                                                connectWifi();

                                                                                pd.dismiss();
                                                                                handler.post(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        checkConnect();
                                                                                    }
                                                                                });
                                                                                //TODO 斷線後重新登入DUT


                                                                            } catch (Exception e) {
                                                                                LogUtils.printStackTrace(e);
                                                                            }
                                                                        }
                                                                    }).start();
                                                                }
                                                            });
                                                        }
                                                    }).start();
                                                    GlobalVariableSave.setDeviceReboot(false);
                                                } else if (tempResult.contains("<SetMultipleActionsResult>REBOOT</SetMultipleActionsResult>")) {
                                                    // Set before the reboot command is sent, as in mode
                                                    // 1.
                                                    GlobalVariableSave.setDeviceReboot(true);
                                                    try {
                                                        HNAPMethods.reboot();
                                                    } catch (Exception e) {
                                                        LogUtils.printStackTrace(e);
                                                    }
                                                    handler.post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            // The reply's own countdown is used when the tag is
                                                            // present.
                                                            if (tempResult.contains("<CountDown>")) {
                                                                pd.dismiss();
                                                                handler.post(new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        rebootDialog.show();
                                                                    }
                                                                });
                                                                new Thread(new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        // The value between the first pair of tags must be
                                                                        // an integer in decimal. Surrounding spaces, for
                                                                        // example, make parseInt throw, and that exception
                                                                        // is not caught in this thread.
                                                                        int i = Integer.parseInt(
                                                                                tempResult.split("<CountDown>")[1].split("</CountDown>")[0]);
                                                                        LogUtils.d("Reboot Countdown:" + i);
                                                                        float divideCount = 100.0f / i;
                                                                        float progressBarCount = 0;
                                                                        while (i >= 0) {
                                                                            progressBarCount += divideCount;
                                                                            LogUtils.d("" + progressBarCount);
                                                                            progressBar1.setProgress((int) progressBarCount);
                                                                            i--;
                                                                            try {

                                                                                Thread.sleep(1000);
                                                                            } catch (InterruptedException e) {
                                                                                LogUtils.printStackTrace(e);
                                                                            }
                                                                        }
                                                                        rebootDialog.dismiss();
                                                                        handler.post(new Runnable() {

                                                                            @Override
                                                                            public void run() {
                                                                                pd.show();
                                                                                new Thread(new Runnable() {

                                                                                    @Override
                                                                                    public void run() {
                                                                                        try {
                                                                                            Thread.sleep(1000);

                                                                                            connectWifi();

                                                                                            pd.dismiss();
                                                                                            handler.post(new Runnable() {
                                                                                                @Override
                                                                                                public void run() {
                                                                                                    checkConnect();
                                                                                                }
                                                                                            });
                                                                                            //TODO 斷線後重新登入DUT

                                                                                        } catch (Exception e) {
                                                                                            LogUtils.printStackTrace(e);
                                                                                        }
                                                                                    }
                                                                                }).start();
                                                                            }
                                                                        });
                                                                    }
                                                                }).start();
                                                            } else {
                                                                pd.dismiss();
                                                                handler.post(new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        rebootDialog.show();
                                                                    }
                                                                });
                                                                new Thread(new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        // Default of 91 one-second passes when the reply
                                                                        // gives no countdown.
                                                                        int i = 90;
                                                                        LogUtils.d("Reboot Countdown:" + i);
                                                                        float divideCount = 100.0f / i;
                                                                        float progressBarCount = 0;
                                                                        while (i >= 0) {
                                                                            progressBarCount += divideCount;
                                                                            LogUtils.d("" + progressBarCount);
                                                                            progressBar1.setProgress((int) progressBarCount);
                                                                            i--;
                                                                            try {

                                                                                Thread.sleep(1000);
                                                                            } catch (InterruptedException e) {
                                                                                LogUtils.printStackTrace(e);
                                                                            }
                                                                        }
                                                                        rebootDialog.dismiss();
                                                                        handler.post(new Runnable() {

                                                                            @Override
                                                                            public void run() {
                                                                                pd.show();
                                                                                new Thread(new Runnable() {

                                                                                    @Override
                                                                                    public void run() {
                                                                                        try {
                                                                                            Thread.sleep(1000);

                                                                                            connectWifi();

                                                                                            pd.dismiss();
                                                                                            handler.post(new Runnable() {
                                                                                                @Override
                                                                                                public void run() {
                                                                                                    checkConnect();
                                                                                                }
                                                                                            });
                                                                                            //TODO 斷線後重新登入DUT

                                                                                        } catch (Exception e) {
                                                                                            LogUtils.printStackTrace(e);
                                                                                        }
                                                                                    }
                                                                                }).start();
                                                                            }
                                                                        });
                                                                    }
                                                                }).start();
                                                            }
                                                        }
                                                    });
                                                }
                                                // Replies other than OK or REBOOT end here, with the
                                                // spinner closed and no message.
                                                pd.dismiss();
                                            } catch (Exception e) {
                                                // Exceptions from the HNAP call or from reading its
                                                // reply show the generic failure dialog.
                                                LogUtils.printStackTrace(e);
                                                pd.dismiss();
                                                handler.post(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        new AlertDialog.Builder(ReviewProfilePageActivity.this)
                                                                .setTitle(getString(R.string.error))
                                                                .setMessage(getString(R.string.set_failed_content))
                                                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int whichButton) {

                                                                    }
                                                                })
                                                                .show();
                                                    }
                                                });
                                            }
                                        }
                                    }).start();
                                    break;
                                // Mode 2 repeats mode 0 step for step, including the optional
                                // PPPoE step.
                                case 2:
                                    new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (GlobalVariableSave.getNewAuthOrOldAuth()) {

                                                // The PPPoE password is non-empty only when onCreate
                                                // did not blank it, that is, when the router mode
                                                // contains "PPPoE".
                                                if (!GlobalVariableSave.getPPPoEPassword().equals("")) {

                                                    countHashed = -1;

                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            webViewAES.loadUrl("file:///android_asset/AESEnCodeHtml.html");//先Load檔案
                                                        }
                                                    });

                                                } else {

                                                    countHashed = 0;

                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            webViewAES.loadUrl("file:///android_asset/AESEnCodeHtml.html");//先Load檔案
                                                        }
                                                    });


                                                }
                                            } else {
                                                // Old authentication: the four plain passwords stand
                                                // in for the hashed ones.
                                                GlobalVariableSave.setHashedPPPoEPassword(GlobalVariableSave.getPPPoEPassword());
                                                GlobalVariableSave.setDeviceHashedPassword(GlobalVariableSave.getDevicePassword());
                                                GlobalVariableSave.setwifiHashedPassword(GlobalVariableSave.getWifiPassword());
                                                GlobalVariableSave.setwifiHashedPassword5G(GlobalVariableSave.getWifiPassword5G());
                                                nextSetp = false;
                                            }

                                            //TODO 這邊要等IQRS編碼完成
                                            while (nextSetp) {

                                            }

                                            //TODO 在多執行緒中判斷該次API呼叫是否成功,依據API response的結果呼叫相對應的function
                                            try {
                                                // Waits for the same gate as mode 0 before sending.
                                                final String tempResult = HNAPMethods.SetMultipleAction(GlobalVariableSave.getSelectedMode(), RadioIDs.split("@")[0]);

                                                // In this OK branch only the countdown thread clears
                                                // the restarting flag, once it has finished.
                                                if (tempResult.contains("<SetMultipleActionsResult>OK</SetMultipleActionsResult>")) {
                                                    pd.dismiss();
                                                    handler.post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            rebootDialog.show();
                                                        }
                                                    });
                                                    new Thread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            // Fixed 26-second countdown before reconnecting.
                                                            int i = 25;
                                                            LogUtils.d("Reboot Countdown:" + i);
                                                            float divideCount = 100.0f / i;
                                                            float progressBarCount = 0;
                                                            while (i >= 0) {
                                                                progressBarCount += divideCount;
                                                                LogUtils.d("" + progressBarCount);
                                                                progressBar1.setProgress((int) progressBarCount);
                                                                i--;
                                                                try {

                                                                    Thread.sleep(1000);
                                                                } catch (InterruptedException e) {
                                                                    LogUtils.printStackTrace(e);
                                                                }
                                                            }
                                                            rebootDialog.dismiss();
                                                            GlobalVariableSave.setDeviceReboot(false);
                                                            handler.post(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    pd.show();
                                                                    new Thread(new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            try {
                                                                                Thread.sleep(1000);

                                                                                connectWifi();

                                                                                pd.dismiss();
                                                                                handler.post(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        checkConnect();
                                                                                    }
                                                                                });
                                                                                //TODO 斷線後重新登入DUT

                                                                            } catch (Exception e) {
                                                                                LogUtils.printStackTrace(e);
                                                                            }
                                                                        }
                                                                    }).start();
                                                                }
                                                            });
                                                        }
                                                    }).start();
                                                } else if (tempResult.contains("<SetMultipleActionsResult>REBOOT</SetMultipleActionsResult>")) {

                                                    // The flag is set first; a failing reboot command is
                                                    // logged and ignored.
                                                    GlobalVariableSave.setDeviceReboot(true);
                                                    try {
                                                        HNAPMethods.reboot();
                                                    } catch (Exception e) {
                                                        LogUtils.printStackTrace(e);
                                                    }
                                                    handler.post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            if (tempResult.contains("<CountDown>")) {
                                                                pd.dismiss();
                                                                handler.post(new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        rebootDialog.show();
                                                                    }
                                                                });
                                                                new Thread(new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        // The parsed countdown also sets the step: 45, for
                                                                        // instance, gives about 2.22 percent per pass over
                                                                        // 46 seconds.
                                                                        int i = Integer.parseInt(
                                                                                tempResult.split("<CountDown>")[1].split("</CountDown>")[0]);
                                                                        LogUtils.d("Reboot Countdown:" + i);
                                                                        float divideCount = 100.0f / i;
                                                                        float progressBarCount = 0;
                                                                        while (i >= 0) {
                                                                            progressBarCount += divideCount;
                                                                            LogUtils.d("" + progressBarCount);
                                                                            progressBar1.setProgress((int) progressBarCount);
                                                                            i--;
                                                                            try {

                                                                                Thread.sleep(1000);
                                                                            } catch (InterruptedException e) {
                                                                                LogUtils.printStackTrace(e);
                                                                            }
                                                                        }
                                                                        rebootDialog.dismiss();
                                                                        handler.post(new Runnable() {

                                                                            @Override
                                                                            public void run() {
                                                                                pd.show();
                                                                                new Thread(new Runnable() {

                                                                                    @Override
                                                                                    public void run() {
                                                                                        try {
                                                                                            Thread.sleep(1000);

                                                                                            connectWifi();

                                                                                            pd.dismiss();
                                                                                            handler.post(new Runnable() {
                                                                                                @Override
                                                                                                public void run() {
                                                                                                    checkConnect();
                                                                                                }
                                                                                            });
                                                                                            //TODO 斷線後重新登入DUT

                                                                                        } catch (Exception e) {
                                                                                            LogUtils.printStackTrace(e);
                                                                                        }
                                                                                    }
                                                                                }).start();
                                                                            }
                                                                        });
                                                                    }
                                                                }).start();
                                                            } else {
                                                                pd.dismiss();
                                                                handler.post(new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        rebootDialog.show();
                                                                    }
                                                                });
                                                                new Thread(new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        // 90-second default, 91 passes in all.
                                                                        int i = 90;
                                                                        LogUtils.d("Reboot Countdown:" + i);
                                                                        float divideCount = 100.0f / i;
                                                                        float progressBarCount = 0;
                                                                        while (i >= 0) {
                                                                            progressBarCount += divideCount;
                                                                            LogUtils.d("" + progressBarCount);
                                                                            progressBar1.setProgress((int) progressBarCount);
                                                                            i--;
                                                                            try {

                                                                                Thread.sleep(1000);
                                                                            } catch (InterruptedException e) {
                                                                                LogUtils.printStackTrace(e);
                                                                            }
                                                                        }
                                                                        rebootDialog.dismiss();
                                                                        handler.post(new Runnable() {

                                                                            @Override
                                                                            public void run() {
                                                                                pd.show();
                                                                                new Thread(new Runnable() {

                                                                                    @Override
                                                                                    public void run() {
                                                                                        try {
                                                                                            Thread.sleep(1000);

                                                                                            connectWifi();

                                                                                            pd.dismiss();
                                                                                            handler.post(new Runnable() {
                                                                                                @Override
                                                                                                public void run() {
                                                                                                    checkConnect();
                                                                                                }
                                                                                            });
                                                                                            //TODO 斷線後重新登入DUT

                                                                                        } catch (Exception e) {
                                                                                            LogUtils.printStackTrace(e);
                                                                                        }
                                                                                    }
                                                                                }).start();
                                                                            }
                                                                        });
                                                                    }
                                                                }).start();
                                                            }
                                                        }
                                                    });
                                                }
                                                // The closing dismiss for any other reply; no
                                                // message appears.
                                                pd.dismiss();
                                            } catch (Exception e) {
                                                LogUtils.printStackTrace(e);
                                                pd.dismiss();
                                                // Error dialog posted to the UI thread after a
                                                // failed call.
                                                handler.post(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        new AlertDialog.Builder(ReviewProfilePageActivity.this)
                                                                .setTitle(getString(R.string.error))
                                                                .setMessage(getString(R.string.set_failed_content))
                                                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int whichButton) {

                                                                    }
                                                                })
                                                                .show();
                                                    }
                                                });
                                            }
                                        }
                                    }).start();
                                    break;
                                // A mode outside 0 to 4 sends nothing and just closes the spinner.
                                default:
                                    pd.dismiss();
                                    break;
                            }
                        } catch (Exception e) {
                            LogUtils.printStackTrace(e);
                            pd.dismiss();
                        }

                    }
                }).start();

                // Runs on the UI thread right after the worker is started, so it logs the value of
                // getPartOfWLanSecurity5Ghz before any HNAP call has completed.
                LogUtils.e("##############################\n" + GlobalVariableSave.getPartOfWLanSecurity5Ghz());

                break;
            default:
                break;
        }
    }

    /**
     * Called by the page's script through the ToAndroid bridge, on a WebView thread. For steps 0,
     * 1 and 2 it returns the plain device, 2.4 GHz and 5 GHz passwords. Any step outside -1 to 2
     * gets an empty string.
     */
    @JavascriptInterface
    public String GetPasswordToJS() {
        LogUtils.d("GetPasswordToJS", "[GetPasswordToJS]countHashed=" + countHashed);
        switch (countHashed) {
            case -1:
                GlobalVariableSave.getPPPoEPassword();
                return "";
            case 0:
                return GlobalVariableSave.getDevicePassword();
            case 1:
                return GlobalVariableSave.getWifiPassword();
            case 2:
                return GlobalVariableSave.getWifiPassword5G();
            default:
                return "";
        }
    }

    /**
     * Also called from the page. It uses the same step mapping as GetPasswordToJS, but step -1
     * returns the plain PPPoE password, and it logs which step was asked for.
     */
    @JavascriptInterface
    public String SetPasswordToJS() {
        switch (countHashed) {
            case -1:
                LogUtils.d("SetPasswordToJS[" + countHashed + "]", "[SetPasswordToJS]PPPoE");
                return GlobalVariableSave.getPPPoEPassword();
            case 0:
                LogUtils.d("SetPasswordToJS[" + countHashed + "]", "[SetPasswordToJS]Device");
                return GlobalVariableSave.getDevicePassword();
            case 1:
                LogUtils.d("SetPasswordToJS[" + countHashed + "]", "[SetPasswordToJS]Wifi");
                return GlobalVariableSave.getWifiPassword();
            case 2:
                LogUtils.d("SetPasswordToJS[" + countHashed + "]", "[SetPasswordToJS]Wifi5G");
                return GlobalVariableSave.getWifiPassword5G();
            default:
                return "";
        }
    }

    /**
     * Hands the page the value stored by setPrivateKey. ReLogin sets that value to its first
     * HMAC-MD5 result.
     */
    @JavascriptInterface
    public String GetPrivateKeyToJS() {

        LogUtils.d("[GetPrivateKeyToJS]");
        return GlobalVariableSave.getPrivateKey();
    }

    /**
     * Receives one encrypted password from the page, stores it for the current step, then either
     * starts the next step or finishes. A run that starts at countHashed 0 goes: store the device
     * result, advance to 1 and reload; store the 2.4 GHz result, advance to 2 and reload; store
     * the 5 GHz result, clear nextSetp, stop.
     */
    @JavascriptInterface
    public void SetPasswordByAES(String strPasswordByAES) {
        LogUtils.e("###########[SetPasswordByAESFromJS]:::" + countHashed);
        // Each case writes one list slot and the matching GlobalVariableSave setter, which is
        // where the HNAP calls later read the hashed values.
        switch (countHashed) {
            case -1:
                LogUtils.e("#######");
                // Removing and then adding at the same index replaces the slot and keeps the list
                // at five entries.
                hashedPassword.remove(0);
                hashedPassword.add(0, strPasswordByAES);
                GlobalVariableSave.setHashedPPPoEPassword(strPasswordByAES);
                break;
            case 0:
                LogUtils.e("#######");
                hashedPassword.remove(1);
                hashedPassword.add(1, strPasswordByAES);
                GlobalVariableSave.setDeviceHashedPassword(strPasswordByAES);
                break;
            case 1:
                LogUtils.e("#######");
                hashedPassword.remove(2);
                hashedPassword.add(2, strPasswordByAES);
                GlobalVariableSave.setwifiHashedPassword(strPasswordByAES);
                break;
            case 2:
                LogUtils.e("#######");
                hashedPassword.remove(3);
                hashedPassword.add(3, strPasswordByAES);
                GlobalVariableSave.setwifiHashedPassword5G(strPasswordByAES);
                // Clearing the gate here, after the last setter, releases the save worker spinning
                // in its wait loop.
                nextSetp = false;
                break;
        }

        // Steps -1, 0 and 1 advance. Step 2 ends the chain, so a further callback arriving at step
        // 2 overwrites the 5 GHz slot without reloading.
        if (countHashed < 2) {
            countHashed++;
            // The bridge runs on a WebView background thread, and WebView methods must be called
            // on the UI thread, so the reload is posted.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webViewAES.loadUrl("file:///android_asset/AESEnCodeHtml.html");//先Load檔案
                }
            });
        } else {
            LogUtils.e("##############\nAES encoding finished");
        }
    }

    /**
     * Starts a Wi-Fi scan and blocks the calling worker until a connectWifi2 thread sets findWifi,
     * the shared count reaches 15, or 75 seconds pass. The actual joining happens on threads
     * started by the scan broadcast, not in this method.
     */
    private void connectWifi() throws Exception
    {
        try {
            // Taken from the application context, so the WifiManager is not tied to this activity.
            final WifiManager wm = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);


            // Registered before startScan so the results broadcast of this scan cannot be missed.
            registerReceiver(wifiScanReceiver, new IntentFilter(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            // Returns at once; the results arrive later as a SCAN_RESULTS_AVAILABLE_ACTION
            // broadcast.
            wm.startScan();

            // at most the 15 tries of 5 seconds that connectWifi2 makes, should no scan results come
            int seconds = 0;
            // Polls once a second. Neither flag is reset before the loop, so a value left by an
            // earlier attempt on this activity ends it at once.
            while (findWifi == false && count < 15 && seconds++ < 15 * 5) {

                Thread.sleep(1000);
            }

        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }

    }

    /**
     * Runs the join attempt on a new thread. Every five seconds it checks the latest scan results
     * for the stored 2.4 GHz SSID and, on a match, adds and enables a WPA-PSK configuration. It
     * stops once findWifi is set or count reaches 15.
     */
    private void connectWifi2()
    {


        new Thread()
        {
            public void run()
            {
                try
                {
                    // Both values are read once when the thread starts; a change to the stored
                    // SSID or password during the attempt is not seen.
                    String ssid = GlobalVariableSave.getWifiSSID();
                    String wifiPass = GlobalVariableSave.getWifiPassword();
                    final WifiManager wm = (WifiManager) getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    wm.getScanResults();
                    while (findWifi == false && count < 15)
                    {
                        // getScanResults returns the latest cached list, so later rounds can see
                        // the same networks until another scan completes.
                        List<ScanResult> wifiScanList = wm.getScanResults();
                        for (ScanResult result : wifiScanList)
                        {
                            LogUtils.d("SSID :"+result.SSID);
                            LogUtils.d("check SSID:" + ssid);
                            LogUtils.d("findwifi :" + findWifi);



                            // ScanResult.SSID is unquoted, so it compares directly with the stored
                            // name; the match is exact and case-sensitive.
                            if (result.SSID.equals(ssid))
                            {
                                LogUtils.d("in if state1");
                                WifiConfiguration conf = new WifiConfiguration();
                                LogUtils.d("in if state2");
                                // Pins the configuration to the access point that matched, by its
                                // BSSID.
                                conf.BSSID = result.BSSID;
                                LogUtils.d("in if state3");
                                // WifiConfiguration expects a network name in double quotes.
                                conf.SSID = "\"" + result.SSID + "\"";
                                LogUtils.d("in if state4");
                                conf.status = WifiConfiguration.Status.ENABLED;
                                LogUtils.d("in if state5");
                                // Only WPA-PSK is set up; the stored password becomes its
                                // pre-shared key.
                                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                                LogUtils.d("in if state6");

                                LogUtils.d("in if state7");
                                // A password of exactly 64 hex digits is taken as a raw key and
                                // stored unquoted. Anything else, such as "mypassword1", is quoted
                                // so that it is treated as a passphrase.
                                if (wifiPass.matches("[0-9A-Fa-f]{64}"))
                                {
                                    conf.preSharedKey = wifiPass;
                                    LogUtils.d("in if state8");
                                } else
                                {
                                    conf.preSharedKey = "\"" + wifiPass + "\"";
                                    LogUtils.d("in if state9");
                                }
                                LogUtils.d("in if state10");
                                // addNetwork returns the new network ID, or -1 when the system
                                // rejects the configuration.
                                int id = wm.addNetwork(conf);
                                LogUtils.d("in if state11");
                                // A rejected configuration also sets findWifi. That ends this
                                // thread and releases connectWifi, even though no network was
                                // joined.
                                if (id == -1)
                                {
                                    findWifi = true;
                                    break;
                                }

                                // Passing true asks the system to connect to this network and
                                // disable the others.
                                boolean result2 = wm.enableNetwork(id, true);
                                LogUtils.d("in if state12");
                                if (result2 == true)
                                {
                                    LogUtils.d("success" + ":" + result2);
                                    findWifi = true;
                                    // After a successful enable the thread waits ten seconds.
                                    // Together with the five-second sleep that still follows the
                                    // break, this round takes at least 15 seconds.
                                    Thread.sleep(10000);
                                    break;
                                }
                            }
                        }
                        // Counted once per round, also after breaking out of the for loop. Fifteen
                        // rounds of five seconds match the 75-second cap in connectWifi.
                        count++;
                        Thread.sleep(5000);
                    }

                } catch (Exception e)
                {
                    LogUtils.printStackTrace(e);
                }

            }
        }.start();

    }

    /**
     * Called from the receiver on each fresh scan result. Every call starts another connectWifi2
     * thread, and these threads share findWifi and count.
     */
    private void scanSuccess() {

        connectWifi2();

    }

    /**
     * Initialised with the activity, so connectWifi registers this same receiver object. It acts
     * only on scans that produced updated results.
     */
    BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // EXTRA_RESULTS_UPDATED is false when the scan failed and the results are stale; such
            // broadcasts start no join attempt.
            if (intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED,
                    false)) {
                scanSuccess();
            }
        }
    };

    /**
     * Called on the UI thread after the reconnect step. It asks the device for its settings and,
     * if the reply contains the selected model number, logs in again before moving to the
     * congratulation page. Every path ends on that page.
     */
    private void checkConnect() {

        final ProgressDialog pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage(getString(R.string.loading_please_wait));
        pd.show();
        // After the page change has been posted, FOTA runs on this same worker, so registration
        // starts whether or not the device answered.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Throws if the device cannot be reached yet, which leads to the catch below.
                    final String deviceSettings = HNAPMethods.getDeviceSettings();

                    // The model check is a substring test on the raw reply text.
                    if (deviceSettings.contains(GlobalVariableSave.getSelectedDeviceModelNumber())) {
                        // If the login fails, ReLogin posts its own retry dialog; this worker
                        // still goes on to post the page change.
                        ReLogin();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pd.dismiss();
                                intentChangePage = new Intent(ReviewProfilePageActivity.this, CongradulationAndSharePageActivity.class);
                                startActivity(intentChangePage);
                                finish();
                            }
                        });

                    } else {
                        // A reply without the model number skips the login and moves straight to
                        // the next page.
                        pd.dismiss();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                intentChangePage = new Intent(ReviewProfilePageActivity.this, CongradulationAndSharePageActivity.class);
                                startActivity(intentChangePage);
                                finish();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Even when the settings request fails, the user is taken to the next page.
                    LogUtils.printStackTrace(e);
                    pd.dismiss();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            intentChangePage = new Intent(ReviewProfilePageActivity.this, CongradulationAndSharePageActivity.class);
                            startActivity(intentChangePage);
                            finish();
                        }
                    });
                }
                //set notification
                FOTA();
            }
        }).start();
    }

    /**
     * Logs in again as "admin" using the challenge and public key that GlobalVariableSave holds
     * after loginRequest. Returns true on a success reply and also when an exception occurs.
     * Returns false after posting a retry dialog.
     */
    private boolean ReLogin() {
        try {
            LoginAuthetication.loginRequest(GlobalVariableSave.getSelectedDeviceIP(), "admin");

            // Read after loginRequest, so the values from this request are used.
            String challenge = GlobalVariableSave.getChallenge();
            String publickey = GlobalVariableSave.getPublicKey();
            String password = GlobalVariableSave.getDevicePassword();
            // First step: the public key and the plain device password are joined. For example,
            // public key "K" and password "p" give "Kp", which hmac_md5 then combines with the
            // challenge.
            String loginPassword = publickey + password;
            loginPassword = HmacMD5Authetication.hmac_md5(challenge, loginPassword, "HmacMD5");
            // This first HMAC result is stored as the private key, the same value
            // GetPrivateKeyToJS later passes to the AES page.
            GlobalVariableSave.setPrivateKey(loginPassword);
            // Second step: the private key is hashed again with the challenge, and that result is
            // the password actually sent.
            loginPassword = HmacMD5Authetication.hmac_md5(GlobalVariableSave.getChallenge(), loginPassword, "HmacMD5");
            String finalResponse = LoginAuthetication.login(GlobalVariableSave.getSelectedDeviceIP(), "admin", loginPassword);
            // Any letter case of "success" counts; any other text, including an empty reply, is a
            // failure.
            if (finalResponse.compareToIgnoreCase("success") == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
                return true;
            } else {
                // The failure dialog is built on the UI thread. Its Retry button calls ReLogin
                // again only under the new authentication.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new android.app.AlertDialog.Builder(ReviewProfilePageActivity.this).setTitle(
                                ReviewProfilePageActivity.this.getString(R.string.login_failed)).setMessage(
                                ReviewProfilePageActivity.this.getString(R.string.set_failed_content)).setPositiveButton(
                                ReviewProfilePageActivity.this.getString(R.string.retry),
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();

                                        // The retry runs inside the click handler, that is, on the
                                        // UI thread.
                                        if (GlobalVariableSave.getNewAuthOrOldAuth()) {
                                            ReLogin();
                                        }
                                    }
                                }).setCancelable(false).show();

                    }
                });
                return false;
            }
        } catch (Exception e) {
            // An exception counts as success in the return value, so no retry dialog appears for
            // network errors.
            LogUtils.printStackTrace(e);
            return true;
        }
    }


    /**
     * Registers with the push service; the subscription continues in mTokenListener once a token
     * is delivered.
     */
    void FOTA() {
        GcmComm.getmInstance().regGCM(this, mTokenListener);
    }

    /**
     * Turns a push token into a firmware-notification subscription. It fetches an access token,
     * merges this device into the stored lists of MAC addresses and models, and sends both lists.
     * The device is saved locally only when the server answers 200.
     */
    GcmTokenListener mTokenListener = new GcmTokenListener() {
        @Override
        public void OnGetToken(String token) {
            // The device details are read when the token arrives, not when FOTA was called.
            ModelName = GlobalVariableSave.getSelectedDeviceModelName();
            MAC = GlobalVariableSave.getSelectedDeviceMacAddress();
            HardwareVersion = GlobalVariableSave.getSelectedDeviceHWVersion();
            FirmwareRegion = GlobalVariableSave.getSelectedDeviceFirmwareRegion();
            if (mFOTARequest == null) {
                mFOTARequest = new GetRequest(ReviewProfilePageActivity.this);
            }
            // The phone's ANDROID_ID identifies it to the access-token request.
            mFOTARequest.getAccessToken(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), new GetRequest.RespListener() {
                @Override
                public void onResponseData(Object response) {
                    // The first response is cast to AccessTokenRsp; the notification response
                    // below is cast to Integer instead.
                    AccessTokenRsp mAccessTokenRsp = (AccessTokenRsp) response;
                    //get all subscription
                    ArrayList<String> mMACList = GlobalVariableSave.GetDIDandModel(ReviewProfilePageActivity.this);
                    // GetDIDandModel yields two strings. Index 0 is a ";"-separated list of MACs;
                    // index 1 is a ";"-separated list of "series:model:hwver:variant" entries.
                    ArrayList<String> mMACStringList = new ArrayList<>();
                    ArrayList<Model> mModelList = new ArrayList<>();
                    String stringMacs = mMACList.get(0);
                    // Example: "m1;m2" becomes [m1, m2], a single "m1" is added as is, and an
                    // empty string adds nothing. String.split drops trailing empty pieces, so
                    // "m1;" also gives just [m1].
                    if (stringMacs.contains(";")) {
                        int loop = stringMacs.split(";").length;
                        for (int i = 0; i < loop; i++) {
                            mMACStringList.add(stringMacs.split(";")[i]);
                        }
                    } else if (!stringMacs.isEmpty()) {
                        mMACStringList.add(stringMacs);
                    }
                    // The current MAC is appended only if it is not already there, so repeated
                    // setups of one device do not duplicate it.
                    if (!mMACStringList.contains(MAC))
                        mMACStringList.add(MAC);

                    // Each model entry needs at least four ":" parts; fewer throws
                    // ArrayIndexOutOfBoundsException inside this callback.
                    String stringModels = mMACList.get(1);
                    if (stringModels.contains(";")) {
                        int loop = stringModels.split(";").length;
                        for (int i = 0; i < loop; i++) {
                            Model mModel = new Model();
                            // Example: "AB:AB-100:Ax:EU" gives series AB, model AB-100, hwver Ax
                            // and variant EU.
                            mModel.setSeries(stringModels.split(";")[i].split(":")[0]);
                            mModel.setModel(stringModels.split(";")[i].split(":")[1]);
                            mModel.setHwver(stringModels.split(";")[i].split(":")[2]);
                            mModel.setVariant(stringModels.split(";")[i].split(":")[3]);
                            mModelList.add(mModel);
                        }
                    } else if (!stringModels.isEmpty()) {
                        Model mModel = new Model();
                        mModel.setSeries(stringModels.split(":")[0]);
                        mModel.setModel(stringModels.split(":")[1]);
                        mModel.setHwver(stringModels.split(":")[2]);
                        mModel.setVariant(stringModels.split(":")[3]);
                        mModelList.add(mModel);
                    }
                    boolean mListContainModel = false;
                    for (Model mModel : mModelList) {
                        // A stored model matches only if all four fields agree with the current
                        // device. hwver is compared with the first character of HardwareVersion
                        // plus "x", and series with the part of ModelName before the first "-".
                        // For ModelName "AB-100" and HardwareVersion "A1", the expected entry has
                        // series "AB" and hwver "Ax".
                        if ((mModel.getModel().compareTo(ModelName) == 0) && (mModel.getHwver().compareTo(HardwareVersion.charAt(0) + "x") == 0) && (mModel.getSeries().compareTo(ModelName.split("-")[0]) == 0) && (mModel.getVariant().compareTo(FirmwareRegion) == 0)) {
                            mListContainModel = true;
                            break;
                        }
                    }
                    // With the current model either found or added here, the list sent below
                    // contains it.
                    if (!mListContainModel) {
                        Model mModel = new Model();
                        mModel.setModel(ModelName);
                        // An empty HardwareVersion throws StringIndexOutOfBoundsException at
                        // charAt(0).
                        mModel.setHwver(HardwareVersion.charAt(0) + "x");
                        mModel.setSeries(ModelName.split("-")[0]);
                        mModel.setVariant(FirmwareRegion);
                        mModelList.add(mModel);
                    }
                    // Both options are sent as on for every subscription made here.
                    boolean EnableAutoUpgradeMode = true;
                    boolean EnablePushNotification = true;
                    String language = Locale.getDefault().getLanguage();
                    String country = Locale.getDefault().getCountry();
                    // Example: a locale of en-US gives "en_us"; a locale without a country gives
                    // "en_".
                    String LanguageSetting = language.toLowerCase() + "_" + country.toLowerCase();
                    // The whole merged lists are sent, so the request carries every device saved
                    // so far plus this one.
                    mFOTARequest.setNotification(mAccessTokenRsp.getAccessToken(), token, mMACStringList, mModelList, EnableAutoUpgradeMode, EnablePushNotification, LanguageSetting, new GetRequest.RespListener() {
                        @Override
                        public void onResponseData(Object response) {
                            Integer responseCode = (Integer) response;
                            // Only an HTTP 200 answer saves the device with SaveDIDandModel, in
                            // the same series, model and "x"-suffixed hardware form used for
                            // matching above; any other code is only logged.
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                //Save after set Success
                                GlobalVariableSave.SaveDIDandModel(ReviewProfilePageActivity.this, MAC, ModelName.split("-")[0], ModelName, String.valueOf(HardwareVersion.charAt(0)) + "x", FirmwareRegion);
                                LogUtils.d("save worked");
                            } else {
                                LogUtils.d("save failed : " + responseCode);
                            }
                        }

                        // A failed notification request is only logged and not retried.
                        @Override
                        public void onFail(GetRequest.ErrorData error) {
                            LogUtils.d("onFail" + error.errorMsg);
                        }
                    });
                }

                // A failed access-token request is only logged, and no subscription is sent.
                @Override
                public void onFail(GetRequest.ErrorData error) {
                    LogUtils.d("onFail" + error.errorMsg);
                }
            });
        }

        // Token deletion needs no handling on this page.
        @Override
        public void OnDeleteToken(boolean state) {
        }
    };
}
