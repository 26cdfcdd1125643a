/*
 * Offers exactly one source, the URL it was constructed with, and passes it to the callback at
 * once with a null second argument.
 */
package cz.zaltarex.lepsitv

import cz.zaltarex.lepsitv.fallback.AbstractSourceSelector
import cz.zaltarex.lepsitv.fallback.SourceItem

class ProjectSourceSelector(private val url: String) : AbstractSourceSelector {
    override fun loadWithCallback(callback: (source: SourceItem) -> Unit) {
        callback.invoke(SourceItem(url, null))
    }
}
