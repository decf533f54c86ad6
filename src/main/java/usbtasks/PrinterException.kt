package usbtasks

/** A failed print job; [code] is the error code that the Flutter side receives. */
class PrinterException(val code: String, message: String) : Exception(message)
