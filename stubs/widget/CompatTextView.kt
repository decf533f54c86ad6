// Stand-in for the UI compat library's text view.
package widget

import android.content.Context
import android.widget.TextView

open class CompatTextView(context: Context) : TextView(context)
