// Stand-in for Hotwire Native's NavigatorConfiguration.
package dev.hotwire.navigation.navigator

class NavigatorConfiguration
