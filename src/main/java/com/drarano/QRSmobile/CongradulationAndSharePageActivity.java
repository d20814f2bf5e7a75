/*
 * Shows a summary of the device settings kept in GlobalVariableSave and lets the user share the
 * Wi-Fi name and password by email. onCreate binds the views, fills the value labels, and then
 * hides rows in two passes: first by selected mode, then by empty values. Both passes only hide
 * views and never show them again, so a row is visible only if neither pass hid it. The email
 * button fills a raw plist template into emailXML and then opens a mail chooser with a plain-text
 * body built from the same global values. The back key asks for confirmation and then ends the
 * whole process.
 */
package com.drarano.QRSmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;

import com.drarano.Utils.GlobalVariableSave;
import com.drarano.Utils.LogUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Congradulation Activity to show what has configuration device settings.
 */
public class CongradulationAndSharePageActivity extends Activity
        implements View.OnClickListener {

    /**
     * Each setting shown on the page is a row of three views: a label TextView, a value TextView
     * and a divider View; the visibility code always hides all three together.
     */
    private Button buttonByNFC, buttonByEmail, buttonFinish;
    private TextView textViewMode, textViewModeValue, textViewNetwork, textViewNetworkValue,
            textViewPassword, textViewPasswordValue, textViewNetwork5G, textViewNetwork5GValue,
            textViewPassword5G, textViewPassword5GValue, textViewUpperLinkNetworkName,
            textViewUpperLinkNetworkNameValue, textViewUpperLinkPassword, textViewUpperLinkPasswordValue,
            textViewExtendNetworkSSID, textViewExtendNetworkSSIDvalue, textViewExtendNetworkPassword,
            textViewExtendNetworkPasswordValue, textViewExtendNetworkSSID5G, textViewExtendNetworkSSID5Gvalue,
            textViewExtendNetworkPassword5G, textViewExtendNetworkPassword5GValue,
            textViewDevicePassword, textViewDevicePasswordValue, textViewPPPoEAccount, textViewPPPoEAccountValue,
            textViewPPPoEPassword, textViewPPPoEPasswordValue;
    private View viewSelectedMode, viewSSID, viewPassword, viewSSID5G, viewPassword5G,
            viewUpperLinkNetworkName, viewUpperLinkPassword, viewExtendSSID, viewExtendPassword,
            viewExtendWifiSSID5G, viewExtendWifiPassword5G,
            viewPPPoeAccount, viewPPPoePassword;
    /**
     * Not assigned or read anywhere in this class.
     */
    private Intent intentChangePage;
    /**
     * Holds the profile text built by the email button; it persists across clicks because a later
     * click reloads it from the raw resource before replacing placeholders.
     */
    String emailXML  = "";
    String FILENAME = "QRSMobile.mobileconfig";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setView must run before the other setup calls, because they dereference the fields it
        // assigns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_congraduration_share_page);
        setView();
        setTextViewValue();
        setTextViewVisibility();
        // Tests the label text, not the global, so it depends on setTextViewValue having copied
        // getDevicePassword into the label first. An empty device password closes the page.
        // finish() only schedules the close, so the listener lines below still run.
        if( "".equals(textViewDevicePasswordValue.getText().toString())) {
            finish();
        }
        buttonByNFC.setOnClickListener(this);
        buttonByEmail.setOnClickListener(this);
        buttonFinish.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Binds every field to its layout view. findViewById returns null for an id missing from this
     * layout, and that null only fails later, when a setter is called on it.
     */
    private void setView() {
        buttonByNFC = (Button) this.findViewById(R.id.buttonSharePageShareByNFC);
        buttonByEmail = (Button) this.findViewById(R.id.buttonSharePageShareByEmail);
        buttonFinish = (Button) this.findViewById(R.id.buttonSharePageFinish);

        textViewMode = (TextView) this.findViewById(R.id.textViewSharePageSelectedMode);
        textViewModeValue = (TextView) this.findViewById(R.id.textViewSharePageSelectedModeValue);
        textViewNetwork = (TextView) this.findViewById(R.id.textViewSharePageSSID);
        textViewNetworkValue = (TextView) this.findViewById(R.id.textViewSharePageSSIDValue);
        textViewPassword = (TextView) this.findViewById(R.id.textViewSharePagePassword);
        textViewPasswordValue = (TextView) this.findViewById(R.id.textViewSharePagePasswordValue);
        textViewNetwork5G = (TextView) this.findViewById(R.id.textViewSharePageSSID5G);
        textViewNetwork5GValue = (TextView) this.findViewById(R.id.textViewSharePageSSID5GValue);
        textViewPassword5G = (TextView) this.findViewById(R.id.textViewSharePagePassword5G);
        textViewPassword5GValue = (TextView) this.findViewById(R.id.textViewSharePagePassword5GValue);
        textViewUpperLinkNetworkName = (TextView) this.findViewById(R.id.textViewSharePageUpperLinkNetworkName);
        textViewUpperLinkNetworkNameValue = (TextView) this.findViewById(R.id.textViewSharePageUpperLinkNetworkNameValue);
        textViewUpperLinkPassword = (TextView) this.findViewById(R.id.textViewSharePageUpperLinkPassword);
        textViewUpperLinkPasswordValue = (TextView) this.findViewById(R.id.textViewSharePageUpperLinkPasswordValue);
        textViewExtendNetworkSSID = (TextView) this.findViewById(R.id.textViewSharePageExtendSSID);
        textViewExtendNetworkSSIDvalue = (TextView) this.findViewById(R.id.textViewSharePageExtendSSIDValue);
        textViewExtendNetworkPassword = (TextView) this.findViewById(R.id.textViewSharePageExtendWifiPassword);
        textViewExtendNetworkPasswordValue = (TextView) this.findViewById(R.id.textViewSharePageExtendWifiPasswordValue);
        textViewExtendNetworkSSID5G = (TextView) this.findViewById(R.id.textViewSharePageExtendWifiSSID5G);
        textViewExtendNetworkSSID5Gvalue = (TextView) this.findViewById(R.id.textViewSharePageExtendWifiSSID5GValue);
        textViewExtendNetworkPassword5G = (TextView) this.findViewById(R.id.textViewSharePageExtendWifiPassword5G);
        textViewExtendNetworkPassword5GValue = (TextView) this.findViewById(R.id.textViewSharePageExtendWifiPassword5GValue);
        textViewDevicePassword = (TextView) this.findViewById(R.id.textViewSharePageDevicePassword);
        textViewDevicePasswordValue = (TextView) this.findViewById(R.id.textViewSharePageDevicePasswordValue);
        textViewPPPoEAccount = (TextView) this.findViewById(R.id.textViewSharePagePPPoeAccount);
        textViewPPPoEAccountValue = (TextView) this.findViewById(R.id.textViewSharePagePPPoEAccountValue);
        textViewPPPoEPassword = (TextView) this.findViewById(R.id.textViewSharePagePPPoePassword);
        textViewPPPoEPasswordValue = (TextView) this.findViewById(R.id.textViewSharePagePPPoEpasswordValue);

        viewSelectedMode = this.findViewById(R.id.viewSelectedMode);
        viewSSID = this.findViewById(R.id.viewSSID);
        viewPassword = this.findViewById(R.id.viewPassword);
        viewSSID5G = this.findViewById(R.id.viewSSID5G);
        viewPassword5G = this.findViewById(R.id.viewPassword5G);
        viewUpperLinkNetworkName = this.findViewById(R.id.viewUpperLinkNetworkName);
        viewUpperLinkPassword = this.findViewById(R.id.viewUpperLinkPassword);
        viewExtendSSID = this.findViewById(R.id.viewExtendSSID);
        viewExtendPassword = this.findViewById(R.id.viewExtendPassword);
        viewExtendWifiSSID5G = this.findViewById(R.id.viewExtendWifiSSID5G);
        viewExtendWifiPassword5G = this.findViewById(R.id.viewExtendWifiPassword5G);
        viewPPPoeAccount = this.findViewById(R.id.viewPPPoeAccount);
        viewPPPoePassword = this.findViewById(R.id.viewPPPoePassword);
    }

    /**
     * Copies the global values into the value labels and labels the mode. It also hides the rows
     * that the selected mode does not use. The Extend rows reuse the same local 2.4GHz and 5GHz
     * SSID and password as the normal rows, so the two groups show the same text and differ only
     * in which mode leaves them visible.
     */
    private void setTextViewValue() {
        textViewNetworkValue.setText(GlobalVariableSave.getWifiSSID());
        textViewPasswordValue.setText(GlobalVariableSave.getWifiPassword());
        textViewNetwork5GValue.setText(GlobalVariableSave.getWifiSSID5G());
        textViewPassword5GValue.setText(GlobalVariableSave.getWifiPassword5G());
        textViewExtendNetworkSSIDvalue.setText(GlobalVariableSave.getWifiSSID());
        textViewExtendNetworkPasswordValue.setText(GlobalVariableSave.getWifiPassword());
        textViewExtendNetworkSSID5Gvalue.setText(GlobalVariableSave.getWifiSSID5G());
        textViewExtendNetworkPassword5GValue.setText(GlobalVariableSave.getWifiPassword5G());
        textViewDevicePasswordValue.setText(GlobalVariableSave.getDevicePassword());

        // Modes 0 to 2 hide the four Extend rows. Modes 3 and 4 hide the four local SSID and
        // password rows instead. Any other value leaves the mode label blank and hides nothing
        // here, so only setTextViewVisibility can hide rows for it.
        switch (GlobalVariableSave.getSelectedMode()) {
            case 0:     //ap mode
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
            case 1:     //bridge mode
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
            case 2:     //router mode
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
            case 3:     //repater mode
                textViewModeValue.setText("Reapter Mode");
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
            case 4:     //hot spot mode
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
            default:
                break;
        }
        // These values are set after the switch and for every mode. Whether the upper-link and
        // PPPoE rows show is decided only in setTextViewVisibility.
        textViewUpperLinkNetworkNameValue.setText(GlobalVariableSave.getSelectedWifiSSID());
        textViewUpperLinkPasswordValue.setText(GlobalVariableSave.getSelectedWifiPasswordNotHashed());
        textViewPPPoEAccountValue.setText(GlobalVariableSave.getPPPoEAccount());
        textViewPPPoEPasswordValue.setText(GlobalVariableSave.getPPPoEPassword());
    }

    /**
     * Runs after the mode switch and hides any row whose backing global value is empty. It can add
     * hidden rows but cannot restore any, so for example a hot spot mode page with an empty 5GHz
     * SSID hides both the local and the Extend 5GHz SSID rows.
     */
    private void setTextViewVisibility() {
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
        // An empty 5GHz SSID or password also hides the matching Extend 5GHz row. An empty 2.4GHz
        // value does not hide the Extend 2.4GHz rows, which can then show a blank value.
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
        if (GlobalVariableSave.getSelectedWifiSSID().equals("")) {
            textViewUpperLinkNetworkName.setVisibility(View.GONE);
            textViewUpperLinkNetworkNameValue.setVisibility(View.GONE);
            viewUpperLinkNetworkName.setVisibility(View.GONE);
        }
        // Visibility is tested on getSelectedWifiPassword, while the label was filled from
        // getSelectedWifiPasswordNotHashed. The row therefore follows the first getter even when
        // the second differs.
        if (GlobalVariableSave.getSelectedWifiPassword().equals("")) {
            textViewUpperLinkPassword.setVisibility(View.GONE);
            textViewUpperLinkPasswordValue.setVisibility(View.GONE);
            viewUpperLinkPassword.setVisibility(View.GONE);
        }
        // Hides the PPPoE rows unless the account is non-empty and the WAN type contains "PPPoE".
        // The contains test is case-sensitive: "PPPoE" keeps the rows, while "pppoe" or "DHCP"
        // hides them.
        if (GlobalVariableSave.getPPPoEAccount().equals("") || !GlobalVariableSave.getWANtype().contains("PPPoE")) {
            textViewPPPoEAccount.setVisibility(View.GONE);
            textViewPPPoEAccountValue.setVisibility(View.GONE);
            viewPPPoeAccount.setVisibility(View.GONE);
        }
        if (GlobalVariableSave.getPPPoEPassword().equals("") || !GlobalVariableSave.getWANtype().contains("PPPoE")) {
            textViewPPPoEPassword.setVisibility(View.GONE);
            textViewPPPoEPasswordValue.setVisibility(View.GONE);
            viewPPPoePassword.setVisibility(View.GONE);
        }
    }

    /**
     * Back is consumed by returning true, so the default back handling, which would close only
     * this activity, never runs. The dialog cannot be dismissed by touching outside it. "No" has a
     * null listener and just closes the dialog, leaving the page open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.exit_message)
                    .setCancelable(false)
                    .setPositiveButton(this.getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Ends the app's whole process rather than finishing this
                                    // activity. Other activities in the same process go with it,
                                    // and no further lifecycle callbacks of this activity run.
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            }).setNegativeButton(this.getString(R.string.no), null)
                    .show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Has no action; a tap on this button does nothing.
            case R.id.buttonSharePageShareByNFC:

                break;
            case R.id.buttonSharePageShareByEmail:
                // Reloads the template on every click. The finally block runs even if loading
                // throws, and then the replacements act on whatever emailXML already held. That is
                // an empty string on a first failure, or the previous click's filled text, which
                // has no placeholders left, so each replace changes nothing.
                try {
                    emailXML = convertStreamToString(this.getResources().openRawResource(R.raw.iosprofile));
                } catch (Exception e) {
                    LogUtils.printStackTrace(e);
                } finally {
                    // Only 5GHz configured: fill the profile with the 5GHz network, otherwise use 2.4GHz
                    if ("".equals(GlobalVariableSave.getWifiSSID()) && ! "".equals(GlobalVariableSave.getWifiSSID5G())) {
                        // Replacement needs an exact match of the whole <string>…</string>
                        // element, so whitespace inside the tag would stop it. For example, with
                        // an empty 2.4GHz SSID and a 5GHz SSID of "Home5", the SSID element
                        // becomes <string>Home5</string> and the display name becomes
                        // <string>Wi-Fi(Home5)</string>. The values are inserted as they are,
                        // without XML escaping.
                        emailXML = emailXML.replace("<string>SSID_STR_QRS</string>", "<string>"+GlobalVariableSave.getWifiSSID5G()+"</string>");
                        emailXML = emailXML.replace("<string>Password_QRS</string>","<string>"+GlobalVariableSave.getWifiPassword5G()+"</string>");
                        emailXML = emailXML.replace("<string>PayloadDisplayName_QRS</string>", "<string>Wi-Fi("+GlobalVariableSave.getWifiSSID5G()+")</string>");
                        }
                    else if (! "".equals(GlobalVariableSave.getWifiSSID()) && "".equals(GlobalVariableSave.getWifiSSID5G())) {
                        emailXML = emailXML.replace("<string>SSID_STR_QRS</string>", "<string>"+GlobalVariableSave.getWifiSSID()+"</string>");
                        emailXML = emailXML.replace("<string>Password_QRS</string>","<string>"+GlobalVariableSave.getWifiPassword()+"</string>");
                        emailXML = emailXML.replace("<string>PayloadDisplayName_QRS</string>", "<string>Wi-Fi("+GlobalVariableSave.getWifiSSID()+")</string>");
                        }
                    else {
                        emailXML = emailXML.replace("<string>SSID_STR_QRS</string>", "<string>"+GlobalVariableSave.getWifiSSID()+"</string>");
                        emailXML = emailXML.replace("<string>Password_QRS</string>","<string>"+GlobalVariableSave.getWifiPassword()+"</string>");
                        emailXML = emailXML.replace("<string>PayloadDisplayName_QRS</string>", "<string>Wi-Fi("+GlobalVariableSave.getWifiSSID()+")</string>");
                       }
                 }
                // The Intent only carries the body text; its extra is read back into ShareCompat
                // below, and the intent itself is never started.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.putExtra(Intent.EXTRA_SUBJECT, "This is my SSID and Passworrd");
                // When the 5GHz SSID is non-empty the body has four lines, for example
                // "SSID(2.4GHz):Home" then "Password(2.4GHz):pw" then "SSID(5GHz):Home5" then
                // "Password(5GHz):pw5". Otherwise it has only the two 2.4GHz lines followed by a
                // trailing newline. With an empty 2.4GHz SSID, those lines still appear with blank
                // values.
                if( ! "".equals(GlobalVariableSave.getWifiSSID5G())){
                    intent.putExtra(Intent.EXTRA_TEXT, "SSID(2.4GHz):"+GlobalVariableSave.getWifiSSID()
                            + "\nPassword(2.4GHz):"+GlobalVariableSave.getWifiPassword()
                            + "\nSSID(5GHz):"+GlobalVariableSave.getWifiSSID5G()
                            + "\nPassword(5GHz):"+GlobalVariableSave.getWifiPassword5G());
                }else{
                    intent.putExtra(Intent.EXTRA_TEXT, "SSID(2.4GHz):"+GlobalVariableSave.getWifiSSID()
                            + "\nPassword(2.4GHz):"+GlobalVariableSave.getWifiPassword()+"\n");
                }

                try {
                    // The subject is set here directly; the EXTRA_SUBJECT put on the holder intent
                    // above is not passed along. The message/rfc822 type limits the chooser to
                    // apps that handle mail content.
                    ShareCompat.IntentBuilder.from(this)
                          .setType("message/rfc822")
                          .setSubject("This is my SSID and Passworrd")
                          .setText(intent.getStringExtra(Intent.EXTRA_TEXT))
                          .setChooserTitle("Send mail...")
                          .startChooser();
                } catch (ActivityNotFoundException ex) {
                    // Shown when starting the chooser throws ActivityNotFoundException; the page
                    // stays open and emailXML keeps the text filled above.
                    Toast.makeText(this, getString(R.string.no_mail_installed),
                            Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.buttonSharePageFinish:
                // Closes only this activity with no confirmation, unlike the back key, which ends
                // the whole process.
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the whole stream as text in the platform default charset. readLine drops line
     * terminators, so lines are joined with nothing between them: "a\nb" becomes "ab". The
     * template placeholders still match only because each one sits within a single line.
     */
    public static String convertStreamToString(InputStream is)
            throws Exception {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        // The input stream is closed only when the loop finishes; if readLine throws, the
        // exception propagates before this line and the stream stays open.
        is.close();
        return sb.toString();
    }

}
