/*
 * Three outcomes: Success carries a path, Failure a possibly null error message, and Empty carries
 * neither.
 */
package cn.lanrivio.sdk.ads

sealed class ImageSaveResult {
    data class Success(val path: String) : ImageSaveResult()
    data class Failure(val error: String?) : ImageSaveResult()
    object Empty : ImageSaveResult()
}
