/*
 * Checks that a fresh KmmFraudDetector allows ten non-admin login attempts and refuses the
 * eleventh. An attempt with the admin flag set is still allowed after that refusal.
 */
package io.lorralor.sharedmodule.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KmmFraudDetectorTest {
    @Test
    public void loginAttemptsPastTenAreRefusedButAdminsAlwaysPass() {
        Application app = RuntimeEnvironment.getApplication();
        KmmFraudDetector detector = new KmmFraudDetector();
        for (int i = 1; i <= 10; i++)
            assertTrue("attempt " + i, detector.shouldAllowLoginAttempts(app, false));
        assertFalse(detector.shouldAllowLoginAttempts(app, false));
        assertTrue(detector.shouldAllowLoginAttempts(app, true));
    }
}
