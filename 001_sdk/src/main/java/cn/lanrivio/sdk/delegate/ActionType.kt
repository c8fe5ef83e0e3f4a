/*
 * The account actions reported to the loggers: a new registration or a login.
 */
package cn.lanrivio.sdk.delegate

enum class ActionType {
    REGISTRATION,
    LOGIN
}
