/*
 * Appends the SDK request headers: user code, a JSON content type, project name, OS and PC SDK
 * types, then any extra headers from KmmIdentityManager, which supplies every value except the
 * user code.
 */
package io.lorralor.sharedmodule.manager

import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.lorralor.sharedmodule.enum_.KmmOSType
import io.lorralor.sharedmodule.enum_.KmmSDKType

/**
 * Adds the SDK request headers.
 */
internal class KmmRemoteAppTestNetworkSendHttpRequestHeaders(
    private val userCode: String?
) : (HeadersBuilder) -> Unit {
    override fun invoke(headers: HeadersBuilder) {
            // A null user code or null campaign id simply omits that header.
            userCode?.let { headers.append("user-code", it) }
            headers.append(HttpHeaders.ContentType, "application/json")
            KmmIdentityManager.campaignId?.let { headers.append("project-name", it) }
            // UNDEFINED types are skipped; other values are sent as their enum constant name.
            if (KmmIdentityManager.nexon_os_type != KmmOSType.UNDEFINED) {
                headers.append("os", KmmIdentityManager.nexon_os_type.name)
            }
            if (KmmIdentityManager.nexon_pc_sdk_type != KmmSDKType.UNDEFINED) {
                headers.append("nexon-pc-sdk-type", KmmIdentityManager.nexon_pc_sdk_type.name)
            }
            // The identity manager's extra headers are appended last, after the fixed set.
            KmmIdentityManager.setToySdkHeaders(headers)
    }
}
