/*
 * Registers the file download route handler when the app starts, so every routed visit checks it
 * first; MainActivity adds nothing to HotwireActivity.
 */
package au.com.lorlevel.assetfox

import android.app.Application

import dev.hotwire.navigation.activities.HotwireActivity
import dev.hotwire.navigation.routing.Hotwire

class AssetFoxApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Hotwire.registerRouteDecisionHandlers(FileDownloadRouteDecisionHandler())
    }
}

class MainActivity : HotwireActivity()
