/*
 * An exception that carries an integer code along with its message and optional cause.
 */
package tv.vhx.util

open class ExceptionWithCode(val code: Int, message: String, cause: Exception? = null) : Exception(message, cause)
