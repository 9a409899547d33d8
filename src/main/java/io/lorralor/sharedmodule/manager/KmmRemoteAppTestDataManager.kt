package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.enum_.KmmAppTestAuthMethod
import io.lorralor.sharedmodule.model.KmmJanusRoomInfo
import io.lorralor.sharedmodule.model.KmmSurveyPack
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * What the app-test server told this device: the auth method, the tokens of the login, the Janus
 * room and the in-app survey packs waiting to be shown.
 */
object KmmRemoteAppTestDataManager {
    var authMethod: KmmAppTestAuthMethod = KmmAppTestAuthMethod.USER_CODE
    var accessToken: String? = null
    var deviceToken: String? = null
    var userId: String? = null

    private var loggedIn = false
    private var janusRoom: KmmJanusRoomInfo? = null
    val inAppSurveyPackQueue: MutableList<KmmSurveyPack> = mutableListOf()

    fun isLoggedIn(): Boolean = loggedIn

    /** Takes the login result's user id and tokens; from then on the device is logged in. */
    fun initWithLoginResult(result: JsonObject) {
        userId = (result["objectId"] as? JsonPrimitive)?.content
        (result["accessToken"] as? JsonPrimitive)?.takeIf { it.isString }?.let { accessToken = it.content }
        (result["deviceToken"] as? JsonPrimitive)?.takeIf { it.isString }?.let { deviceToken = it.content }
        loggedIn = true
    }

    fun setJanusRoomInfo(info: KmmJanusRoomInfo?) {
        janusRoom = info
    }

    fun getJanusRoomInfo(): KmmJanusRoomInfo? = janusRoom

    fun addInAppSurveyPackToQueue(surveyPack: KmmSurveyPack) {
        inAppSurveyPackQueue.add(surveyPack)
    }
}
