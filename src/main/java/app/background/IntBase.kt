/*
 * An open base class that holds one fixed int value for its subclasses.
 */
package app.background

open class IntBase(@JvmField val value: Int)
