/*
 * Maps a login type's int value to the drawable for its icon by checking each known type in turn;
 * the first match wins.
 */
package kr.co.callalin.toy.android.ui.auth.util;

import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.platform.ui.R;

/** Look of the login types on the account screens. */
public class NPLoginUIUtil {

    /** The icon of a login (member) type; 0 when the type has none. */
    public static int loginIconType(int memberType) {
        // Compared with getValue(), so memberType must be the login type's int value.
        if (memberType == NXToyLoginType.LoginTypeGuest.getValue()) {
            return R.drawable.np_login_icon_guest;
        } else if (memberType == NXToyLoginType.LoginTypeEmail.getValue()) {
            return R.drawable.np_login_icon_email;
        } else if (memberType == NXToyLoginType.LoginTypeNXCom.getValue()) {
            return R.drawable.np_login_icon_nxcom;
        } else if (memberType == NXToyLoginType.LoginTypeFaceBook.getValue()) {
            return R.drawable.np_login_icon_facebook;
        } else if (memberType == NXToyLoginType.LoginTypeGoogle.getValue()) {
            return R.drawable.np_login_icon_google;
        } else if (memberType == NXToyLoginType.LoginTypeApple.getValue()) {
            return R.drawable.np_login_icon_apple;
        } else if (memberType == NXToyLoginType.LoginTypeNaver.getValue()) {
            return R.drawable.np_login_icon_naver;
        } else if (memberType == NXToyLoginType.LoginTypeNXArena.getValue()) {
            return R.drawable.np_login_icon_arena;
        }
        // Any value not listed gives 0, which Android never assigns as a resource id, so callers
        // must test for it rather than load it.
        return 0;
    }
}
