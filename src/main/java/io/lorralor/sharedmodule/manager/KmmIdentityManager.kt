/*
 * Holds process-wide identity and configuration state in one mutable singleton: server settings,
 * the signed-in user, the campaign participant and toy SDK session values. The init methods set
 * systemType and platform, and those two fields then decide what getUserCode, getAppTestUserCode
 * and the isX checks return. updateMyKmmUser fills the session token, user id and unhashed contact
 * fields from a JSON user payload. resetData clears per-user values but keeps server and campaign
 * settings.
 */
package io.lorralor.sharedmodule.manager

import io.ktor.http.HeadersBuilder
import io.lorralor.apptest.MTKApplicationTracker
import io.lorralor.sharedmodule.Platform
import io.lorralor.sharedmodule.enum_.KmmAppTestAuthMethod
import io.lorralor.sharedmodule.enum_.KmmEnvironmentType
import io.lorralor.sharedmodule.enum_.KmmEnvironmentType.DEBUG
import io.lorralor.sharedmodule.enum_.KmmEnvironmentType.PROD
import io.lorralor.sharedmodule.enum_.KmmOSType
import io.lorralor.sharedmodule.enum_.KmmPlatformType
import io.lorralor.sharedmodule.enum_.KmmPlatformType.MTK
import io.lorralor.sharedmodule.enum_.KmmPlatformType.NEXON
import io.lorralor.sharedmodule.enum_.KmmSDKType
import io.lorralor.sharedmodule.enum_.KmmSystemType
import io.lorralor.sharedmodule.enum_.KmmSystemType.APP_TEST_PATCHER
import io.lorralor.sharedmodule.enum_.KmmSystemType.APP_TEST_SDK
import io.lorralor.sharedmodule.enum_.KmmSystemType.TOY_SDK
import io.lorralor.sharedmodule.model.KmmCampaignParticipant
import io.lorralor.sharedmodule.model.KmmUser
import io.lorralor.sharedmodule.utils.KmmUtility.printLog
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer

object KmmIdentityManager {
    /**
     * These defaults (APP, MTK, PROD) hold until one of the init methods below replaces them.
     */
    var systemType: KmmSystemType = KmmSystemType.APP
    var platform: KmmPlatformType = MTK
    var environment: KmmEnvironmentType = PROD

    /**
     * Loaded from device storage in initAppTestServerWith or set by setAppTestUserCode, and kept
     * unencrypted; getUserCode encrypts it on each call.
     */
    var appTestRawUserCode: String? = null

    var applicationId: String? = null
    var clientKey: String? = null
    var restAPIKey: String? = null
    var serverUrlStr: String? = null
    var campaignId: String? = null
    var myKmmUser: KmmUser? = null
    var userId: String? = null
    var sessionToken: String? = null
    var participant: KmmCampaignParticipant? = null

    var unHashedEmail: String? = null
    var unHashedPhoneNumber: String? = null
    var unHashedScreenName: String? = null

    var firebaseCallback: ((Throwable) -> Unit)? = null
    var sessionTokenCallback: (() -> Unit)? = null

    // toy SDK related
    var nexon_guid = ""
    var nexon_toy_locale: String = Platform.getFullLocale()
    var nexon_os_type: KmmOSType = KmmOSType.UNDEFINED
    var nexon_service_id = ""
    var nexon_np_token: String? = null
    var nexon_pc_sdk_type: KmmSDKType = KmmSDKType.UNDEFINED
    var nexon_member_sn: String? = null
    var nexon_streaming_enabled: Boolean = false
    var nexon_in_app_survey_enabled: Boolean = false
    var nexon_continuous_screen_capture_enabled: Boolean = false
    var nexon_always_on_recording: Boolean = false

    /**
     * Prefers userId, set by updateMyKmmUser or initForumIdentities, and falls back to the
     * objectId of the decoded user.
     */
    val myUserId: String?
        get() {
            return userId ?: myKmmUser?.objectId
        }

    /**
     * TOY_SDK returns the NP token unchanged, the two app test types return the encrypted raw
     * code, and APP or any other type gets null.
     */
    suspend fun getUserCode(): String? {
        return when (systemType) {
            TOY_SDK -> nexon_np_token
            APP_TEST_PATCHER, APP_TEST_SDK -> {
                KmmUserCodeManager.getEncryptedUserCode(appTestRawUserCode)
            }
            else -> null
        }
    }

    /**
     * TOY_SDK returns the guid, which is an empty string when never set. Other types read the same
     * preference and key pair that setAppTestUserCode writes.
     */
    fun getAppTestUserCode(context: Any?): String? {
        return if (systemType == TOY_SDK) {
            nexon_guid
        } else {
            Platform.getPersistentStringOnDevice(context, "MTK_APP_TEST_PREFERENCE", "MTK_APP_TEST_USER_CODE")
        }
    }

