/*
 * Collects the PPPoE account and password for the setup flow. Both fields start from the values
 * kept in GlobalVariableSave. Next saves them only when neither is empty, then moves on to the
 * Wi-Fi settings page. Back returns to the install page without saving, and the hardware back key
 * offers to quit the app.
 */
package com.drarano.QRSmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.drarano.Utils.GlobalVariableSave;

public class PPPoEPassowrdPageActivity extends Activity implements View.OnClickListener{
	
	private EditText editTextAccount, editTextPassword;
	private Button buttonNext, buttonBack;
	
	private Intent intentChangePage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pppoe_password_page);
		
		editTextAccount = (EditText)findViewById(R.id.editTextPPPoEPasswordPageAccount);
		editTextPassword = (EditText)findViewById(R.id.editTextPPPoEPasswordPagePassword);
		buttonNext = (Button)findViewById(R.id.buttonPPPoEPasswordPageNext);
		buttonBack = (Button)findViewById(R.id.buttonPPPoEPasswordPageBack);
		
		// Prefilled with what GlobalVariableSave holds, such as the account and password that
		// GetWanSettings read from the router.
		editTextAccount.setText(GlobalVariableSave.getPPPoEAccount());
		editTextPassword.setText(GlobalVariableSave.getPPPoEPassword());
		
		buttonNext.setOnClickListener(this);
		buttonBack.setOnClickListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the key keeps the activity open. The non-cancelable dialog forces a choice,
		// and Yes kills the whole process rather than only finishing this page.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setMessage(R.string.exit_message).setCancelable(false)
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					dialog.dismiss();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}).setNegativeButton(getString(R.string.no), null).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View view){
		switch(view.getId()){
		case R.id.buttonPPPoEPasswordPageNext :
			// Only the exact empty string is refused, so a value of spaces passes; the account is
			// checked first, so only one toast shows at a time.
			if (editTextAccount.getText().toString().equals(""))
				Toast.makeText(this, getString(R.string.warning_blank_account), Toast.LENGTH_SHORT).show();
			else if (editTextPassword.getText().toString().equals(""))
				Toast.makeText(this, getString(R.string.warning_blank_password), Toast.LENGTH_SHORT).show();
			else{
				GlobalVariableSave.setPPPoEAccount(editTextAccount.getText().toString());
				GlobalVariableSave.setPPPoEPassword(editTextPassword.getText().toString());
				
				intentChangePage = new Intent(this, WifiSettingsPageActivity.class);
				startActivity(intentChangePage);
				// finish() drops this page from the back stack once the next page has been
				// started.
				finish();
			}
			
			break;
		case R.id.buttonPPPoEPasswordPageBack :
			intentChangePage = new Intent(this, InstallPageActivity.class);
			startActivity(intentChangePage);
			finish();
			
			break;
		}
	}
}
