package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.model.KmmUser

/**
 * Users met in chats, by id.
 */
object KmmThinkerDataManager {
    private val chatUsers = mutableMapOf<String, KmmUser>()

    fun getChatUser(objectId: String?): KmmUser? = objectId?.let { synchronized(chatUsers) { chatUsers[it] } }
}
