// Stand-in for the host bridge's plug-in annotation.
package com.getcapacitor.annotation

/**
 * Capacitor's annotation also takes permissions.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class CapacitorPlugin(val name: String)
