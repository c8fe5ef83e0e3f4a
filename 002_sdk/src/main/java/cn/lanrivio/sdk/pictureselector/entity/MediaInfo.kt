/*
 * What FileUriUtil.loadMediaInfo reads from a media file: MIME type, size in pixels, duration and
 * rotation. Fields it cannot read keep these defaults.
 */
package cn.lanrivio.sdk.pictureselector.entity

class MediaInfo {
    var mimeType: String? = null
    var width: Int = 0
    var height: Int = 0
    var duration: Long = 0
    var orientation: Int = 0
}
