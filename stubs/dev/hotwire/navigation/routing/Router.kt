// Stand-in for Hotwire Native's routing.
package dev.hotwire.navigation.routing

import dev.hotwire.core.turbo.visit.VisitProposal
import dev.hotwire.navigation.activities.HotwireActivity
import dev.hotwire.navigation.navigator.NavigatorConfiguration

class Router {
    enum class Decision { NAVIGATE, CANCEL }

    interface RouteDecisionHandler {
        val name: String
        fun matches(proposal: VisitProposal, configuration: NavigatorConfiguration): Boolean
        fun handle(proposal: VisitProposal, configuration: NavigatorConfiguration, activity: HotwireActivity): Decision
    }
}

object Hotwire {
    private var handlers = listOf<Router.RouteDecisionHandler>()
    /**
     * This stub builds one NavigatorConfiguration with no arguments, whereas Hotwire Native's
     * takes a name, start location and host id.
     */
    private val configuration = NavigatorConfiguration()

    fun registerRouteDecisionHandlers(vararg handlers: Router.RouteDecisionHandler) {
        this.handlers = handlers.asList()
    }

    fun route(location: String, activity: HotwireActivity) = VisitProposal(location).let { proposal ->
        handlers.firstOrNull { it.matches(proposal, configuration) }?.handle(proposal, configuration, activity)
            ?: Router.Decision.NAVIGATE
    }
}
