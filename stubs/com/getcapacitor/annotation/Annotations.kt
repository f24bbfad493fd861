// Stand-in for Capacitor's plugin annotations: just the members that DaylineNativePlugin uses.
package com.getcapacitor.annotation

/** Names a plugin for the web layer and lists its permissions, grouped under aliases. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class CapacitorPlugin(val name: String = "", val permissions: Array<Permission> = [])

/** Android permissions that are asked for together under one alias. */
@Retention(AnnotationRetention.RUNTIME)
annotation class Permission(val strings: Array<String> = [], val alias: String = "")

/** Marks a method that requestPermissionForAlias runs once the answer comes. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PermissionCallback
