/*
 * Supplies base URL parameters: the platform ("androidtv" or "android"), a device identifier and
 * the construction time in milliseconds. Custom parameters are merged in last, so a duplicate key
 * wins.
 */
package cz.zaltarex.lepsitv

import android.content.Context
import cz.zaltarex.lepsitv.core.UrlParamProvider
import cz.zaltarex.lepsitv.utils.DeviceUtils

/**
 * For example, customParameters mapOf("device" to "x") replaces the platform value, because Map
 * plus keeps the right-hand entry.
 */
class ProjectUrlParamProvider(context: Context, customParameters: Map<String, String> = mapOf()) : UrlParamProvider(mapOf(
    // resolve platform
    "device" to if (DeviceUtils.isTV(context)) "androidtv" else "android",

    // device identifier
    "device_id" to DeviceUtils.getDeviceIdentification(context),
    "time" to System.currentTimeMillis().toString(),
) + customParameters)
