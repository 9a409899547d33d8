/*
 * Defines the shared base for social-login plugins. Subclasses supply the provider-specific calls:
 * connection check, login, logout, user info, access token and one page of friends. The base class
 * adds three things on top. It defines the string keys, gender values and error codes those calls
 * use. It merges paged friend results into one list. It lazily opens an encrypted preferences
 * store for session data. Before getPref or getFriendLimitCount run, the constructor's application
 * context must be set, because both read it.
 */
package kr.co.callalin.android.sns;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.callalin.core.preference.NPTEncryptedSharedPreferences;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;

import java.util.ArrayList;
import java.util.List;

public abstract class NPAuthPlugin {
    /**
     * Callers look entries up by the string value, not the constant name, so renaming a value
     * breaks existing lookups.
     */
    public static final String KEY_USER_ID = "KEY_USER_ID";
    public static final String KEY_ID = "KEY_ID";
    public static final String KEY_SNS_NAME = "KEY_SNS_NAME";
    /**
     * The value differs from the constant name, so a lookup by the literal "KEY_NAME" finds
     * nothing.
     */
    public static final String KEY_NAME = "KEY_PERSON_NAME";
    public static final String KEY_FIRSTNAME = "KEY_FIRSTNAME";
    public static final String KEY_MIDDLENAME = "KEY_MIDDLENAME";
    public static final String KEY_LASTNAME = "KEY_LASTNAME";
    public static final String KEY_ACCOUNTNAME = "KEY_ACCOUNTNAME";
    public static final String KEY_PICTURE_URL = "KEY_PICTURE_URL";
    public static final String KEY_URL = "KEY_URL";
    public static final String KEY_BIRTHDAY = "KEY_BIRTHDAY";
    public static final String KEY_AGERANGE_MIN = "KEY_AGERANGE_MIN";
    public static final String KEY_AGERANGE_MAX = "KEY_AGERANGE_MAX";
    public static final String KEY_EMAIL = "KEY_EMAIL";
    public static final String KEY_GENDER = "KEY_GENDER";
    public static final String KEY_FRIENDS_JSON = "KEY_FRIENDS_JSON";
    public static final String KEY_FRIENDS_IDS_JSON = "KEY_FRIENDS_IDS_JSON";
    public static final String KEY_POST_ID = "KEY_POST_ID";
    public static final String KEY_ACH_ID = "KEY_ACH_ID";
    public static final String KEY_ACH_CUR_STEP = "KEY_ACH_CUR_STEP";
    public static final String KEY_ACH_TOTAL_STEP = "KEY_ACH_TOTAL_STEP";
    public static final String KEY_ACH_NAME = "KEY_ACH_NAME";
    public static final String KEY_ACH_TYPE = "KEY_ACH_TYPE";
    public static final String KEY_ACH_STATE = "KEY_ACH_STATE";
    public static final String KEY_PLAYER_SCORE = "KEY_PLAYER_SCORE";
    public static final String KEY_PLAYER_STATS = "KEY_PLAYER_STATS";
    public static final String KEY_ACH_LIST = "KEY_ACH_LIST";
    public static final String KEY_HAS_NEXT = "KEY_HAS_NEXT";
    public static final String KEY_FB_BIZ_TOKEN = "KEY_FB_BIZ_TOKEN";

    public static final String KEY_ACCESSTOKEN = "KEY_ACCESSTOKEN";
    public static final String KEY_REFRESH_TOKEN = "KEY_REFRESH_TOKEN";
    public static final String KEY_SECRETTOKEN = "KEY_SECRETTOKEN";

    /**
     * Unlike the keys above, these two values are lowercase strings that do not repeat the
     * constant name.
     */
    public static final String KEY_LEGACY_AUTH_INFO = "legacy_auth_info_for_email_and_arena";
    public static final String KEY_TOY_RESULT = "toyresult";

    /**
     * Gender values run 0 to 3 in this order; changing a number changes the meaning of any value
     * already stored or sent.
     */
    public static final int GENDER_MALE = 0;
    public static final int GENDER_FEMALE = 1;
    public static final int GENDER_OTHER = 2;
    public static final int GENDER_NONE = 3;

