package cz.alrino.android.util

import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.appcompat.app.AppCompatDelegate

/**
 * Night mode as the app sets it (AppCompatDelegate's default mode, which the application context's
 * configuration doesn't show), else as the configuration's uiMode says.
 */
fun Context.isNightModeActive(): Boolean = when (AppCompatDelegate.getDefaultNightMode()) {
    AppCompatDelegate.MODE_NIGHT_YES -> true
    AppCompatDelegate.MODE_NIGHT_NO -> false
    else -> resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

/**
 * The value of a theme attribute, e.g. a colour.
 */
fun Context.getResourceFromAttr(@AttrRes attr: Int, typedValue: TypedValue = TypedValue(), resolveRefs: Boolean = true): Int {
    theme.resolveAttribute(attr, typedValue, resolveRefs)
    return typedValue.data
}

/**
 * The resource id a theme attribute points to.
 */
fun Context.getResourceIdFromAttr(@AttrRes attr: Int, typedValue: TypedValue = TypedValue(), resolveRefs: Boolean = true): Int {
    theme.resolveAttribute(attr, typedValue, resolveRefs)
    return typedValue.resourceId
}

fun Context.floatValueFromAttribute(@AttrRes attr: Int): Float {
    val typedValue = TypedValue()
    theme.resolveAttribute(attr, typedValue, true)
    return typedValue.float
}
