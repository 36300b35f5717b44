// Stand-in for the analytics core's activity type, which cannot be had here.
package activity

/**
 * The activity that came to the foreground, by its class name.
 */
class ActivityInfo(val name: String)
