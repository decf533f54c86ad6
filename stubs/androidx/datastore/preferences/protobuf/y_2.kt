// Stand-in for the preferences protobuf runtime's error on bytes that are not valid UTF-8.
package androidx.datastore.preferences.protobuf

import java.io.IOException

class y_2(message: String) : IOException(message)
