// Stand-in for the database plugin's result callback.
package callback

interface ResultCallback {
    fun success(result: Any?)

    fun error(value: Any?, code: String?)
}
