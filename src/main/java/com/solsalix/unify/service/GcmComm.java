/*
 * Fetches and deletes the Firebase Instance ID token and caches it in a static field shared by
 * every instance. regGCM asks Firebase asynchronously and reports the token to the listener, or an
 * empty string on failure. unregGCM deletes the token on a background AsyncTask and reports
 * success back on the main thread. getToken returns the cached value, which is empty until a fetch
 * succeeds and again after a successful delete.
 */
package com.solsalix.unify.service;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.drarano.Utils.LogUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;

public class GcmComm {

    private static GcmComm mInstance = null;

    private static String TAG = "GcmComm";
    private static String mToken = "";


    /**
     * Creates the instance on the first call; because mToken is static, separately constructed
     * instances still see the same token.
     */
    public static GcmComm getmInstance() {
        if(mInstance == null)
            mInstance = new GcmComm();
        return mInstance;
    }

    public GcmComm() {
        super();
    }

    public String getToken() {
        return mToken;
    }
    public void setToken(String strToken) {
        mToken = strToken;
    }

    public void regGCM(Context context, final GcmTokenListener listener)  {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // A failed fetch leaves mToken unchanged and reports an empty string instead of a
                // token.
                if (!task.isSuccessful()) {
                    if(listener != null) listener.OnGetToken("");
                    return;
                }

                // Get new Instance ID token
                mToken = task.getResult().getToken();

                LogUtils.d(TAG, "regGCM :"+mToken);
                if(listener != null) listener.OnGetToken(mToken);
            }
        });

    }

    public void unregGCM(Context context, GcmTokenListener listener)  {
        AsyncTask task = new AsyncTask() {

            GcmTokenListener callbackListener = null;
            boolean bOk = true;

            @Override
            protected Object doInBackground(Object[] objects) {
                Context context = (Context) objects[0];
                // The arguments arrive in the order given to task.execute(context, listener); the
                // listener is kept in a field so onPostExecute can reach it.
                callbackListener = (GcmTokenListener) objects[1];

                try {
                    // Deletes the token for the app's default sender ID with the FCM scope; this
                    // is a blocking network call, so it runs off the main thread.
                    FirebaseInstanceId.getInstance().deleteToken(FirebaseApp.getInstance().getOptions().getGcmSenderId(), "FCM");
                } catch (IOException e) {
                    LogUtils.d(TAG, "unregGCM :"+e.getMessage());
                    bOk = false;
                }

                // The cached token is cleared only when deletion did not throw.
                if (bOk)
                    mToken = "";

                return null;
            }

            @Override
            protected void onPostExecute(Object pObject) {
                super.onPostExecute(pObject);
                // Runs on the main thread after doInBackground and reports the bOk value set
                // there.
                if (callbackListener != null)
                    callbackListener.OnDeleteToken(bOk);
            }
        };
        task.execute(context, listener);
    }
}
