// Stand-in for the crypto library's MAC key: its key data carries the secret bytes.
package mac

import secret.SecretBytes

class MacKey(val keyData: KeyData) {

    class KeyData(val value: SecretBytes)
}
