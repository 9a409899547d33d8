/*
 * Fills a Ktor HeadersBuilder with the same headers in the same order as JanusRoomInfoHeaders.
 * User code and campaign id are skipped when null, and custom headers are appended after
 * everything else.
 */
package io.lorralor.sharedmodule.manager

import io.ktor.http.HeadersBuilder
import io.lorralor.sharedmodule.Platform

class SurveyPackHeaders(
    private val userCode: String?
) : (HeadersBuilder) -> Unit {

    override fun invoke(headers: HeadersBuilder) {
        userCode?.let{headers.append("user-code", it)}
        KmmIdentityManager.campaignId?.let{headers.append("project-name", it)}
        headers.append("app-system", Platform.system)
        headers.append("app-version", Platform.version)

        KmmIdentityManager.setToySdkHeaders(headers)
        KmmNetworkManager.customHeaders.forEach { headers.append(it.key, it.value) }
    }

}
