// Stand-in for the analytics core, which cannot be had here. It keeps its state in memory and,
// where the core would upload an event, writes it as one Logger.info line.
package io.heap.core

import activity.ActivityInfo
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import io.heap.core.api.plugin.contract.RuntimeBridge
import java.util.Date
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import logging.Logger
import pageviews.Pageview

/**
 * While not recording, every call but startRecording does nothing and every getter returns null.
 */
object Heap {
    private val bridges = mutableListOf<RuntimeBridge>()
    private val eventProperties = mutableMapOf<String, Any>()
    private val userProperties = mutableMapOf<String, Any>()
    private var recording = false
    private var environmentId: String? = null
    private var identity: String? = null
    private var userId: String? = null
    private var sessionId: String? = null
    private var currentPageview: Pageview? = null
    private var startedActivities = 0
    private var application: Application? = null

    fun startRecording(context: Context, environmentId: String, options: Options) {
        this.environmentId = environmentId
        recording = true
        if (userId == null) userId = UUID.randomUUID().toString()
        val application = context.applicationContext as Application
        if (application !== this.application) {
            application.registerActivityLifecycleCallbacks(lifecycle)
            this.application = application
        }
        notifyBridges { it.onStartRecording(options) }
        startSession()
    }

    fun stopRecording(deleteUser: Boolean) {
        if (!recording) return
        recording = false
        sessionId = null
        currentPageview = null
        if (deleteUser) {
            identity = null
            userId = null
            eventProperties.clear()
            userProperties.clear()
        }
        notifyBridges { it.onStopRecording() }
    }

    fun identify(identity: String) {
        if (recording) this.identity = identity
    }

    fun resetIdentity() {
        if (!recording) return
        identity = null
        userId = UUID.randomUUID().toString()
        val sessionId = startSession()
        val pageview = currentPageview ?: return
        // The bridges are asked in turn, and the first pageview one returns becomes current.
        launch {
            for (bridge in bridges.toList()) {
                val reissued = bridge.reissuePageview(pageview, sessionId, Date()) ?: continue
                currentPageview = reissued
                break
            }
        }
    }

    fun getIdentity(): String? = identity.takeIf { recording }

    fun getUserId(): String? = userId.takeIf { recording }

    fun getEnvironmentId(): String? = environmentId.takeIf { recording }

    fun getSessionId(): String? = sessionId.takeIf { recording }

    /**
     * In this stub a session never expires on inactivity; sessionId is only replaced by
     * startRecording or resetIdentity and cleared by stopRecording. While recording, sessionId is
     * therefore never null, so this returns the same value as getSessionId. In the core, a session
     * also ends after a period of inactivity, and this call starts a new one when that has
     * happened.
     */
    fun fetchSessionId(): String? = if (recording) sessionId ?: startSession() else null

    fun addEventProperties(properties: Map<String, Any>) {
        if (recording) eventProperties.putAll(properties)
    }

    fun removeEventProperty(name: String) {
        if (recording) eventProperties.remove(name)
    }

    fun clearEventProperties() {
        if (recording) eventProperties.clear()
    }

    fun addUserProperties(properties: Map<String, Any>) {
        if (recording) userProperties.putAll(properties)
    }

    fun track(event: String, properties: Map<String, Any>, processedAt: Date?, viewContext: ViewContext?, pageview: Pageview?) =
        upload("event $event", properties, processedAt, viewContext, pageview)

    fun trackInteraction(
        target: Node,
        nodes: List<Node>,
        callbackName: String?,
        timestamp: Date?,
        viewContext: ViewContext?,
        pageview: Pageview?,
        sourceProperties: Map<String, Any>,
    ) = upload("interaction with $target in $nodes, callback $callbackName", sourceProperties, timestamp, viewContext, pageview)

    fun trackInteraction(
        heartbeatID: String?,
        nodes: List<Node>,
        callbackName: String?,
        timestamp: Date?,
        viewContext: ViewContext?,
        pageview: Pageview?,
        sourceProperties: Map<String, Any>,
    ) = upload("interaction of heartbeat $heartbeatID in $nodes, callback $callbackName", sourceProperties, timestamp, viewContext, pageview)

    /**
     * Returns a new pageview of the current session, which becomes the current pageview.
     */
    fun trackPageview(target: Node, timestamp: Date?, viewContext: ViewContext?, pageviewKey: String): Pageview? {
        val sessionId = sessionId.takeIf { recording } ?: return null
        val pageview = Pageview(sessionId)
        upload("pageview $pageviewKey of $target", emptyMap(), timestamp, viewContext, pageview)
        currentPageview = pageview
        return pageview
    }

    fun addRuntimeBridge(bridge: RuntimeBridge) {
        bridges.add(bridge)
    }

    private fun upload(what: String, properties: Map<String, Any>, time: Date?, viewContext: ViewContext?, pageview: Pageview?) {
        if (!recording) return
        Logger.info(
            "Tracked $what with properties ${eventProperties + properties} at ${(time ?: Date()).time}, " +
                "view ${viewContext?.name}, pageview of session ${pageview?.sessionId}, " +
                "user $userId, identity $identity, user properties $userProperties.",
        )
    }

    private fun startSession(): String {
        val sessionId = UUID.randomUUID().toString()
        this.sessionId = sessionId
        val foregrounded = startedActivities > 0
        notifyBridges { it.onSessionStart(sessionId, Date(), foregrounded) }
        return sessionId
    }

    private fun notifyBridges(callback: suspend (RuntimeBridge) -> Unit) {
        bridges.toList().forEach { bridge -> launch { callback(bridge) } }
    }

    /**
     * Runs block as a coroutine on the calling thread until its first suspension.
     */
    private fun launch(block: suspend () -> Unit) {
        block.startCoroutine(
            Continuation(EmptyCoroutineContext) { result ->
                result.exceptionOrNull()?.let { Logger.error("A runtime bridge callback failed.", throwable = it) }
            },
        )
    }

    private val lifecycle =
        object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (startedActivities++ == 0 && recording) notifyBridges { it.onApplicationForegrounded(Date()) }
            }

            override fun onActivityResumed(activity: Activity) {
                if (recording) notifyBridges { it.onActivityForegrounded(ActivityInfo(activity.javaClass.name), Date()) }
            }

            override fun onActivityStopped(activity: Activity) {
                if (--startedActivities == 0 && recording) notifyBridges { it.onApplicationBackgrounded(Date()) }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
        }
}
