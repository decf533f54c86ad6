package usbprinter

/** The checked values that [UsbPrinterPlugin.build] gives. */
class AesCtrHmacParameters(
    val aesKeySize: Int?,
    val hmacKeySize: Int?,
    val ivSize: Int?,
    val tagSize: Int?,
    val variant: HashType?,
    val hashType: HashType?,
)
