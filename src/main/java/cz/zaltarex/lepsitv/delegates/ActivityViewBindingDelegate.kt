package cz.zaltarex.lepsitv.delegates

import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding
import kotlin.reflect.KProperty

// Invokes ViewBinding when Activity is created and it has a Lifecycle of ON_CREATE
class ActivityViewBindingDelegate<T : ViewBinding>(
    private val activity: AppCompatActivity,
    private val viewBinder: (LayoutInflater) -> T,
    private val onBindingCreated: (T) -> Unit
) : LifecycleEventObserver {

    /**
     * Null until first read or ON_CREATE; after that it holds the one binding that both paths
     * share.
     */
    private var binding: T? = null

    init {
        // Register this instance as an observer
        activity.lifecycle.addObserver(this)
    }

    // When Activity's LifeCycle is ON_CREATE
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            // If the property was already read, the existing binding is reused instead of
            // inflating a second layout.
            ensureInitialized()
            // Binding the activity to the viewBinder
            activity.setContentView(binding?.root)
            // The observer is only needed once
            activity.lifecycle.removeObserver(this)
            // The logic after the binding has been done
            binding?.let { onBindingCreated(it) }
        }
    }

    // Initializing the binding
    private fun ensureInitialized() {
        if (binding == null) {
            binding = viewBinder(activity.layoutInflater)
        }
    }

    // The getter for our binding class property in the Activity
    operator fun getValue(thisRef: AppCompatActivity, property: KProperty<*>): T {
        // Inflating here lets the property be read before ON_CREATE arrives; the layout is still
        // inflated only once.
        ensureInitialized()

        // Non null after ensureInitialized()
        return binding!!
    }
}
