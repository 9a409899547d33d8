package kr.co.callalin.android.sns;

import java.util.List;

/** Hears one page of friends: the code (0 is success), its text, whether a next page exists, and the friends. */
public interface NPAuthFriendsListener {

    void onResult(int code, String message, boolean hasNext, List<NPAuthUser> friends);
}
