package cz.zaltarex.lepsitv.core

import android.net.Uri
import android.os.Bundle

/**
 * Adds the given parameters to the page URL: a "{name}" placeholder in the URL takes the value of
 * the same name, every other parameter is set as a query parameter (replacing one of the same
 * name).
 */
open class UrlParamProvider(private val params: Map<String, String>) {

    fun getUrlWithTemplate(url: String): Uri {
        var template = url
        val query = mutableMapOf<String, String>()
        params.forEach { (name, value) ->
            if (template.contains("{$name}")) template = template.replace("{$name}", Uri.encode(value))
            else query[name] = value
        }
        return setQueryParameters(Uri.parse(template), query)
    }

    /**
     * Every extra with a value becomes a query parameter of the same name.
     */
    fun addAdditionalParameters(uri: Uri, extras: Bundle): Uri {
        val values = mutableMapOf<String, String>()
        @Suppress("DEPRECATION")
        extras.keySet().forEach { key -> extras.get(key)?.let { values[key] = it.toString() } }
        return setQueryParameters(uri, values)
    }

    private fun setQueryParameters(uri: Uri, values: Map<String, String>): Uri {
        if (values.isEmpty()) return uri
        val builder = uri.buildUpon().clearQuery()
        uri.queryParameterNames.filter { it !in values }.forEach { name ->
            uri.getQueryParameters(name).forEach { builder.appendQueryParameter(name, it) }
        }
        values.forEach { (name, value) -> builder.appendQueryParameter(name, value) }
        return builder.build()
    }
}
