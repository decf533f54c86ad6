package usbprinter

/** Hash functions of the AES-CTR-HMAC parameters. */
enum class HashType { SHA1, SHA224, SHA256, SHA384, SHA512 }
