// Stand-in for the Flutter engine's method call: a method name and its arguments.
package channelcall

class MethodCall(val method: String, val arguments: Any?) {

    /** The value under [key] when the arguments are a map, else null. */
    fun argument(key: String): Any? = (arguments as? Map<*, *>)?.get(key)
}
