// Stand-in for the UI compat library's colour-resource helper: the lock around colour lookups.
package resources

object ColorRes {
    @JvmField
    val lock = Any()
}
