/*
 * Drives HapticController with command ids and string parameter maps, then reads back what
 * Robolectric's shadow vibrator recorded. Recorded step amplitudes are floats from 0 to 1, so
 * assertStep takes the expected strength on the 0 to 255 scale and divides it by 255.
 */
package com.belmeno.mgpa.haptic;

import static org.junit.Assert.assertEquals;

import android.os.vibrator.StepSegment;

import com.belmeno.mgpa.constants.ControlCommand;
import com.belmeno.mgpa.haptic2.AacHapticPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HapticControllerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void init() {
        AacHapticPlayer.getInstance().init(RuntimeEnvironment.getApplication());
    }

    private static List<StepSegment> played() {
        // Robolectric keeps the recorded segments in a private static field, which is read here by
        // reflection; after each play, get(0) is the first step of the latest effect.
        return ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
    }

    private static void play(ControlCommand cmd, String... keyValues) {
        HashMap<String, String> params = new HashMap<>();
        // Arguments come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        HapticController.getInstance().play(cmd.getValue(), params);
    }

    private static void assertStep(StepSegment step, long duration, int amplitude) {
        assertEquals(duration, step.getDuration());
        assertEquals(amplitude / 255f, step.getAmplitude(), 0.001f);
    }

    @Test
    public void prebakedEffectPlaysItsTableDurationAtTheScaledStrength() {
        // no RichTap on this host: the fallback path plays a one-shot
        assertEquals(3, HapticController.getInstance().getState());
        play(ControlCommand.RichtapHapticExtPrebaked, "effect", "EFFECT2", "strength", "50");
        // EFFECT2 lasts 50 ms, and strength 50 of 100 scales 255 to 127 (255 × 50 / 100 = 127.5,
        // with the fraction dropped).
        assertStep(played().get(0), 50, 127);
        // unknown name -> EFFECT1; strength out of range -> 100
        play(ControlCommand.RichtapHapticExtPrebaked, "effect", "NOPE", "strength", "0");
        // So the step is EFFECT1's 65 ms at the full 255.
        assertStep(played().get(0), 65, 255);
    }

    @Test
    public void patternFilePlaysItsWaveformScaledByAmplitude() throws Exception {
        File pattern = temp.newFile("p.txt");
        // Each line is a duration in ms and an amplitude; the # line is skipped, which leaves
        // three steps.
        Files.write(pattern.toPath(), "# ms amplitude\n100 255\n50 0\n100 128\n".getBytes());
        // Amplitude 51 scales each step by 51/255: 255 gives 51, 0 stays 0, and 128 gives 25.6,
        // cut to 25.
        play(ControlCommand.RichtapHapticPattern, "path", pattern.getPath(), "amplitude", "51", "loop", "1");
        // Polls for up to five seconds, since the pattern may be recorded after play returns.
        long end = System.currentTimeMillis() + 5000;
        while (played().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        List<StepSegment> steps = played();
        assertEquals(3, steps.size());
        assertStep(steps.get(0), 100, 51);
        assertStep(steps.get(1), 50, 0);
        assertStep(steps.get(2), 100, 25);
        // Stopped so that playback started here does not run on into later tests.
        HapticController.getInstance().stop();
    }
}
