/*
 * Maps the keys given to the runtime back to core Pageview objects, taking one lock per call.
 * Storing through removedKeys also evicts every entry whose session differs from the new
 * pageview's session. As a result, all entries always share the session of the newest pageview.
 */
package bridge

import pageviews.Pageview

/**
 * The pageviews handed to the runtime, each under the pageviewKey it was given. Keys are kept in
 * the order they were stored, oldest first.
 */
class PageviewCache {
    private val pageviews = LinkedHashMap<String, Pageview>()

    @Synchronized
    fun find(key: String): Pageview? = pageviews[key]

    /**
     * Pageviews are matched by identity.
     */
    @Synchronized
    fun keyOf(pageview: Pageview): String? = pageviews.entries.firstOrNull { it.value === pageview }?.key

    /**
     * Returns those of keys that were held, now removed.
     */
    @Synchronized
    fun removeDeadKeys(keys: List<String>): List<String> = keys.filter { pageviews.remove(it) != null }

    /**
     * Stores pageview under key and returns the keys of every pageview of another session, now
     * removed, oldest first. An ended session's pageview can't go on new events.
     */
    @Synchronized
    fun removedKeys(pageview: Pageview, key: String): List<String> {
        // For example, with keys a and b of session 1 stored, storing c of session 2 returns [a,
        // b] and leaves only c. Storing an existing key again replaces its pageview in place.
        val removed = pageviews.filterValues { it.sessionId != pageview.sessionId }.keys.toList()
        removed.forEach { pageviews.remove(it) }
        pageviews[key] = pageview
        return removed
    }
}
