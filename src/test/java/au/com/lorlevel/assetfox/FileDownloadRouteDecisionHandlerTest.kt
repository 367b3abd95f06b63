/*
 * Runs the download route handler under Robolectric against a real MainActivity. It checks that
 * file links are cancelled as navigations and queued with DownloadManager, that plain page links
 * navigate, and that a missing DownloadManager shows a failure toast.
 */
package au.com.lorlevel.assetfox

import android.app.DownloadManager
import android.content.Context
import android.webkit.CookieManager
import dev.hotwire.navigation.routing.Hotwire
import dev.hotwire.navigation.routing.Router.Decision
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.setupActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow.extract
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast

@RunWith(RobolectricTestRunner::class)
class FileDownloadRouteDecisionHandlerTest {
    private val activity = setupActivity(MainActivity::class.java)

    private fun visit(url: String) = Hotwire.route(url, activity)

    /**
     * Requires the visit to be cancelled. It relies on mutableMapOf keeping insertion order, so
     * the last entry is the download just tracked. The request that Robolectric's DownloadManager
     * stored under that id must carry the same MIME type, and its shadow is returned for further
     * checks.
     */
    private fun download(url: String) = assertEquals(Decision.CANCEL, visit(url)).let {
        val (id, mimeType) = FileDownloads.mimeTypes.entries.last()
        shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(id))
            .also { assertEquals(mimeType, it.mimeType) }
    }

    @Test
    fun `file links download`() {
        // Set before the download so the cookie-header check below can see it forwarded on the
        // request.
        CookieManager.getInstance().setCookie("https://a.com", "k=v")
        with(download("https://a.com/q3.pdf")) {
            assertEquals("application/pdf", mimeType)
            assertTrue("$destination".endsWith("/Download/$title") && title.matches(Regex("q3-\\d+\\.pdf")))
            assertEquals("AssetFox", description)
            assertTrue(requestHeaders.contains(android.util.Pair("Cookie", "k=v")))
            assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, notificationVisibility)
        }
        assertEquals("Downloading…", getTextOfLatestToast())
        // A URL with no file name, only format=apk, expects a generated asset-fox name with a
        // numeric part and the apk extension.
        assertTrue(download("https://a.com/?format=apk").title.matches(Regex("asset-fox-\\d+\\.apk")))
    }

    @Test
    fun `a page link navigates`() = assertEquals(Decision.NAVIGATE, visit("https://a.com/q3"))

    @Test
    fun `with no DownloadManager it fails`() {
        // With the download service gone, the link must still be cancelled rather than navigated,
        // and the failure toast replaces the progress toast.
        extract<ShadowContextImpl>(activity.baseContext).removeSystemService(Context.DOWNLOAD_SERVICE)
        assertEquals(Decision.CANCEL, visit("https://a.com/q3.pdf"))
        assertEquals("The download failed.", getTextOfLatestToast())
    }
}
