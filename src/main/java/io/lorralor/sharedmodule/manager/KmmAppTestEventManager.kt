package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.model.KmmAppTestEvent
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * The app-test event triggers armed for this device: the ones a login result lists and the ones
 * log answers add.
 */
object KmmAppTestEventManager {
    private val events = mutableListOf<KmmAppTestEvent>()

    /** Replaces the triggers with the "eventTriggers" of a login result; null or no list clears them. */
    fun setNXLogEvents(loginResult: String?) {
        val list = try {
            val root = loginResult?.let { KmmNetworkManager.json.parseToJsonElement(it) } as? JsonObject
            val triggers = ((root?.get("result") as? JsonObject)?.get("eventTriggers") ?: root?.get("eventTriggers")) as? JsonArray
            triggers?.map { KmmNetworkManager.json.decodeFromJsonElement<KmmAppTestEvent>(it) }
        } catch (e: Throwable) {
            null
        }
        synchronized(events) {
            events.clear()
            list?.let { events.addAll(it) }
        }
    }

    /** Adds a trigger unless one with its id is there. */
    fun addEvent(event: KmmAppTestEvent) {
        synchronized(events) {
            if (events.none { it.id == event.id }) events.add(event)
        }
    }
}
