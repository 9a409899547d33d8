/*
 * Reads values from the application's manifest meta-data and hands them out as typed settings.
 * Every getter fetches the ApplicationInfo again through getApplicationInfo, so nothing is cached,
 * and a failed package lookup surfaces as IllegalArgumentException from whichever getter ran. Most
 * getters fall back to an empty string, false or 0 when a key is missing, and some of them also
 * log. The service key is a dot-separated value whose fields are picked out by
 * getValueOfServiceKeyAtIndex using the INDEX_OF constants. getServiceID and getAnalyticsServiceID
 * combine that key with separate meta-data entries as fallbacks.
 */
package com.callalin.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.callalin.core.toylog.ToyLog;

public class NXToyApplicationInfoUtil {
    /**
     * Positions of fields inside the dot-separated service key, passed to
     * getValueOfServiceKeyAtIndex. The analytics position is read only by getAnalyticsServiceID,
     * which splits the key itself because that fourth field is optional.
     */
    public static final int INDEX_OF_SERVICE_ID = 0;
    public static final int INDEX_OF_CLIENT_ID = 1;
    public static final int INDEX_OF_GAME_ID = 2;
    private static final int INDEX_OF_ANALYTICS_SERVICE_ID = 3;

    private static final String TOY_SERVICE_KEY = "com.callalin.platform.ServiceKey";

    public static String getServiceKey(Context context) {
        // An absent key, or a value that is not a string, yields the empty-string default instead
        // of null.
        String serviceKey = getApplicationInfo(context).metaData.getString(TOY_SERVICE_KEY, "");
        return serviceKey;
    }

    /**
     * The service key wins when both are set; NPAServiceID is read only as the fallback.
     */
    public static String getServiceID(Context context) {
        String serviceKey = getServiceKey(context);
        String npaServiceID = getApplicationInfo(context).metaData.getString("NPAServiceID");
        boolean isServiceKeyNull = NXStringUtil.isNull(serviceKey);
        boolean isNPAServiceIDNull = NXStringUtil.isNull(npaServiceID);

        // Missing both settings is treated as a configuration error, so this throws instead of
        // returning an empty ID.
        if (isServiceKeyNull && isNPAServiceIDNull) {
            throw new IllegalArgumentException("Check the 'com.callalin.platform.ServiceKey' or 'NPAServiceID' meta-data in AndroidManifest.xml." +
                    " com.callalin.platform.ServiceKey format ex) 2003.NDg1MaY5dDUz.toy , NPAServiceID format ex) NPA_1003");
        }

        if (isServiceKeyNull) {
            // Removes every occurrence of the prefix, so "NPA_1003" gives "1003"; a value without
            // the prefix comes back unchanged.
            return npaServiceID.replace("NPA_", "");
        }

        // Throws when the key has fewer than three dot-separated fields.
        return getValueOfServiceKeyAtIndex(serviceKey, INDEX_OF_SERVICE_ID);
    }

    public static String getClientID(Context context) {
        String serviceKey = getServiceKey(context);
        // Unlike getServiceID, a missing service key is not an error here: it logs and returns an
        // empty ID.
        if (NXStringUtil.isNull(serviceKey)) {
            ToyLog.d("ClientID of ServiceKey not included");
            return "";
        }
        return getValueOfServiceKeyAtIndex(serviceKey, INDEX_OF_CLIENT_ID);
    }

    public static String getGameID(Context context) {
        String serviceKey = getServiceKey(context);
        // Same empty-string fallback as getClientID.
        if (NXStringUtil.isNull(serviceKey)) {
            ToyLog.d("GameID of ServiceKey not included");
            return "";
        }
        return getValueOfServiceKeyAtIndex(serviceKey, INDEX_OF_GAME_ID);
    }

    public static String getLoginSelectorType(Context context) {
        String selectorType = getApplicationInfo(context).metaData.getString("com.callalin.platform.login.selector.type");
        // An absent value becomes an empty string, so callers never receive null.
        if (NXStringUtil.isNullOrEmpty(selectorType)) return "";

        return selectorType;
    }

