package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable

/**
 * A pack of survey sections and the rules for when it may be taken.
 */
@Serializable
data class KmmSurveyPack(
    val title: String? = null,
    val packType: String? = null,
    val startAvailable: KmmParseDate? = null,
    val unlockBySessionTime: Boolean = false,
    val ignoreSurveySequence: Boolean = false,
    val blockRedo: Boolean = false,
    val endAvailable: KmmParseDate? = null
) : KmmParseObject()
