/*
 * Hands out one shared instance per requested class, keyed by Class in a concurrent map. Classes
 * whose canonical name starts with "android" come from Context.getSystemService and are not
 * cached. Every other class is built by reflection on first request, must implement IService, and
 * stays cached until killService removes it. The application context must be known before the get
 * without a context, either through setApplicationContext or through an earlier get(context,
 * clazz). Creation uses double-checked locking on the Class object's monitor.
 */
package eu.inmite.android.fw

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.PowerManager
import android.telephony.TelephonyManager
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager

import cz.alrino.android.fw.DebugLog

import eu.inmite.android.fw.interfaces.IDestroyable
import eu.inmite.android.fw.interfaces.IGetInstanceInit
import eu.inmite.android.fw.interfaces.IService

import java.util.concurrent.ConcurrentHashMap

import kotlin.reflect.KClass

/**
 * Service locator.
 */
object SL {
    /**
     * Set by setApplicationContext, or by the first get(context, ...) while it is still null, and
     * passed to service constructors that take a Context.
     */
    private var sApplicationContext: Context? = null

    /**
     * Cache of created services, keyed by the requested class and, when it differs, also by the
     * implementation class.
     */
    private val sServicesInstances = ConcurrentHashMap<Class<*>, Any>()

    /**
     * Maps a requested class, such as an interface, to the class to instantiate; only
     * newServiceInstance reads it.
     */
    private val sServicesImplementationsMapping = ConcurrentHashMap<Class<*>, Class<*>>()

    /**
     * Throws IllegalStateException if no application context has been set yet.
     */
    @JvmStatic
    operator fun <T> get(clazz: Class<T>): T {
        val appContext = sApplicationContext
        check(appContext != null) { "Context was not set by setApplicationContext() method!" }
        return get(appContext, clazz)
    }

    operator fun <T : Any> get(clazz: KClass<T>): T {
        return get(clazz.java)
    }

    @JvmStatic
    operator fun <T> get(context: Context, clazz: Class<T>): T {
        val applicationContext = context.getApplicationContext()
        if (sApplicationContext == null) {
            setApplicationContext(applicationContext)
        }

        // Routing goes by name prefix only, so an android.* class outside getSystemService's list
        // throws IllegalArgumentException.
        var service: Any?
        if (clazz.getCanonicalName()!!.startsWith("android")) {
            service = getSystemService(clazz, applicationContext)
        } else {
            service = getServiceInstance(clazz, applicationContext)
            // getInstanceInit runs on every get, including cache hits, not only when the instance
            // is first created.
            if (service is IGetInstanceInit) {
                service.getInstanceInit()
            }
        }
        return service as T
    }

    @JvmStatic
    fun setApplicationContext(context: Context) {
        sApplicationContext = context.getApplicationContext()
    }

    private fun bindServiceImplementation(c: Class<*>, serviceInstance: Any) {
        synchronized(c) {
            DebugLog.d("SL.bindServiceImplementation($c, $serviceInstance)")
            sServicesInstances.put(c, serviceInstance)
        }
    }

    /**
     * Removes the cached instance under its class lock and calls destroy if it is IDestroyable, so
     * the next get builds a fresh instance.
     */
    @JvmStatic
    fun killService(interfaceClass: Class<*>) {
        synchronized(interfaceClass) {
            val service = sServicesInstances.remove(interfaceClass)
            if (service != null && service is IDestroyable) {
                service.destroy()
            }
        }
    }

