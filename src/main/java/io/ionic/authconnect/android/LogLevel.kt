/*
 * The level is set in the config and handed to Logger by AuthConnect.init.
 */
package io.ionic.authconnect.android

enum class LogLevel {
    NONE,
    DEBUG,
    ERROR
}
