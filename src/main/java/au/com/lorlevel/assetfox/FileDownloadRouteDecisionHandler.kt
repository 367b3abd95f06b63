/*
 * Intercepts Hotwire visits whose URL path ends in a known extension, or whose format query
 * parameter names one, and turns them into system DownloadManager downloads instead of WebView
 * navigations. The TYPES map drives both this detection and the saved file's name. handle works
 * out the MIME type again, builds a request that carries the WebView's cookies and saves into the
 * public Downloads folder, then enqueues it and records the id with FileDownloads. Every link it
 * handles returns CANCEL, so the WebView never opens the file itself.
 */
package au.com.lorlevel.assetfox

import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.CookieManager
import android.widget.Toast

import androidx.core.content.ContextCompat

import dev.hotwire.core.turbo.visit.VisitProposal
import dev.hotwire.navigation.activities.HotwireActivity
import dev.hotwire.navigation.navigator.NavigatorConfiguration
import dev.hotwire.navigation.routing.Router

/**
 * Sends file-shaped links (PDFs and APKs) to the system DownloadManager instead of a WebView
 * navigation. Matches by file type only.
 */
class FileDownloadRouteDecisionHandler : Router.RouteDecisionHandler {

    override val name: String = "file-download"

    override fun matches(proposal: VisitProposal, configuration: NavigatorConfiguration): Boolean =
        typeFor(proposal.location) != null

    override fun handle(
        proposal: VisitProposal,
        configuration: NavigatorConfiguration,
        activity: HotwireActivity
    ): Router.Decision {
        val location = proposal.location
        // The type is worked out again here instead of being taken from matches, and a URL with no
        // known type falls back to NAVIGATE.
        val mimeType = typeFor(location) ?: return Router.Decision.NAVIGATE
        val downloadManager = ContextCompat.getSystemService(activity, DownloadManager::class.java)
        // Without a DownloadManager the visit is still cancelled, so the link does nothing beyond
        // showing the failure toast.
        if (downloadManager == null) {
            Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_LONG).show()
            return Router.Decision.CANCEL
        }
        val fileName = fileName(location, mimeType)

        val request = DownloadManager.Request(Uri.parse(location)).apply {
            // Forward the WebView's cookies for this URL so a session-gated file downloads.
            CookieManager.getInstance().getCookie(location)?.let { addRequestHeader("Cookie", it) }
            setMimeType(mimeType)
            setTitle(fileName)
            setDescription(activity.getString(R.string.app_name))
            // Show the download's notification while running and after completion.
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        }
        // Any enqueue failure is logged and reported by a toast, and the visit is cancelled either
        // way.
        try {
            val downloadId = downloadManager.enqueue(request)
            Log.i("AssetFox", "Enqueued $mimeType download $downloadId for $location")
            FileDownloads.track(downloadId, mimeType)
            Toast.makeText(activity, R.string.downloading, Toast.LENGTH_SHORT).show()
        } catch (error: Exception) {
            Log.w("AssetFox", "Could not enqueue the download: ${error.javaClass.name}: ${error.message}")
            Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_LONG).show()
        }
        return Router.Decision.CANCEL
    }

    /** The file type this link points at, or null to leave it to normal navigation. */
    private fun typeFor(location: String): String? {
        val uri = Uri.parse(location)
        val path = uri.path.orEmpty()
        // A missing parameter gives null, and calling equals on a null String returns false, so
        // then only the path test counts.
        val formatQuery = uri.getQueryParameter("format")
        // TYPES keeps its insertion order, so the first matching entry wins:
        // "/report.pdf?format=apk" gives application/pdf.
        return TYPES.firstNotNullOfOrNull { (extension, type) ->
            if (path.endsWith(".$extension", ignoreCase = true) ||
                formatQuery.equals(extension, ignoreCase = true)
            ) type else null
        }
    }

    /** A timestamped name from the last path segment, with the extension for the MIME type. */
    private fun fileName(url: String, mimeType: String): String {
        // The mimeType always comes from TYPES values through typeFor, so this reverse lookup
        // always finds a key.
        val extension = TYPES.entries.first { it.value == mimeType }.key
        // removeSuffix is case-sensitive: "/docs/Manual.pdf" gives "Manual-<millis>.pdf", but
        // "Manual.PDF" becomes "Manual.PDF-<millis>.pdf". A URL such as "/export?format=pdf" gives
        // "export-<millis>.pdf", and an empty path gives "asset-fox".
        val base = Uri.parse(url).lastPathSegment.orEmpty().removeSuffix(".$extension")
            .ifBlank { "asset-fox" }
        return "$base-${System.currentTimeMillis()}.$extension"
    }

    companion object {
        /** extension → MIME type; also the file types this handler intercepts at all. */
        private val TYPES = mapOf(
            "pdf" to "application/pdf",
            "apk" to "application/vnd.android.package-archive"
        )
    }
}
