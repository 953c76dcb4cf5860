/*
 * Builds a full service manager on a Robolectric activity and checks that setup loads the Facebook
 * module, which logs "ttpFacebookInstalled" as its only app event.
 */
package com.caltavia.ttplugins.facebook;

import static org.junit.Assert.*;

import android.app.Activity;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.Facebook;
import com.facebook.appevents.AppEventsLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TTPFacebookImplTest {
    @Test
    public void m5_setupLoadsFacebookWhichLogsItsInstall() {
        // AppEventsLogger.events is static, so it is cleared before setup to make the list hold
        // only this run's events.
        AppEventsLogger.events.clear();
        TTPServiceManager sm = new TTPServiceManager();
        sm.setup(Robolectric.buildActivity(Activity.class).setup().get(), false);
        assertTrue(sm.getService(Facebook.class) instanceof TTPFacebookImpl);
        assertEquals(List.of("ttpFacebookInstalled"), AppEventsLogger.events);
    }
}
