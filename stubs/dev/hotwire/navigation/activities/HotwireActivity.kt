// Stand-in for Hotwire Native's HotwireActivity.
package dev.hotwire.navigation.activities

abstract class HotwireActivity : android.app.Activity()
