// Stand-in for Hotwire Native's VisitProposal.
package dev.hotwire.core.turbo.visit

class VisitProposal(val location: String)
