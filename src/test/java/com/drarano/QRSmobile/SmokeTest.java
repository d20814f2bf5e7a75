package com.drarano.QRSmobile;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void inflates() {
        assertNotNull(Robolectric.buildActivity(CongradulationAndSharePageActivity.class).get());
        assertNotNull(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.ok));
    }
}
