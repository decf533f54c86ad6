// Stand-in for the UI compat library's action-mode callback wrapper: it passes each call on.
package compat

import android.view.ActionMode
import android.widget.TextView

class ActionModeCallbackWrapper(val callback: ActionMode.Callback, val view: TextView) : ActionMode.Callback by callback
