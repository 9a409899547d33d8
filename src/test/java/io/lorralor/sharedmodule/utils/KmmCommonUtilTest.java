package io.lorralor.sharedmodule.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KmmCommonUtilTest {
    @Test
    public void screenNamesAreTwoToThirtyCharactersNotOnlyDigitsWithoutPunctuation() {
        KmmCommonUtil util = KmmCommonUtil.INSTANCE;
        assertTrue(util.isValidScreenName("ab"));
        assertTrue(util.isValidScreenName("홍길동 3"));
        assertFalse(util.isValidScreenName(null));
        assertFalse(util.isValidScreenName("a"));
        assertFalse(util.isValidScreenName("a".repeat(31)));
        assertFalse(util.isValidScreenName("12345"));
        assertFalse(util.isValidScreenName("a_b"));
    }
}
