@file:JvmName("RestartActivityKt")

package cz.zaltarex.lepsitv

import java.util.concurrent.TimeUnit

/**
 * 20 - 10/2 + random [0, 10) gives a 15 to 25 minute pause.
 */
internal val RECHECK_INITIAL_DELAY_IN_MS = TimeUnit.MINUTES.toMillis(20) // 20 minut
internal val RECHECK_INITIAL_SCATTER_IN_MS = TimeUnit.MINUTES.toMillis(10) // rozptyl 10 minut

/**
 * The address RestartActivity asks with a HEAD request to tell a missing connection from a failing
 * service; runs point it at a local server.
 */
@JvmField
var CONNECTION_CHECK_URL = "https://google.com"
