/*
 * Records each queued download's MIME type under its download id; tracking an id again replaces
 * the earlier type.
 */
package au.com.lorlevel.assetfox

object FileDownloads {
    val mimeTypes = mutableMapOf<Long, String>()

    fun track(downloadId: Long, mimeType: String) = mimeTypes.put(downloadId, mimeType)
}
