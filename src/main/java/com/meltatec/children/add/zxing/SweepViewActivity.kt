package com.meltatec.children.add.zxing

/**
 * The scanner the page's QRCode opens (with no request for a result): CaptureActivity's screen.
 */
class SweepViewActivity : CaptureActivity()
