/*
 * Sorts channels by real channel number, treating any number of zero or below as Int.MAX_VALUE so
 * those channels come last; for example, 5 sorts before 0.
 */
package cz.alrino.android.tvprogram.dao

import cz.alrino.android.tvprogram.model.Channel

class ChannelNumberComparator<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        return compareValues((if ((a as Channel).realChannelNumber > 0)
                    a.realChannelNumber else
                    Int.MAX_VALUE), if ((b as Channel).realChannelNumber > 0)
                    b.realChannelNumber else
                    Int.MAX_VALUE)
    }

}