    /**
     * Error codes form one block from 90200 to 90203.
     */
    public static final int CODE_NOT_SUPPORT = 90200;
    public static final int CODE_USER_CANCEL = 90201;
    public static final int CODE_UNKNOWN_ERROR = 90202;
    public static final int CODE_INVITE_FAIL = 90203;

    /**
     * Starts as null and holds whatever was last passed to setExtraData; subclasses read it
     * directly.
     */
    protected String extraData;
    /**
     * Read by getPref to open the preferences store and by getFriendLimitCount for the package
     * name, so it must not be null.
     */
    protected Context applicationContext;

    public NPAuthPlugin(Context applicationContext) {
        this.applicationContext = applicationContext;
    }


    public abstract void isConnect(Context context, NPAuthListener eventListener);

    public abstract void login(Activity activity, NPAuthListener eventListener);

    public abstract void logout(Context context, NPAuthListener eventListener);

    public abstract void getUserInfo(Context context, NPAuthListener eventListener);

    public abstract void getAccessToken(Context context, NPAuthListener eventListener);

    /**
     * getFriendsAll passes false for the first request and true for every follow-up page, so the
     * flag tells an implementation whether it is continuing an earlier listing.
     */
    public abstract void getFriends(Context context, boolean isSameApiType, NPAuthFriendsListener eventListener);

    public abstract boolean isConnected();

    public abstract int getProviderCode();

    public abstract String getServiceName();

    /**
     * Returns true by default; subclasses override it to return false.
     */
    public boolean needToLinkMemIdToNpsn() {
        return true;
    }

    /**
     * Returns false by default; a subclass opts in by overriding it.
     */
    public boolean supportSocialConnectWithGuest() {
        return false;
    }


    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }


    /**
     * Merges all friend pages into one list. For example, page one returns 3 friends with hasNext
     * true, and page two returns 2 with hasNext false. The listener then gets SUCCESS, an empty
     * message, hasNext false and all 5 users. If any page fails, the users collected so far are
     * dropped.
     */
    public void getFriendsAll(Context context, final NPAuthFriendsListener eventListener) {
        final ArrayList<NPAuthUser> userList = new ArrayList<NPAuthUser>();
        final int CODE_SUCCESS = NXToyErrorCode.SUCCESS.getCode();

        getFriends(context, false, new NPAuthFriendsListener() {
            @Override
            public void onResult(int code, String message
                    , boolean hasNext, List<NPAuthUser> friends) {
                // A failing page ends the walk at once, passing on that page's code and message
                // with a null list.
                if (code != CODE_SUCCESS) {
                    eventListener.onResult(code, message, false, null);
                    return;
                }

                // A null or empty page adds nothing but does not stop paging if hasNext is true.
                if (friends != null && !friends.isEmpty()) {
                    userList.addAll(friends);
                }

                // keep requesting pages until the provider reports no more
                if (hasNext) {
                    // Reuses this same listener so each later page adds to the one userList
                    // created above.
                    getFriends(context, true, this);
                } else {
                    // The final report always has hasNext false, because every page has already
                    // been merged.
                    eventListener.onResult(CODE_SUCCESS, "", false, userList);
                }

            }
        });

    }

    /**
     * Created on the first getPref call and kept for the life of this plugin instance.
     */
    private SharedPreferences pref;

    /**
     * Checked twice, before and after taking a lock on the class, so that threads racing on the
     * first call create only one store. The store is backed by the file name
     * "encryptedSessionPref".
     */
    protected SharedPreferences getPref() {
        if (pref == null) {
            synchronized (NPAuthPlugin.class) {
                if (pref == null) {
                    pref = new NPTEncryptedSharedPreferences(applicationContext, "encryptedSessionPref");
                }
            }
        }
        return pref;
    }

    /**
     * Each call returns a new editor on the same store; edits are written only when commit or
     * apply is called on that editor.
     */
    protected SharedPreferences.Editor getEditor() {
        return getPref().edit();
    }

    /**
     * Returns 10 when the app's package name equals the sample name below and 100 for any other
     * package.
     */
    protected int getFriendLimitCount() {
        if ("com.callalin.platform.sdk.sample".equals(applicationContext.getPackageName())) {
            return 10;
        } else {
            return 100;
        }
    }
}
