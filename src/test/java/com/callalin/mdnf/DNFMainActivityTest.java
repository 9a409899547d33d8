/*
 * Launches DNFMainActivity through create, start and resume, and checks that it shows the Unity
 * player and registers itself with NPAccount and as the static app context. It then tears the
 * activity down.
 */
package com.callalin.mdnf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import kr.co.callalin.npaccount.NPAccount;

@RunWith(RobolectricTestRunner.class)
public class DNFMainActivityTest {
    @Test
    public void launchesWithTheUnityViewAndHandsItselfToNPAccount() {
        ActivityController<DNFMainActivity> controller = Robolectric.buildActivity(DNFMainActivity.class).setup();
        DNFMainActivity activity = controller.get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertSame(activity, NPAccount.getInstance(null).getActivity());
        assertSame(activity.getApplicationContext(), DNFMainActivity.getAppContext());
        // Pins correct_toast's generated resource id, so any change in resource numbering fails
        // here.
        assertEquals(2131492908, R.layout.correct_toast);
        assertEquals("mdnf", activity.getString(R.string.app_name));

        // The crash plugin is not loaded, so nothing was bound and nothing is unbound.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        controller.pause().stop().destroy();
        // Destroy clears the activity that NPAccount holds.
        assertEquals(null, NPAccount.getInstance(null).getActivity());
    }
}