    /**
     * Requires both a non-empty guid and a non-null, non-empty token. After resetData the guid is
     * empty, so this returns false even though the token is not cleared.
     */
    fun hasAuth(): Boolean {
        return if (nexon_guid.isNotEmpty() && nexon_np_token.isNullOrEmpty().not()) {
            true
        } else {
            false
        }
    }

    fun hasForumProfile(): Boolean {
        // A null participant, or one missing either the emoji or the nickname, gives false.
        return participant?.forumEmoji != null && participant?.forumNickName != null
    }

    fun hasPhoneNumber(): Boolean {
        // Either source is enough, so an empty unhashed number with a stored user phone of "010"
        // still returns true.
        return unHashedPhoneNumber?.isNotBlank() == true || myKmmUser?.phoneNumber?.isNotBlank() == true
    }

    fun isNexon(): Boolean {
        return platform == NEXON
    }

    fun isThinkerAccount(): Boolean {
        // Returns false with no user, and false for convertType "BYOU" regardless of the anonymous
        // flag; otherwise true only when the user is not anonymous.
        return myKmmUser?.let { myKmmUser ->
            if (myKmmUser.convertType == "BYOU") false
            else myKmmUser.isAnonymous.not()
        } ?: false
    }

    fun isToySDK(): Boolean {
        return systemType == TOY_SDK
    }

    fun isToyEnabledContinuousScreenCapture(): Boolean {
        return nexon_continuous_screen_capture_enabled
    }

    /**
     * Prints to stdout by default; setDebugLoggerCallback restores this printer when it is given
     * null.
     */
    private var debugMessageCallback: (String) -> Unit = { message ->
        println(message)
    }

    fun initAppTestServerWith(context: Any?, campaignId: String?, serverUrl: String?, nexon: Boolean, debug: Boolean) {
        // Unlike initServerWith, this overload sets platform and environment both ways, so passing
        // false resets them to MTK and PROD.
        this.platform = if (nexon) NEXON else MTK
        this.environment = if (debug) DEBUG else PROD

        initAppTestServerWith(context, campaignId, serverUrl)
    }

    fun initAppTestServerWith(context: Any?, campaignId: String?, serverUrl: String?) {
        serverUrlStr = serverUrl
        this.campaignId = campaignId

        systemType = APP_TEST_SDK
        printLog("initial server url: $serverUrlStr")

        // This runs after systemType becomes APP_TEST_SDK, so getAppTestUserCode reads device
        // storage instead of returning nexon_guid; swapping these steps would change the result.
        appTestRawUserCode = getAppTestUserCode(context)
        MTKApplicationTracker.register(context)
    }

    fun setAppTestUserCode(context: Any?, userCode: String?) {
        // Writes storage and memory together, so a later initAppTestServerWith reads back the same
        // code.
        Platform.setPersistentStringOnDevice(context, "MTK_APP_TEST_PREFERENCE", "MTK_APP_TEST_USER_CODE", userCode)
        appTestRawUserCode = userCode
    }

    fun setDebugLoggerCallback(function: ((String) -> Unit)?) {
        debugMessageCallback = function ?: { message ->
            println(message)
        }
    }

    fun initForumIdentities(platform: KmmPlatformType, system: KmmSystemType, environment: KmmEnvironmentType, userId: String?, participant: KmmCampaignParticipant?, campaignId: String?) {
        this.platform = platform
        this.systemType = system
        this.environment = environment
        this.userId = userId
        this.participant = participant
        // When the participant has a campaign, its objectId is used even if null, because the
        // assignment inside let yields Unit and run is skipped. The argument applies only when the
        // participant or its campaign is null.
        participant?.campaign?.let {
            this.campaignId = it.objectId
        } ?: run {
            this.campaignId = campaignId
        }
    }

    fun initServerWith(
        applicationId: String?,
        restApiKey: String?,
        clientKey: String?,
        campaignId: String?,
        serverUrlStr: String,
        nexon: Boolean,
        debug: Boolean,
        errorLogCallback: (Throwable) -> Unit,
        invalidSessionTokenCallback: () -> Unit
    ) {
        this.applicationId = applicationId
        this.restAPIKey = restApiKey
        this.clientKey = clientKey
        this.serverUrlStr = serverUrlStr
        this.campaignId = campaignId

        // Only moves away from the defaults, so a later call with false keeps an earlier NEXON or
        // DEBUG value.
        if (nexon) this.platform = NEXON // default platform is MTK
        if (debug) this.environment = DEBUG // default environment is Production

        printLog("initial server url: $serverUrlStr")

        this.firebaseCallback = errorLogCallback
        this.sessionTokenCallback = invalidSessionTokenCallback
    }

