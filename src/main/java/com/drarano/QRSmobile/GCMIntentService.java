/*
 * Handles incoming push messages: each one triggers a short vibration and, when its text is
 * non-null, a notification that opens MainActivity with the message's title, message and url as
 * extras. If the text contains the fixed firmware prefix, the device model that follows it is also
 * stored in a deduplicated list. That list lives in pushlist and is persisted in the
 * "qrs_conf_list" preferences. addToconfList first reloads it with loadArray, then appends, dedups
 * and writes back with saveArray. Static helpers register and unregister the device through
 * GCMRegistrar using SENDER_ID.
 */
package com.drarano.QRSmobile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.drarano.Utils.LogUtils;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GCMIntentService extends GCMBaseIntentService {

	
    @Override
	protected String[] getSenderIds(Context context) {
		// Only one sender is returned, so the device registers for messages from SENDER_ID alone.
		String [] regIDs =new String[1]; 
		regIDs[0]=SENDER_ID;
		
		return regIDs;
	}
	
	public GCMIntentService()
	{
	}

	protected static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; //sender id from google api console
	public static String registerID="";

  

	@Override
	protected void onError(Context context, String errorId) {
		
	}

	/**
	 * In-memory copy of the stored list; loadArray clears and refills it, so it never keeps
	 * entries that are not also in preferences.
	 */
	final ArrayList<String> pushlist= new ArrayList<String>();
	@Override
	protected void onMessage(Context context, Intent intent) {
		makeVibration(context);
		
		LogUtils.d("GCMBaseIntentService", "onMessage: "+intent);
		Bundle b = intent.getExtras();
		String title = b.getString("title");
		String message = b.getString("message");
		String url = b.getString("url");
		String eng= "New firmware is available for your ";
		int search;
		if(message!=null) {
			search=message.indexOf(eng);			
			// The prefix is 35 characters long. For "New firmware is available for your X100.
			// Update", search is 0 and the "." is found at 39, so substring(35, 39) yields "X100".
			// If the prefix is absent, search is -1 and the result is discarded by the check
			// below.
			int searchLoc2 = message.indexOf(".", search + eng.length());

			// the model name sits between the firmware prefix and the next "."
			if (search >= 0 && searchLoc2 >= 0) {
			    String mModel = message.substring(search + eng.length(), searchLoc2);
			    addToconfList(mModel);
			}
			// The notification is posted whether or not a model name was found.
			showNotification(title, message, url);
		}
		
	
		
	}
    private static void makeVibration(Context c) {
        Vibrator vi;
        vi = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        
        vi.vibrate(30);
    }
	private void showNotification(String title, String message, String url) {
		NotificationCompat.Builder mBuilder= new NotificationCompat.Builder(this, MainActivity.CHANNEL_NEWS)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(title)
		.setContentText(message);
		Intent resultIntent= new Intent(this, MainActivity.class);
		resultIntent.putExtra("title", title);
		resultIntent.putExtra("message", message);
		resultIntent.putExtra("url", url);
		TaskStackBuilder stackBuilder= TaskStackBuilder.create(this);
		// Adds MainActivity's declared parent activities so Back from the opened screen follows
		// that hierarchy.
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, whose extras are
		// replaced by the latest message's.
		PendingIntent resultPendingIntent=stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
				
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 makes each new message replace the previous notification rather than
		// stack.
		mNotificationManager.notify(1, mBuilder.build());
		
	}
	@Override
	protected void onRegistered(Context context, String regId) {
	}
	private void registerGCMClient(String regId, String senderId) {
		String registrationURL = "http://gcm-register.example/" + "registergcmclient?senderId=" + senderId + "&registrationId=" + regId;

		DefaultHttpClient httpclient = new DefaultHttpClient();  
		HttpGet httpget = new HttpGet(registrationURL);

		try {
			// The response is ignored; protocol and I/O failures are only logged.
			httpclient.execute(httpget);	
		} catch (ClientProtocolException e) {
			LogUtils.printStackTrace(e);
		}catch (IOException e) {
			LogUtils.printStackTrace(e);
		}
	}
	@Override
	protected void onUnregistered(Context context, String regId) {
		
		
	}
    

    protected static void UnregisteredGCM(Context c){
    	GCMRegistrar.unregister(c);
    	
    }
    public static String registerAtGCM(Context c){

    	GCMRegistrar.checkDevice(c);
    	GCMRegistrar.checkManifest(c);
    	final String regID = GCMRegistrar.getRegistrationId(c);
    	
    	if (regID.equals("")) {
    		GCMRegistrar.register(c, SENDER_ID);
    	}
    	// Registration completes asynchronously, so this may still return an empty string right
    	// after register is called.
    	return GCMRegistrar.getRegistrationId(c);
    }
    

    
	public int addToconfList(String pushDevice){
		loadArray(this);
		pushlist.add(pushDevice);
		// remove duplicates
		HashSet h = new HashSet(pushlist);
		pushlist.clear();
		pushlist.addAll(h);
		saveArray();
		// Always returns 0, even if saving failed.
		return 0;
	}
	public boolean saveArray() 
	{ 

		SharedPreferences sp = this.getSharedPreferences("qrs_conf_list", Context.MODE_PRIVATE); 
		SharedPreferences.Editor mEdit1 = sp.edit();
		// Entries are stored as Status_0 … Status_(size-1), with the count stored under
		// Status_size. Older keys past the new size are left in place but never read.
		mEdit1.putInt("Status_size", pushlist.size()); 


		for(int i=0;i<pushlist.size();i++) 
		{
			mEdit1.remove("Status_" + i);
			mEdit1.putString("Status_" + i, pushlist.get(i) ); 
		} 
		return mEdit1.commit(); 
	}           

	/* Load the pushed device list from SharedPreferences "qrs_conf_list" */
	public void loadArray(Context mContext) 
	{
		SharedPreferences mSharedPreference1 = this.getSharedPreferences("qrs_conf_list", Context.MODE_PRIVATE);
		pushlist.clear(); 

		int size = mSharedPreference1.getInt("Status_size", 0); 

		for(int i=0;i<size;i++) 
		{
			// A missing key yields a null entry in the list.
			pushlist.add(mSharedPreference1.getString("Status_" + i, null));
		} 
	}
	
}
