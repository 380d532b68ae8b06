package io.ionic.authconnect.android

/**
 * Native Options Data object used for editing the native view
 */
data class NativeOptions(
    var isIncognito: Boolean = false,
    var isAnimated: Boolean = true,
    var showDefaultShareMenuItem: Boolean = false,
    var toolbarColor: String? = null,
    var secondaryToolbarColor: String? = null,
    var navigationBarColor: String? = null,
    var navigationBarDividerColor: String? = null,
    internal val transition: String = "slide"
)
