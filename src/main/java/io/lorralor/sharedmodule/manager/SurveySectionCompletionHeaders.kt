/*
 * Fills a Ktor request's headers in a fixed order: the user code, the campaign id when set,
 * platform system and version, the identity manager's SDK headers, then custom headers.
 */
package io.lorralor.sharedmodule.manager

import io.ktor.http.HeadersBuilder
import io.lorralor.sharedmodule.Platform

internal class SurveySectionCompletionHeaders(
  private val userCode: String?,
) : (HeadersBuilder) -> Unit {
  override fun invoke(headers: HeadersBuilder) {
    // A null user code leaves the header out entirely instead of sending an empty value.
    if (userCode != null) {
      headers.append("user-code", userCode)
    }

    KmmIdentityManager.campaignId?.let { headers.append("project-name", it) }
    headers.append("app-system", Platform.system)
    headers.append("app-version", Platform.version)
    KmmIdentityManager.setToySdkHeaders(headers)
    // Custom headers go last, and append adds values, so a name already present gains a second
    // value.
    KmmNetworkManager.customHeaders.forEach { (key, value) -> headers.append(key, value) }
  }
}
