/*
 * Wraps a single Int value, with no further behaviour.
 */
package app.util

class Preset(val value: Int)
