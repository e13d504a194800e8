// Stand-in for the Firebase SDK's precondition checks.
package checks

object Checks {
    fun checkNotEmpty(value: String?, message: String) = require(!value.isNullOrEmpty()) { message }
}
