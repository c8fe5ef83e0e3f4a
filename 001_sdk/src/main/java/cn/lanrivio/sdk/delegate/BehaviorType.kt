/*
 * The player behaviours reported to the loggers: role events (login, creation, level reached) and the
 * tutorial, content-view and search events that the trackers map to their own event names.
 */
package cn.lanrivio.sdk.delegate

enum class BehaviorType {
    ROLE_LOGIN,
    CREATE_ROLE,
    LEVEL_ACHIEVED,
    TUTORIAL_COMPLETE,
    CONTENT_VIEW,
    SEARCH
}
