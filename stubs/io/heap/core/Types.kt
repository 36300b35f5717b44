// Stand-in for the analytics core's call types, which cannot be had here.
package io.heap.core

/**
 * The options map startRecording got.
 */
class Options(val values: Map<String, Any>)

/**
 * An element the user interacted with, or the target of a pageview.
 */
data class Node(val nodeName: String, val nodeText: String?)

/**
 * The view an event happened in.
 */
data class ViewContext(val name: String)
