/*
 * Moshi-parsed record mapping JSON keys "app" and "message" to nullable strings; either may be
 * absent.
 */
package cz.zaltarex.lepsitv.fallback

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SourceItem(
    @Json(name = "app") val appUrl: String?,
    @Json(name = "message") val message: String?
)
