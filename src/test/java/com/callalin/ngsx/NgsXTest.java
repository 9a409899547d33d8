package com.callalin.ngsx;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NgsXTest {
    @Test
    public void failsClosedWithoutItsNativeLibrary() {
        try {
            NgsX.getInst();
            fail("NgsX came up without libgrap");
        } catch (LinkageError e) {
            // Robolectric hands on the loader's error itself; a plain JVM wraps it.
            Throwable cause = e instanceof ExceptionInInitializerError ? e.getCause() : e;
            assertTrue(cause instanceof UnsatisfiedLinkError);
            assertTrue(cause.getMessage().contains("grap"));
        }
        // Every later touch fails too: there is no instance to Init or Run.
        try {
            NgsX.getInst();
            fail("NgsX came up on a second touch");
        } catch (NoClassDefFoundError expected) {
        }
    }
}