    fun initToyModuleWith(
        serviceId: String?,
        serverUrl: String?,
        osType: String?,
        guid: String?,
        memberSn: String?,
        sdkType: String?,
        npToken: String?,
        streamingEnabled: Boolean,
        surveyEnabled: Boolean,
        continuousScreenCaptureEnabled: Boolean
    ) {
        serverUrlStr = serverUrl
        nexon_service_id = serviceId ?: ""
        platform = NEXON
        nexon_np_token = npToken

        // Any value other than "IOS" or "PC", null included, maps to ANDROID.
        nexon_os_type = when (osType) {
            "IOS" -> KmmOSType.IOS
            "PC" -> KmmOSType.PC
            else -> KmmOSType.ANDROID
        }

        // Null or unknown values leave nexon_pc_sdk_type as it was, UNDEFINED unless set before.
        when (sdkType) {
            "UNITY" -> nexon_pc_sdk_type = KmmSDKType.UNITY
            "UNREAL" -> nexon_pc_sdk_type = KmmSDKType.UNREAL
            "NATIVE" -> nexon_pc_sdk_type = KmmSDKType.NATIVE
        }

        nexon_guid = guid ?: ""
        nexon_member_sn = memberSn

        systemType = TOY_SDK
        nexon_streaming_enabled = streamingEnabled
        nexon_in_app_survey_enabled = surveyEnabled
        nexon_continuous_screen_capture_enabled = continuousScreenCaptureEnabled

        // Switches the remote app test data manager to Nexon ID authentication for this session.
        KmmRemoteAppTestDataManager.authMethod = KmmAppTestAuthMethod.NEXON_ID

        printLog("Initial server url: $serverUrlStr")
        printLog("SDK : ${nexon_pc_sdk_type.name}")
        printLog("OS : ${nexon_os_type.name}")
        printLog("GUID : $nexon_guid")
        // Environment is not set by this method, so this logs whatever an earlier init left, PROD
        // by default.
        printLog("Environment : ${environment.name}")
        printLog("ServiceID : $nexon_service_id")
        printLog("npToken: $nexon_np_token")
    }

    fun printToyDebugMessage(message: String?) {
        // Null messages are dropped without reaching the callback.
        message?.let {
            debugMessageCallback.invoke(message)
        }
    }

    /**
     * Keeps server settings, campaignId, platform, systemType, the NP token, OS and SDK types, and
     * the continuous capture and recording flags.
     */
    fun resetData() {
        userId = null
        myKmmUser = null
        sessionToken = null
        participant = null

        unHashedEmail = null
        unHashedPhoneNumber = null
        unHashedScreenName = null

        // for toy
        nexon_member_sn = null
        nexon_guid = ""
        nexon_service_id = ""
        nexon_streaming_enabled = false
        nexon_in_app_survey_enabled = false
    }

    /**
     * The nexon-member-sn header carries nexon_guid. The locale is read once, when the object is
     * initialised, from Platform.getFullLocale.
     */
    fun setToySdkHeaders(headers: HeadersBuilder) = with(headers) {
        append("nexon-member-sn", nexon_guid)
        append("nexon-service-id", nexon_service_id)
        append("nexon-toy-locale", nexon_toy_locale)
    }

    // user info
    fun updateMyKmmUser(jsonStr: String?, isAnonymous: Boolean) {
        // Null input is a no-op. Malformed JSON makes decodeFromString throw, and that exception
        // reaches the caller.
        jsonStr ?: return
        val jsonObject = Json.decodeFromString(JsonObject.serializer(), jsonStr)

        // Each field is replaced only when its key holds a primitive, so keys missing from a
        // partial payload keep their old values.
        getJsonPrimitiveContent(jsonObject, "sessionToken")?.let {
            sessionToken = it
        }
        getJsonPrimitiveContent(jsonObject, "objectId")?.let {
            userId = it
        }

        // Contact fields are skipped on the NEXON platform and keep whatever they held before.
        if (isNexon().not()) {
            getJsonPrimitiveContent(jsonObject, "email")?.let {
                unHashedEmail = it
            }
            getJsonPrimitiveContent(jsonObject, "screenName")?.let {
                unHashedScreenName = it
            }
            getJsonPrimitiveContent(jsonObject, "phoneNumber")?.let {
                unHashedPhoneNumber = it
            }
        }

        printLog(jsonStr)
        // Decode failures are swallowed and leave myKmmUser unchanged, so the anonymous flag below
        // may be applied to the previously held user.
        runCatching {
            val json = KmmNetworkManager.json
            myKmmUser = json.decodeFromString(json.serializersModule.serializer<KmmUser?>(), jsonStr)
        }

        myKmmUser?.setAsAnonymous(isAnonymous)
    }

    fun updateNPToken(npToken: String?) {
        nexon_np_token = npToken
    }

    fun updateParticipant(participant: KmmCampaignParticipant?) {
        this.participant = participant
    }

    private fun getJsonPrimitiveContent(jsonObject: JsonObject, key: String): String? {
        // Returns null for a missing key, and also when the value is an object or array, because
        // jsonPrimitive throws and the catch handles it.
        return try {
            jsonObject[key]?.jsonPrimitive?.content
        } catch (e: Throwable) {
            null
        }
    }
}
