package usbprinter

/** Codec helper handed to the six-argument constructor; nothing reads it. */
class CodecHelper
