/*
 * Plain enums with no properties or methods, so each case carries only its name and ordinal.
 * Ordinals follow declaration order, and reordering the cases changes them.
 */
package io.lorralor.sharedmodule.enum_

/**
 * The SDK's shared enums, one value per case the code names.
 */
enum class KmmAppTestAuthMethod { NEXON_ID, USER_CODE, DEVICE_ID, USER_ID }

enum class KmmEnvironmentType { DEBUG, PROD }

enum class KmmOSType { UNDEFINED, ANDROID, IOS, PC }

enum class KmmPlatformType { MTK, NEXON }

enum class KmmSDKType { UNDEFINED, UNITY, UNREAL, NATIVE }

enum class KmmSystemType { APP, APP_TEST_PATCHER, APP_TEST_SDK, TOY_SDK }

enum class KmmParseResponseType { JSON_OBJECT }

enum class KmmKeyboardType { NUMBER, DECIMAL, EMAIL }

enum class KmmAutoCapitalizeType { ALL, WORDS, SENTENCE }

enum class KmmInterviewStatusType { INTERVIEW_UPCOMING, INTERVIEW_UNRATED, INTERVIEW_PAST, INTERVIEW_EXPIRED }

/**
 * Repeats the four states of KmmInterviewStatusType and adds an unknown case plus four sub-states
 * of upcoming.
 */
enum class KmmInterviewStatus {
    INTERVIEW_UNKNOWN_STATUS,
    INTERVIEW_UPCOMING,
    INTERVIEW_UPCOMING_JOIN_INTERVIEW,
    INTERVIEW_UPCOMING_NEED_ACCEPT,
    INTERVIEW_UPCOMING_NEGOTIATION_NEED_ACCEPT,
    INTERVIEW_UPCOMING_WAITING_FOR_CONFIRMATION,
    INTERVIEW_UNRATED,
    INTERVIEW_PAST,
    INTERVIEW_EXPIRED
}
