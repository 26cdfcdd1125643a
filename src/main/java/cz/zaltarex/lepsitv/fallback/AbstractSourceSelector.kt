/*
 * Contract for types that deliver a SourceItem to a given callback.
 */
package cz.zaltarex.lepsitv.fallback

interface AbstractSourceSelector {
    fun loadWithCallback(callback: (SourceItem) -> Unit)
}