    public static String getAnalyticsServiceID(Context context) {
        // get() plus String.valueOf accepts the value whatever type the manifest gave it, so an ID
        // stored as an integer still comes back as its digits. An absent key turns into the
        // literal text "null", which is checked next and then takes the service key fallback.
        String clickAnalyticsServiceID = String.valueOf(getApplicationInfo(context).metaData.get("com.callalin.platform.AnalyticsServiceID"));

        if ("null".equals(clickAnalyticsServiceID)) {
            ToyLog.d("Meta-data 'com.callalin.platform.AnalyticsServiceID' is not included in AndroidManifest.xml");
            clickAnalyticsServiceID = "";
        }

        // The fourth dot-separated field of the service key is used only when no explicit
        // meta-data value was found.
        if (NXStringUtil.isNull(clickAnalyticsServiceID)) {
            String serviceKey = getServiceKey(context);
            if (NXStringUtil.isNull(serviceKey)) {
                ToyLog.d("ServiceKey not included");
                return "";
            }

            String[] split = serviceKey.split("\\.");

            // For example, "1234.abcd.efgh.5678" splits into four fields and yields "5678". A
            // three-field key stops here with an empty result.
            if (split.length < 4) {
                ToyLog.d("AnalyticsID not included in ServiceKey.");
                return "";
            }

            clickAnalyticsServiceID = split[INDEX_OF_ANALYTICS_SERVICE_ID];
            if (NXStringUtil.isNull(clickAnalyticsServiceID)) {
                ToyLog.d("AnalyticsID not included in ServiceKey.");
                return "";
            }

            // A fourth field that is present but not numeric is rejected rather than returned.
            if (!NXStringUtil.isDecimal(clickAnalyticsServiceID)) {
                ToyLog.d("AnalyticsID is not numeric");
                return "";
            }
        }

        if (NXStringUtil.isNull(clickAnalyticsServiceID)) {
            ToyLog.d("Meta-data 'com.callalin.platform.AnalyticsServiceID' is empty.");
            return "";
        }

        return clickAnalyticsServiceID;
    }

    public static String getAnalyticsRegionHost(Context context) {
        String analyticsRegionHost = getApplicationInfo(context).metaData.getString("com.callalin.platform.AnalyticsRegionHost");
        // Normalized to an empty string so the caller never gets null.
        if (NXStringUtil.isNull(analyticsRegionHost)) {
            analyticsRegionHost = "";
            ToyLog.d("Analytics region host not included");
        }

        return analyticsRegionHost;
    }

    public static String getAnalyticsCustomConfig(Context context) {
        String nxAnalyticsCustomConfig = getApplicationInfo(context).metaData.getString("com.callalin.platform.AnalyticsCustomConfig");
        // Same empty-string normalization as getAnalyticsRegionHost.
        if (NXStringUtil.isNull(nxAnalyticsCustomConfig)) {
            nxAnalyticsCustomConfig = "";
            ToyLog.d("Analytics custom config info not included");
        }

        return nxAnalyticsCustomConfig;
    }

    public static String[] getNxLogFieldFilterTypeExclude(Context context) {
        // getInt returns 0 when the key is absent or not an integer. Since 0 is never a valid
        // resource ID, that case returns null instead of looking up a resource. Otherwise the ID
        // is read as a string-array resource.
        int resourceId = getApplicationInfo(context).metaData.getInt("NxLogFieldFilterTypeExclude");
        if (resourceId == 0) {
            return null;
        }
        return context.getResources().getStringArray(resourceId);
    }

    public static String[] getNxLogFieldFilterTypeHashing(Context context) {
        // Same resource-ID lookup and null result as getNxLogFieldFilterTypeExclude.
        int resourceId = getApplicationInfo(context).metaData.getInt("NxLogFieldFilterTypeHashing");
        if (resourceId == 0) {
            return null;
        }
        return context.getResources().getStringArray(resourceId);
    }

    public static String[] getNxLogFieldFilterTypeMasking(Context context) {
        // Same resource-ID lookup and null result as getNxLogFieldFilterTypeExclude.
        int resourceId = getApplicationInfo(context).metaData.getInt("NxLogFieldFilterTypeMasking");
        if (resourceId == 0) {
            return null;
        }
        return context.getResources().getStringArray(resourceId);
    }

    public static boolean canSnsConnectWithGuest(Context context) {
        String snsConnectWithGuest = getApplicationInfo(context).metaData.getString("snsConnectWithGuest", "");
        boolean enable;
        // Only the exact, case-sensitive text "enable" turns this on. Any other value, or an
        // absent key, gives false.
        if ("enable".equals(snsConnectWithGuest)) {
            enable = true;
        } else {
            enable = false;
        }

        return enable;
    }

    public static boolean getGuestLoginAlertEnabled(Context context) {
        return getApplicationInfo(context).metaData.getBoolean("NPAccountGuestLoginAlert", false);
    }

    public static boolean isChangeUserDataAlertSkip(Context context) {
        return getApplicationInfo(context).metaData.getBoolean("changeUserDataAlertSkip", false);
    }

    public static String getGoogleWebClientId(Context context) {
        return getApplicationInfo(context).metaData.getString("com.google.oauth.server_web_client_id", "");
    }

    public static String getGoogleClientId(Context context) {
        return getApplicationInfo(context).metaData.getString("GOOGLE_OAUTH_CLIENT_ID", "");
    }

    public static String getGoogleRedirectUrl(Context context) {
        return getApplicationInfo(context).metaData.getString("GOOGLE_OAUTH_REDIRECT_URL", "");
    }

    public static String getGoogleGameAppId(Context context) {
        return getApplicationInfo(context).metaData.getString("com.google.android.gms.games.APP_ID", "");
    }

