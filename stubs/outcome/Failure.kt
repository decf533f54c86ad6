// Stand-in for the standard library's failed result.
package outcome

class Failure(val exception: Throwable)
