package app.num.http;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScratchFbTest {
    @Test
    public void fb() throws Exception {
        org.robolectric.Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class);
        System.out.println("APPS " + com.google.firebase.FirebaseApp.getApps(RuntimeEnvironment.getApplication()));
        final String[] got = {null};
        com.solsalix.unify.service.GcmComm.getmInstance().regGCM(RuntimeEnvironment.getApplication(), new com.solsalix.unify.service.GcmTokenListener() {
            public void OnGetToken(String t) { got[0] = t; }
            public void OnDeleteToken(boolean b) {}
        });
        for (int i = 0; i < 100 && got[0] == null; i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(); }
        System.out.println("TOKEN [" + got[0] + "]");
    }
}