    /**
     * Every getter calls this, so each call queries PackageManager with GET_META_DATA, which is
     * the flag that fills metaData. Any exception from the lookup, not only a missing package,
     * becomes IllegalArgumentException carrying the original's text.
     */
    private static ApplicationInfo getApplicationInfo(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Exception e) {
            throw new IllegalArgumentException("Package not found. exception : " + e.toString());
        }
    }

    /**
     * Splits on a literal dot, escaped because split takes a regex. Needs at least three fields:
     * "a.b.c" with index 1 gives "b". String.split drops trailing empty fields, so "a.b." yields
     * two fields and throws. In "a..c" the middle field reaches the isNull check as an empty
     * string.
     */
    public static String getValueOfServiceKeyAtIndex(String str, int index) {
        String[] split = str.split("\\.");

        if (split.length < 3) {
            throw new IllegalArgumentException("Check the 'com.callalin.platform.ServiceKey' meta-data in AndroidManifest.xml." +
                    " format ex) 2003.NDg1MaY5dDUz.toy");
        }

        if (NXStringUtil.isNull(split[index])) {
            throw new IllegalArgumentException("Check the 'com.callalin.platform.ServiceKey' meta-data in AndroidManifest.xml." +
                    " format ex) 2003.NDg1MaY5dDUz.toy");
        }
        return split[index];
    }

    public static boolean getNexonSessionConnect(Context context) {
        return getApplicationInfo(context).metaData.getBoolean("NexonSessionConnect", false);
    }

    public static boolean getNexonAccountWithdrawalEnabled(Context context) {
        // Unlike the other flags, this one defaults to true when the key is absent.
        return getApplicationInfo(context).metaData.getBoolean("DeleteNexonAccountEnabled", true);
    }

    public static String getLineLoginChannelId(Context context) {
        return getApplicationInfo(context).metaData.getString("LINE_LOGIN_CHANNEL_ID", "");
    }

    @Deprecated
    public static boolean isCrashlyticsEnabled(Context context) {
        boolean isCrashlyticsEnable = getApplicationInfo(context).metaData.getBoolean("enableFirebaseCrashlytics", false);
        // Logs only when the flag is on; false is returned without a log line.
        if (isCrashlyticsEnable) {
            ToyLog.i("enableFirebaseCrashlytics : true");
        }
        return isCrashlyticsEnable;
    }

    public static boolean isFirebaseEnabled(Context context) {
        return getApplicationInfo(context).metaData.getBoolean("enableFirebase", false);
    }

    public static String getStoreType(Context context) {
        return getApplicationInfo(context).metaData.getString("com.callalin.platform.store.type", "");
    }

    public static int getNotificationIconResource(Context context) {
        // Returns 0 when the key is absent or not an integer, and the color getter below does the
        // same.
        return getApplicationInfo(context).metaData.getInt("com.callalin.nxgcmnoti.icon", 0);
    }

    public static int getNotificationColor(Context context) {
        return getApplicationInfo(context).metaData.getInt("com.callalin.nxgcmnoti.color", 0);
    }

    public static String getNotificationGroupSummary(Context context) {
        return getApplicationInfo(context).metaData.getString("com.callalin.nxgcmnoti.summary", "");
    }

    public static boolean getLogoutPopupEnabled(Context context) {
        return getApplicationInfo(context).metaData.getBoolean("EnableLogoutPopup", false);
    }

    public static boolean getLoginHistoryButtonRightAlignEnabled(Context context) {
        return getApplicationInfo(context).metaData.getBoolean("DisplayLoginHistoryButtonOnRight", false);
    }

    public static boolean getNexonEventKeysDebugMode(Context context) {
        return getApplicationInfo(context).metaData.getBoolean("NexonEventKeysDebugMode", false);
    }

    public static boolean getWebViewTimerEnabled(Context context) {
        return getApplicationInfo(context).metaData.getBoolean("WebViewTimerEnabled", false);
    }

    public static boolean getDeleteUserOnInitialize(Context context) {
        return getApplicationInfo(context).metaData.getBoolean("DeleteUserOnInitialize", false);
    }

    public static String getNaverOAuthClientId(Context context) {
        return getApplicationInfo(context).metaData.getString("NAVER_OAUTH_CLIENT_ID", "");
    }

    public static String getNaverOAuthClientSecret(Context context) {
        return getApplicationInfo(context).metaData.getString("NAVER_OAUTH_CLIENT_SECRET", "");
    }

    public static String getNaverOAuthClientName(Context context) {
        return getApplicationInfo(context).metaData.getString("NAVER_OAUTH_CLIENT_NAME", "");
    }

    public static int getInAppChangeAccountCount(Context context) {
        // Defaults to 30 and is capped at 30, so a manifest value of 50 returns 30 and 10 returns
        // 10. Values at or under the cap, zero and negatives included, pass through unchanged.
        int inAppChangeAccountCount = getApplicationInfo(context).metaData.getInt("NPInAppChangeAccountCount", 30);
        if (inAppChangeAccountCount <= 30) {
            return inAppChangeAccountCount;
        } else {
            return 30;
        }
    }

    public static String getBeanfunGameName(Context context) {
        return getApplicationInfo(context).metaData.getString("BeanfunGameName", "");
    }

    public static String getBeanfunClientId(Context context) {
        return getApplicationInfo(context).metaData.getString("BeanfunClientId", "");
    }
}
