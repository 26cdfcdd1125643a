/*
 * Looks up one channel by id in the background and passes it to the callback once the task
 * finishes.
 */
package cz.alrino.android.tvprogram.dao

import cz.alrino.android.tvprogram.model.Channel
import eu.inmite.android.fw.helper.BaseAsyncTask
import kotlin.jvm.internal.Ref

class ChannelInfoLoadTask internal constructor(private val result: Ref.ObjectRef<Channel>, private val helper: DbHelper?, private val channelId: Int, private val callback: DbHelper.OnChannelInfoCallback?) : BaseAsyncTask() {
    override fun doInBackground() {
        result.element = helper!!.getChannel(channelId)
    }

    override fun onPostExecute() {
        // A missing channel leaves the reference null, so the callback is skipped rather than
        // called.
        if (result.element != null) {
            callback!!.onChannelInfoLoaded(result.element!!)
        }
    }

}
