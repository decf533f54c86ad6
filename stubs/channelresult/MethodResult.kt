// Stand-in for the Flutter engine's method result: the host answers a call through it.
package channelresult

interface MethodResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}
