/*
 * Checks the IDs NXToyApplicationInfoUtil reads from the test app's manifest meta-data, then edits
 * that meta-data through the shadow package manager to check the fallback for the analytics ID.
 */
package com.callalin.core.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.elvotra.ngtp.LogTest;

@RunWith(RobolectricTestRunner.class)
public class NXToyApplicationInfoUtilTest {
    @Test
    public void readsTheServiceKeyFromTheManifest() {
        Context context = RuntimeEnvironment.getApplication();

        assertEquals("1000", NXToyApplicationInfoUtil.getServiceID(context));
        assertEquals("local", NXToyApplicationInfoUtil.getClientID(context));
        assertEquals("mdnf", NXToyApplicationInfoUtil.getGameID(context));
        // Absent keys: the analytics ID's "null" text and a flag that defaults on
        assertEquals("", NXToyApplicationInfoUtil.getAnalyticsServiceID(context));
        assertEquals(true, NXToyApplicationInfoUtil.getNexonAccountWithdrawalEnabled(context));
        // The test also expects LogTest's Log() to return this fixed text.
        assertEquals("call log ret", LogTest.getInstance().Log());

        // No analytics ID meta-data: the service key's fourth part stands in
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("com.callalin.platform.ServiceKey", "1000.local.mdnf.42");
        assertEquals("42", NXToyApplicationInfoUtil.getAnalyticsServiceID(context));
    }
}
