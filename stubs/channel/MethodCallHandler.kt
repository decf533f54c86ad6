// Stand-in for the Flutter engine's method-channel handler type: the host hands each call to it.
package channel

import channelcall.MethodCall
import channelresult.MethodResult

interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}
