/*
 * Plays haptic effects on Android through one of two paths: a RichTap path using extension factory
 * methods on VibrationEffect, found by reflection, and a fallback path using the standard Vibrator
 * API or a HapticWorker thread. init must run first, because it sets the Vibrator, context and
 * worker and picks the path through setNonRichTapMode. Every public play method checks the
 * richTapEnabled flag and then either passes the request to RichTapDriver or the extension
 * effects, or converts it to a one-shot, waveform or HapticCommand. For .act files, the RichTap
 * path streams the whole file from shared memory, while the fallback path parses its header and
 * time/amplitude pairs itself.
 */
package com.belmeno.mgpa.haptic2;

import android.content.Context;
import android.os.Build;
import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;

import com.belmeno.mgpa.haptic2.core.HapticBase;
import com.belmeno.mgpa.haptic2.core.HapticCommand;
import com.belmeno.mgpa.haptic2.core.HapticWorker;
import com.belmeno.mgpa.haptic2.core.RichTapDriver;
import com.belmeno.mgpa.util.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Process-wide singleton. All state lives on the single instance, so the playback mode and the
 * shared-memory buffer are the same for every caller.
 */
public class AacHapticPlayer extends HapticBase {
    private static final String TAG = "TGPA_AACHapticHe";
    private Vibrator vibrator;
    /**
     * Starts as true, but init always replaces it through setNonRichTapMode(false), so after init
     * it is true only if isRichTapSupported passes.
     */
    private boolean richTapEnabled = true;
    /**
     * Holds the bytes of the last .act file played on the RichTap path. It stays open after
     * playActFile returns, so the stream effect can still read it, and it is only closed when the
     * next file replaces it.
     */
    private MemoryFile sharedMemory = null;
    private HapticWorker worker;
    Context context;
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance to another thread.
     */
    private static volatile AacHapticPlayer instance;
    /**
     * Only controls extra debug logging in parseDurationMs, setNonRichTapMode and
     * playActNonRichTap.
     */
    private boolean debugEnabled = false;

    private AacHapticPlayer(){}

