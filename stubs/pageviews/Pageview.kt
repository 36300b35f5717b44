// Stand-in for the analytics core's pageview type, which cannot be had here.
package pageviews

/**
 * One tracked pageview of a session. Pageviews are compared by identity.
 */
class Pageview(val sessionId: String)
