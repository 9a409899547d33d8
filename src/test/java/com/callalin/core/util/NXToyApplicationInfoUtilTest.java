package com.callalin.core.util;

import static org.junit.Assert.assertEquals;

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
        assertEquals("call log ret", LogTest.getInstance().Log());
    }
}
