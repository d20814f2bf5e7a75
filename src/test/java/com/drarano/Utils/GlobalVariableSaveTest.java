/*
 * Checks that GlobalVariableSave, storing through the Robolectric application context, keeps each
 * router MAC and each model once. GetDIDandModel is expected to return two strings: the MACs
 * joined by ";", then the models, each written as four fields joined by ":".
 */
package com.drarano.Utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GlobalVariableSaveTest {
    @Test
    public void keepsEachRouterAndModelOnce() {
        Context context = RuntimeEnvironment.getApplication();
        GlobalVariableSave.SaveDIDandModel(context, "00:11:22:33:44:55", "DIR", "DIR-842", "Cx", "EU");
        // Saving the same router and model a second time must change nothing.
        GlobalVariableSave.SaveDIDandModel(context, "00:11:22:33:44:55", "DIR", "DIR-842", "Cx", "EU");
        assertEquals(Arrays.asList("00:11:22:33:44:55", "DIR:DIR-842:Cx:EU"), GlobalVariableSave.GetDIDandModel(context));

        // A new MAC with a new model grows both lists.
        GlobalVariableSave.SaveDIDandModel(context, "66:77:88:99:AA:BB", "DIR", "DIR-1960", "Ax", "EU");
        // a third router of a model already kept adds its MAC only
        GlobalVariableSave.SaveDIDandModel(context, "CC:DD:EE:FF:00:11", "DIR", "DIR-842", "Cx", "EU");
        assertEquals(Arrays.asList("00:11:22:33:44:55;66:77:88:99:AA:BB;CC:DD:EE:FF:00:11", "DIR:DIR-842:Cx:EU;DIR:DIR-1960:Ax:EU"),
                GlobalVariableSave.GetDIDandModel(context));

        // a model kept with an empty last field (no firmware region) is kept once too
        GlobalVariableSave.SaveDIDandModel(context, "22:33:44:55:66:77", "DIR", "DIR-878", "Ax", "");
        // The empty region leaves a trailing colon in "DIR:DIR-878:Ax:", and this second save of
        // that model must not add it again.
        GlobalVariableSave.SaveDIDandModel(context, "88:99:AA:BB:CC:DD", "DIR", "DIR-878", "Ax", "");
        assertEquals("DIR:DIR-842:Cx:EU;DIR:DIR-1960:Ax:EU;DIR:DIR-878:Ax:", GlobalVariableSave.GetDIDandModel(context).get(1));
    }
}
