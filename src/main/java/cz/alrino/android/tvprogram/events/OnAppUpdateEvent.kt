/*
 * Event raised on app update; both version codes are discarded.
 */
package cz.alrino.android.tvprogram.events

class OnAppUpdateEvent(@Suppress("UNUSED_PARAMETER") oldVersionCode: Int, @Suppress("UNUSED_PARAMETER") newVersionCode: Int) : IEvent