    public static AacHapticPlayer getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (AacHapticPlayer.class){
                if (instance == null){
                    instance = new AacHapticPlayer();
                }
            }
        }
        return instance;
    }

    private void freeSharedMemory(){
        if (sharedMemory != null){
            Logger.debug(TAG, "freeSharedMemory, length:" + sharedMemory.length());
            // Closing releases the shared memory, and the field is cleared so a later call does
            // nothing.
            sharedMemory.close();
            sharedMemory = null;
        }
    }

    private boolean isExistingFile(String filePath, String extension){
        // The extension check runs first, so a null, blank or wrongly named path returns false
        // without touching the file system.
        if (!endsWithExtension(filePath, extension)){
            return false;
        }
        File file = new File(filePath);
        if (!file.exists()){
            return false;
        }
        return true;
    }

    // Little-endian, sign-extended value of a 1, 2, 4 or 8 byte array; 0 for other lengths.
    private long readLittleEndian(byte[] bytes) {
        long value = 0;
        int length = bytes.length;
        if(length == 1) {
            value = (byte) (bytes[0] & 0XFF);
        }else if(length == 2) {
            value = bytesToShort(bytes);
        }else if(length == 4) {
            value = bytesToInt(bytes);
        }else if(length == 8) {
            value = bytesToLong(bytes);
        }
        return value;
    }

    /**
     * Reads the sample-rate code from byte 5 and a little-endian count from bytes 8 to 11, which
     * are the same offsets playActNonRichTap reads. The input must be at least 12 bytes long. Code
     * 0 divides the count by 48 and code 1 divides it by 24, rounding half up. For example, a
     * count of 4800 gives 100 ms at code 0 and 200 ms at code 1. Any other code returns -1.
     */
    private int parseDurationMs(byte[] data){
        int duration = 0;
        byte sampleRate = data[5];
        byte[] dataLengthBytes = new byte[4];
        System.arraycopy(data, 8, dataLengthBytes, 0, 4);
        int dataLength = (int)readLittleEndian(dataLengthBytes);
        if (sampleRate == 0){
            duration = (int)((dataLength * 1.0f / 48) + 0.5);
        } else if (sampleRate == 1){
            duration = (int)((dataLength * 1.0f / 24) + 0.5);
        } else {
            Logger.error(TAG, "RTP samplerate is invalid");
            return -1;
        }
        if (debugEnabled) {
            Logger.debug(TAG, "from byte,RTP data duration(ms) = " + duration + ", sampleRate:" + sampleRate + ", dataLength:" + Arrays.toString(dataLengthBytes));
        }
        return duration;
    }

    private long bytesToLong(byte[] bytes) {
        int x = bytes.length;
        // Combines the last eight bytes, with the highest index as the most significant byte. The
        // ternaries only matter for arrays shorter than 8, and readLittleEndian only calls this
        // with exactly 8 bytes.
        long temp = ((x >= 8) ? ((bytes[x - 1] & 0xFFL) << 56) : 0)
                | ((x >= 7) ? (bytes[x - 2] & 0xFFL) << 48 : 0)
                | ((x >= 6) ? (bytes[x - 3] & 0xFFL) << 40 : 0)
                | ((x >= 5) ? (bytes[x - 4] & 0xFFL) << 32 : 0)
                | ((x >= 4) ? (bytes[x - 5] & 0xFFL) << 24 : 0)
                | ((x >= 3) ? (bytes[x - 6] & 0xFFL) << 16 : 0)
                | ((x >= 2) ? (bytes[x - 7] & 0xFFL) << 8 : 0)
                | (bytes[x - 8] & 0xFFL);
        return temp;
    }

    private int bytesToInt(byte[] src) {
        int value;
        value = ((src[3] & 0xFF) << 24 | (src[2] & 0xFF) << 16
                | (src[1] & 0xFF) << 8 | (src[0] & 0xFF));
        return value;
    }

    private short bytesToShort(byte[] data){
        short value;
        // Masking each byte with 0xff stops sign extension before the shift. The final cast to
        // short makes values of 0x8000 and above negative.
        value = (short) ((data[1] & 0xff) << 8 | (data[0] & 0xff));
        return value;
    }

    private boolean endsWithExtension(String path, String extension) {
        // The path is trimmed and lower-cased before the check, so "a.ACT " matches ".act". The
        // extension itself must already be lower case.
        return !TextUtils.isEmpty(path) && !TextUtils.isEmpty(path.trim()) && (path.trim().toLowerCase().endsWith(extension));
    }

    private void vibrateOneShot(int milliseconds, int amplitude) {
        if (vibrator  == null){
            Logger.error(TAG, "Please call the init method");
            return ;
        }
        if(!richTapEnabled){
            // On the fallback path, any running vibration is cancelled before the one-shot starts.
            // On the RichTap path, the new effect is started without an explicit cancel.
            vibrator.cancel();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // createOneShot only accepts amplitudes from 1 to 255, so out-of-range values are
            // clamped. For example, 0 becomes 1 and 300 becomes 255. Before API 26 the amplitude
            // is dropped and only the duration is used.
            amplitude = Math.max(1, Math.min(amplitude, 255));
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }

    public AacHapticPlayer init(Context context) {
        this.vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        Logger.info(TAG, "init ,version: 1.1.20201104");
        // Passing false asks for RichTap mode. setNonRichTapMode still turns it off if the
        // extension methods are missing.
        setNonRichTapMode(false);
        this.context = context;
        // The worker is created and started here only. The fallback paths in vibrate,
        // playLoopPattern and stop use it without a null check, so init must run before them.
        this.worker = new HapticWorker(this.context);
        this.worker.start();
        // Returns the singleton, so calls can be chained, for example
        // getInstance().init(ctx).playEffect(...).
        return instance;
    }

    /**
     * Changes the interval and repeat count of whatever the active path is playing. RichTapDriver
     * takes (interval, times, 0), while the worker gets a HapticCommand with a null pattern and -1
     * in the fields that don't apply.
     */
    public void vibrate(int times, int interval){
        if (richTapEnabled){
            RichTapDriver.getInstance(context).applyParameters(interval, times, 0);
        } else {
            HapticCommand command = new HapticCommand(null, -1, interval, times, -1);
            worker.applyParameters(command);
        }
    }

    public void playEffect(HapticEffect.EffectInfo effect, int strength) {
        if (vibrator  == null){
            Logger.error(TAG, "Please call the init method");
            return ;
        }
        if (effect == null) {
            Logger.error(TAG, "Effect is null");
            return;
        } else if (strength < 1 || strength > 100) {
            Logger.error(TAG, "Strength must be between 1 and 100 inclusive (strength=" + strength + ")");
            return;
        }
        int duration = effect.getDuration();
        if (!richTapEnabled){
            // Maps the 1 to 100 strength onto the 0 to 255 amplitude scale with integer division.
            // For example, 50 gives 50*255/100 = 127 and 1 gives 2. The effect's duration becomes
            // the one-shot length.
            int realStrength = strength * 255 / 100;
            vibrateOneShot(duration, realStrength);
            return ;
        }
        // RichTap extension of VibrationEffect, only present on supporting systems
        try {
            // On the RichTap path the effect is played by name with the raw 1 to 100 strength, and
            // the duration is not used. Reflection failures are logged and no vibration happens.
            VibrationEffect vibrtionEffect = (VibrationEffect) VibrationEffect.class.getMethod("createExtPrebaked", String.class, int.class).invoke(null, effect.getName(), strength);
            this.vibrator.vibrate(vibrtionEffect);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Logger.warn(TAG, "The system doesn't integrate richtap software");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires an existing file ending in .act. On the RichTap path, the whole file is copied into
     * a MemoryFile, and its descriptor is passed to the createStream extension together with the
     * path and loopCount.
     */
    public void playActFile(String filePath, int loopCount){
        if (vibrator  == null){
            Logger.error(TAG, "Please call the init method");
            return ;
        }
        if (!isExistingFile(filePath, ".act")){
            return;
        }

        if (!richTapEnabled){
            playActNonRichTap(filePath, loopCount);
            return;
        }

        FileInputStream fin = null;
        try {
            fin = new FileInputStream(filePath);
            // available() gives the full size of a local file, so one read fills the buffer with
            // the whole file.
            int dataLength = fin.available();
            byte[] data = new byte[dataLength];
            fin.read(data);
            parseDurationMs(data);

            // Frees the previous buffer before allocating a new one, so at most one shared-memory
            // region is held at a time.
            freeSharedMemory();
            sharedMemory = new MemoryFile("run-act", dataLength);
            sharedMemory.writeBytes(data, 0, 0, dataLength);
            Logger.debug(TAG, "memory file buffer length:" + dataLength);

            ParcelFileDescriptor fd = null;
            try {
                // getFileDescriptor is looked up with getDeclaredMethod and called by reflection.
                // dup gives the effect a separate ParcelFileDescriptor that points to the same
                // memory.
                Method openMethod = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
                FileDescriptor fileDescriptor = (FileDescriptor)openMethod.invoke(sharedMemory);
                fd = ParcelFileDescriptor.dup(fileDescriptor);
            }catch (Exception exception){
                Logger.warn(TAG, "Failed to get file descriptor.");
                exception.printStackTrace();
                return;
            }

            try {
                // The API-level branch picks the same createStream overload that
                // isRichTapSupported probes: ParcelFileDescriptor on API 29 and up, a raw
                // FileDescriptor below that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    VibrationEffect effect = (VibrationEffect) VibrationEffect.class.getMethod("createStream", ParcelFileDescriptor.class, String.class, int.class).invoke(null, fd, filePath, loopCount);
                    vibrator.vibrate(effect);
                } else {
                    VibrationEffect effect = (VibrationEffect) VibrationEffect.class.getMethod("createStream", FileDescriptor.class, String.class, int.class).invoke(null, fd.getFileDescriptor(), filePath, loopCount);
                    vibrator.vibrate(effect);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                Logger.warn(TAG, "The system doesn't integrate richtap software");
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } finally {
                // The effect has its own copy of the descriptor once vibrate returns.
                fd.close();
            }
        } catch (FileNotFoundException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        } finally {
            try {
                if (fin != null){
                    fin.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void playLoopPattern(String pattern, int count, int strength){
        // A count below 1 is rejected before either path runs, so neither RichTapDriver nor the
        // worker ever sees it.
        if (count < 1) {
            Logger.error(TAG, "The minimum count of loop pattern is 1");
            return;
        }

        if (richTapEnabled){
            RichTapDriver.getInstance(context).playPattern(pattern, count, 0, strength, 0);
        }else {
            // The fallback path stops current playback, including cancelling the Vibrator, before
            // queueing the new pattern on the worker. The RichTap path passes the pattern straight
            // to the driver.
            stop();
            HapticCommand command = new HapticCommand(pattern, count, 0, strength, 0);
            worker.playPattern(command);
        }
    }

    public void setNonRichTapMode(boolean nonRichTap) {
        if (debugEnabled) {
            // Logs the state before the change. The log after the change shows whether the request
            // was followed or overridden.
            Logger.debug(TAG, "useNonRichTap start nonRichTap = " + !richTapEnabled);
        }

        // Support is checked on every call, so a request for RichTap mode on a system without the
        // extension methods still leaves richTapEnabled false.
        if (!isRichTapSupported()){
            Logger.warn(TAG, "the system doesn't integrate richtap software");
            richTapEnabled = false;
        } else {
            richTapEnabled = !nonRichTap;
        }

        if (debugEnabled){
            Logger.debug(TAG, "useNonRichTap end nonRichTap = " + !richTapEnabled);
        }
    }

    public void stop() {
        Logger.debug(TAG, "stop");
        if (richTapEnabled){
            RichTapDriver.getInstance(context).stop();
        } else {
            worker.stopPlayback();
        }
        // The Vibrator is cancelled after the path-specific stop in both modes. It needs init,
        // because vibrator, context and worker are not null-checked here.
        vibrator.cancel();
    }

    /**
     * Returns true only if VibrationEffect has every extension factory this class or the driver
     * may call, including the createStream overload for the current API level. Each call repeats
     * the reflection lookups. A single missing method gives false.
     */
    public boolean isRichTapSupported() {
        try  {
            Class loadClass = Class.forName("android.os.VibrationEffect");
            loadClass.getMethod("createOneShot", Long.TYPE, Integer.TYPE);
            loadClass.getMethod("createWaveform", long[].class, Integer.TYPE);
            loadClass.getMethod("createWaveform", long[].class, int[].class, Integer.TYPE);
            loadClass.getMethod("createExtPrebaked", String.class, Integer.TYPE);
            loadClass.getMethod("createEnvelope", int[].class, int[].class, int[].class, Boolean.TYPE, Integer.TYPE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                loadClass.getMethod("createStream", ParcelFileDescriptor.class, String.class, Integer.TYPE);
            } else {
                loadClass.getMethod("createStream", FileDescriptor.class, String.class, Integer.TYPE);
            }
            loadClass.getMethod("createPattern", int[].class, int[].class, int[].class, String[].class, int[].class, int[].class, Integer.TYPE, int[].class);
            loadClass.getMethod("createLoopPattern", int[].class, int[].class, int[].class, String[].class, int[].class, int[].class, Integer.TYPE, int[].class);
            loadClass.getMethod("createLoopParameter", Integer.TYPE);
            return true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, "The system doesn't integrate richtap software");
        }
        return false;
    }

    public boolean needsNonRichTap(){
        // True when the extension methods are missing, or when they exist but RichTap mode was
        // turned off through setNonRichTapMode(true).
        return !isRichTapSupported() || !richTapEnabled;
    }

    /**
     * Reads the .act layout field by field: 5 header bytes, a sample-rate byte, 2 skipped bytes, a
     * 4-byte point count, a 4-byte pair count, 16 type bytes, pointNum mark bytes, and a 4-byte
     * marker. Then it reads pairs of 2-byte time and 2-byte amplitude and plays them as a
     * non-repeating waveform.
     */
    private void playActNonRichTap(String filePath, int loopCount){
        Logger.warn(TAG, "The system doesn't integrate richtap software");
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(filePath);
            int duration = 0;
            byte[] header = new byte[5];
            fin.read(header);
            int sampleRate = fin.read();
            byte[] reserved = new byte[2];
            fin.read(reserved);
            byte[] pointNumBytes = new byte[4];
            fin.read(pointNumBytes);
            int pointNum = (int)readLittleEndian(pointNumBytes);
            if (debugEnabled){
                Logger.debug(TAG, "data point number = " + pointNum);
            }
            byte[] googleSinCountBytes = new byte[4];
            fin.read(googleSinCountBytes);
            int googleSinCount = (int)readLittleEndian(googleSinCountBytes);
            // A file with no pairs returns before any arrays are sized, so nothing vibrates.
            if (googleSinCount == 0){
                return;
            }
            if (debugEnabled){
                Logger.debug(TAG, "google sin count = " + googleSinCount);
            }
            byte[] dataType = new byte[16];
            fin.read(dataType);
            long[] time = new long[googleSinCount];
            int[] amplitude = new int[googleSinCount];
            // The mark bytes are read only to move past them. Their length comes from the point
            // count read above.
            byte[] dataMark = new byte[pointNum];
            fin.read(dataMark);
            byte[] markerBytes = new byte[4];
            fin.read(markerBytes);
            long marker = readLittleEndian(markerBytes);
            // marker expected in front of the time/amplitude pairs
            if(marker != 538968870L) {
                return;
            }
            for (int i = 0; i < googleSinCount; i ++){
                byte[] timebyte = new byte[2];
                fin.read(timebyte);
                if (debugEnabled){
                    Logger.debug(TAG, "time[" + i + "] = " + readLittleEndian(timebyte));
                }
                time[i] = readLittleEndian(timebyte);
                byte[] amplitudeByte = new byte[2];
                fin.read(amplitudeByte);
                if (debugEnabled){
                    Logger.debug(TAG, "amplitude[" + i + "] = " + readLittleEndian(amplitudeByte));
                }
                long tmpAmplitude = readLittleEndian(amplitudeByte);
                tmpAmplitude = tmpAmplitude * loopCount / 255;
                amplitude[i] = (int)tmpAmplitude;
            }
            // The same sample-rate rule as parseDurationMs, applied to the point count. The
            // duration is only logged, but an unknown rate still cancels playback.
            if (sampleRate == 0){
                duration = (int)((pointNum * 1.0f / 48) + 0.5);
            } else if (sampleRate == 1){
                duration = (int)((pointNum * 1.0f / 24) + 0.5);
            } else {
                Logger.error(TAG, "rtp samplerate is invalid");
                return;
            }
            if (debugEnabled){
                Logger.debug(TAG, "rtp data duration(ms) = " + duration);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A repeat index of -1 plays the timings once. Below API 26 only the timings are
                // passed, so all amplitudes are ignored.
                VibrationEffect effect = VibrationEffect.createWaveform(time, amplitude, -1);
                vibrator.vibrate(effect);
            } else {
                vibrator.vibrate(time, -1);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (fin != null){
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
