/*
 * Open Application subclass that adds no behavior and serves only as a base class.
 */
package eu.inmite.android.fw

import android.app.Application

open class App : Application()
