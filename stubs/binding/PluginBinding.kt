// Stand-in for the Flutter engine's plugin binding; nothing reads it.
package binding

class PluginBinding