    /**
     * Supports exactly ten manager classes; any other class throws IllegalArgumentException, and a
     * null from the platform throws NullPointerException.
     */
    @JvmStatic
    @SuppressLint("ServiceCast", "WifiManagerPotentialLeak")
    private fun <T> getSystemService(c: Class<T>, context: Context): T {
        val systemService: Any?
        if (c == AlarmManager::class.java) {
            systemService = context.getSystemService(Context.ALARM_SERVICE)
        } else if (c == NotificationManager::class.java) {
            systemService = context.getSystemService(Context.NOTIFICATION_SERVICE)
        } else if (c == TelephonyManager::class.java) {
            systemService = context.getSystemService(Context.TELEPHONY_SERVICE)
        } else if (c == InputMethodManager::class.java) {
            systemService = context.getSystemService(Context.INPUT_METHOD_SERVICE)
        } else if (c == LocationManager::class.java) {
            systemService = context.getSystemService(Context.LOCATION_SERVICE)
        } else if (c == PowerManager::class.java) {
            systemService = context.getSystemService(Context.POWER_SERVICE)
        } else if (c == WifiManager::class.java) {
            systemService = context.getSystemService(Context.WIFI_SERVICE)
        } else if (c == WifiP2pManager::class.java) {
            systemService = context.getSystemService(Context.WIFI_P2P_SERVICE)
        } else if (c == AccessibilityManager::class.java) {
            systemService = context.getSystemService(Context.ACCESSIBILITY_SERVICE)
        } else if (c == ClipboardManager::class.java) {
            systemService = context.getSystemService(Context.CLIPBOARD_SERVICE)
        } else {
            throw IllegalArgumentException("Unsupported class: " + c.simpleName)
        }
        if (systemService == null) {
            throw NullPointerException("Context#getSystemService returned null for specified class: " + c.simpleName)
        }
        return castObject<T>(c, systemService)
    }

    @JvmStatic
    private fun <T> getServiceInstance(c: Class<T>, context: Context): T {
        // Fast path without locking; the second lookup inside synchronized stops two threads from
        // both building the service.
        var service: T? = getExistingServiceInstanceOrNull<T>(c)
        if (service != null) {
            return service
        }

        synchronized(c) {
            service = getExistingServiceInstanceOrNull<T>(c)
            if (service == null) {
                service = newServiceInstance<T>(c, context)
            }
        }
        return service as T
    }

    private fun <T> getExistingServiceInstanceOrNull(c: Class<T>): T? {
        val service: Any? = sServicesInstances.get(c)
        if (service != null) {
            return castObject<T>(c, service)
        }
        return null
    }

    private fun <T> newServiceInstance(c: Class<T>, context: Context): T {
        var replacementClass: Class<*> = c
        // Without a mapping the requested class itself is instantiated, so an unmapped interface
        // fails in the check below.
        if (sServicesImplementationsMapping.containsKey(c)) {
            replacementClass = sServicesImplementationsMapping.get(c)!!
        }

        if (replacementClass.isInterface) {
            DebugLog.w("SL.newServiceInstance() - no implementation defined for interface " + replacementClass.name)
            throw IllegalArgumentException("No implementation defined for interface.")
        }

        // now we have to instantiate service, try to find constructor with Context argument first
        val service = createServiceInstanceWithReflection(context, replacementClass)
        // An instance that is not an IService is rejected before caching, so it is never stored.
        require(service is IService) { "Requested service must implement IService interface: " + replacementClass.name }

        // register service instance to make it globally accessible
        bindServiceImplementation(c, service)
        // Caching under both keys means later requests for either the interface or the
        // implementation class get the same instance.
        if (c != replacementClass) {
            bindServiceImplementation(replacementClass, service)
        }
        DebugLog.v("SL.getServiceInstance() - instantiate custom service $c as object $service")
        return castObject<T>(c, service)
    }

    /**
     * Prefers a public constructor taking a Context and falls back to a public no-argument one;
     * any failure, including a constructor that throws, becomes IllegalArgumentException.
     */
    private fun createServiceInstanceWithReflection(context: Context, c: Class<*>): Any? {
        try {
            return try {
                val ctor = c.getConstructor(*arrayOf<Class<*>?>(Context::class.java))
                ctor.newInstance(context)
            } catch (nsme: NoSuchMethodException) {
                val ctor = c.getConstructor()
                ctor.newInstance()
            }
        } catch (ex: Exception) {
            throw IllegalArgumentException("Cannot initialize requested service: $c", ex)
        }
    }

    /**
     * Checks isInstance first, so a mismatch throws a ClassCastException that names both classes.
     */
    private fun <T> castObject(c: Class<T>, service: Any): T {
        if (!c.isInstance(service)) {
            val serviceClass: Class<*> = service.javaClass
            throw ClassCastException("Cannot cast service to supplied service class. service=" + serviceClass.simpleName + "; serviceClass=" + c.simpleName)
        }
        return c.cast(service)!!
    }
}
