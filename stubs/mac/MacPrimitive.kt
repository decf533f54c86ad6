// Stand-in for the crypto library's MAC primitive type (a marker: no caller uses a member).
package mac

interface MacPrimitive
