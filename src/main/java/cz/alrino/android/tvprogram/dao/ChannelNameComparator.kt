/*
 * Orders channels by passing their names to the supplied string comparator; each compared item
 * must be a Channel, or the cast fails.
 */
package cz.alrino.android.tvprogram.dao

import cz.alrino.android.tvprogram.model.Channel

/**
 * Simple Comparator of channel name
 */
class ChannelNameComparator<T>(private val comparator: Comparator<String>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return comparator.compare((a as Channel).name,
                (b as Channel).name)
    }
}
