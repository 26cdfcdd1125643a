/*
 * Lets an AppCompatActivity declare its binding by delegation; onBindingCreated defaults to a
 * no-op callback.
 */
package cz.zaltarex.lepsitv.delegates

import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding

fun <T : ViewBinding> AppCompatActivity.viewBinding(
    viewBinder: (LayoutInflater) -> T,
    onBindingCreated: (T) -> Unit = {}
) = ActivityViewBindingDelegate(this, viewBinder, onBindingCreated)
