// Stand-in for the analytics core's runtime bridge contract, which cannot be had here.
package io.heap.core.api.plugin.contract

import activity.ActivityInfo
import io.heap.core.Options
import java.util.Date
import pageviews.Pageview

/**
 * Lifecycle events the core sends to another runtime. Each call runs as a coroutine.
 */
interface RuntimeBridge {
    suspend fun onSessionStart(sessionId: String, javascriptEpochTimestamp: Date, foregrounded: Boolean)

    suspend fun onStartRecording(options: Options)

    suspend fun onStopRecording()

    suspend fun onApplicationForegrounded(javascriptEpochTimestamp: Date)

    suspend fun onApplicationBackgrounded(javascriptEpochTimestamp: Date)

    suspend fun onActivityForegrounded(activity: ActivityInfo, timestamp: Date)

    /**
     * Asks the runtime for a pageview of the new session that stands in for pageview.
     */
    suspend fun reissuePageview(pageview: Pageview, sessionId: String, javascriptEpochTimestamp: Date): Pageview?
}
