package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable

/**
 * What a command does when its log arrives; an action the SDK does not know decodes as NONE.
 */
@Serializable
enum class KmmCommandActionType { NONE, SCREEN_CAPTURE, SURVEY, RECORDING, ALWAYS_ON_RECORDING }

/**
 * A command's action: its type and how many seconds it covers (the capture window, the recording
 * length).
 */
@Serializable
data class KmmCommandAction(
    val type: KmmCommandActionType = KmmCommandActionType.NONE,
    val duration: Long = 0
)

/**
 * A command the server gave at login: when a game log of type nxlogTypeName arrives whose data
 * meets every condition, its action is run; a "once" command is then dropped.
 */
@Serializable
data class KmmCommand(
    val commandID: String,
    val nxlogTypeName: String = "",
    val condition: List<KmmCommandFilterCondition> = listOf(),
    val action: KmmCommandAction = KmmCommandAction(),
    val triggerType: String = "once"
) {
    val actionType: KmmCommandActionType
        get() = action.type

    /** A cheap look at the raw log text: does it name this command's log type at all? */
    fun isTypeInNXLog(nxLog: String): Boolean {
        return nxlogTypeName.isNotEmpty() && nxLog.contains(nxlogTypeName)
    }

    /** The job to run for the log, null when the log is of another type or misses a condition. */
    fun getValidJob(nxLog: KmmNXLogModel): KmmJob? {
        if (nxLog.key != nxlogTypeName) return null
        if (!condition.all { it.isSatisfied(nxLog.data) }) return null
        return KmmJob(commandID, action, triggerType, nxLog.data.toString())
    }
}

/**
 * One run of a command: the command's id and action, and the log data that started it.
 */
@Serializable
data class KmmJob(
    val commandID: String,
    val action: KmmCommandAction,
    val triggerType: String,
    val logData: String
) {
    fun isOneTimeTrigger(): Boolean = triggerType == "once"
}
