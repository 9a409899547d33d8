/*
 * Keeps the latest signal level, 0 to 4, in the public TelephonySignalLevel field, which callers
 * read directly. Below Android M the level is worked out by hand from GSM, CDMA or EvDO readings.
 * From M on it comes from SignalStrength.getLevel.
 */
package com.callalin.mdnf;

import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

// API Level 에 따라 서로 다른 방식으로 폰의 신호 Level 을 구해 두는 PhoneStateListener
// 신호 Level: 0 = 없음/알 수 없음, 1 = 약함, 2 = 보통, 3 = 좋음, 4 = 매우 좋음
class MyPhoneStateListener extends PhoneStateListener
{
    /**
     * Overwritten on each callback and read directly by callers; it is 0 until the first callback
     * arrives.
     */
    public int TelephonySignalLevel;

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength)
    {
        super.onSignalStrengthsChanged(signalStrength);
        if(DNFMainActivity.BuildVersion < Build.VERSION_CODES.M)
        {
            SetSignalLevel(signalStrength);
        }
        else
        {
            SetSignalLevelWithNewAPI(signalStrength);
        }
    }

    public void SetSignalLevel(SignalStrength signalStrength)
    {
        if(signalStrength.isGsm())
        {
            // GSM Types
            int GSMLevel = signalStrength.getGsmSignalStrength();
            // 99 is the GSM value for an unknown or undetectable signal, so it maps straight to
            // level 0.
            if(GSMLevel == 99)
            {
                TelephonySignalLevel = 0;
            }
            else
            {
                // Scales the 0 to 31 reading to 0 to 4, dropping the fraction: 31 gives 31/32*5 =
                // 4.84, so 4; 16 gives 2.5, so 2; 6 gives 0.94, so 0.
                TelephonySignalLevel = (int)((GSMLevel / 32.0f) * 5.0f);
            }
        }
        else
        {
            // CDMA or EvDo
            int CDMALevel = 0;
            int EcioLevel = 0;

            int EvDOSnr = signalStrength.getEvdoSnr();
            int Cdma_Dbm = signalStrength.getCdmaDbm();
            int Cdma_Ecio = signalStrength.getCdmaEcio();
            // An EvDO SNR of -1 sends the level to the CDMA dBm and Ec/Io ladders; any other value
            // is graded by SNR alone.
            if(EvDOSnr == -1)
            {
                if (Cdma_Dbm >= -75)
                {
                    CDMALevel = 4;
                }
                else if (Cdma_Dbm >= -85)
                {
                    CDMALevel = 3;
                }
                else if (Cdma_Dbm >= -95)
                {
                    CDMALevel = 2;
                }
                else if (Cdma_Dbm >= -100)
                {
                    CDMALevel = 1;
                }
                else
                {
                    CDMALevel = 0;
                }

                // Ec/Io is reported in tenths of a dB, so -95 here means -9.5 dB.
                if (Cdma_Ecio >= -95)
                {
                    EcioLevel = 4;
                }
                else if (Cdma_Ecio >= -110)
                {
                    EcioLevel = 3;
                }
                else if (Cdma_Ecio >= -130)
                {
                    EcioLevel = 2;
                }
                else if (Cdma_Ecio >= -150)
                {
                    EcioLevel = 1;
                }
                else
                {
                    EcioLevel = 0;
                }

                // Pick the worst one
                if (CDMALevel < EcioLevel)
                {
                    TelephonySignalLevel = CDMALevel;
                }
                else
                {
                    // This branch is taken when CDMALevel is not lower. For example, -80 dBm gives
                    // 3 and Ec/Io -140 gives 1, so the level is 1; a tie also lands here, with the
                    // same value.
                    TelephonySignalLevel = EcioLevel;
                }
            }
            else
            {
                // SNR values are graded in pairs: 7 or 8 gives 4, 5 or 6 gives 3, 3 or 4 gives 2,
                // 1 or 2 gives 1, and any other value gives 0.
                if (EvDOSnr == 7 || EvDOSnr == 8)
                {
                    TelephonySignalLevel = 4;
                }
                else if (EvDOSnr == 5 || EvDOSnr == 6)
                {
                    TelephonySignalLevel = 3;
                }
                else if (EvDOSnr == 3 || EvDOSnr == 4)
                {
                    TelephonySignalLevel = 2;
                }
                else if (EvDOSnr == 1 || EvDOSnr == 2)
                {
                    TelephonySignalLevel = 1;
                }
                else
                {
                    TelephonySignalLevel = 0;
                }
            }
        }
    }

    public void SetSignalLevelWithNewAPI(SignalStrength signalStrength)
    {
        // getLevel exists only from API 23, which is why this method is called only at Android M
        // or later; it already returns 0 to 4.
        TelephonySignalLevel = signalStrength.getLevel();
    }
}
