/*
 * The camera is opened on a preview surface, and the luminance plane of each preview frame goes to
 * a ZXing reader limited to QR codes. A picture picked from the album takes the same decode path
 * as RGB pixels. The camera exists only between surfaceCreated and surfaceDestroyed. The first
 * successful decode releases the camera, returns the text and finishes the screen.
 */
package com.meltatec.children.add.zxing

import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Button

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.meltatec.children.R
import com.meltatec.children.base.BaseActivity
import com.meltatec.children.utils.ToastUtils

/**
 * QR code scanner: ZXing reads the frames of the device's camera preview, or a picture picked with
 * the album button. The text found is the result (extra "result"; the page's scan asks with
 * request 1) and the screen closes.
 */
class CaptureActivity : BaseActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    private var camera: Camera? = null
    /**
     * This is set once when the camera opens, and onPreviewFrame ignores frames until then.
     */
    private var frameSize: Camera.Size? = null
    private val reader = MultiFormatReader()

    override fun setLayoutId(): Int {
        return R.layout.activity_capture
    }

    override fun initData() {
        // decodeWithState reuses the hints set here, so they are not rebuilt for each frame.
        reader.setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
    }

    override fun initView() {
        findViewById<SurfaceView>(R.id.sv_capture).holder.addCallback(this)
        findViewById<Button>(R.id.bt_capture_album).setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), ALBUM)
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            // Camera.open() returns null when there is no back-facing camera, so camera 0 is tried
            // next; a failure at any step releases what was opened and shows a toast.
            val opened = Camera.open() ?: Camera.open(0)
            camera = opened
            frameSize = opened.parameters.previewSize
            // Only the on-screen preview is rotated; the bytes given to onPreviewFrame keep the
            // sensor's orientation.
            opened.setDisplayOrientation(90)
            opened.setPreviewDisplay(holder)
            opened.setPreviewCallback(this)
            opened.startPreview()
        } catch (e: Exception) {
            release()
            ToastUtils.showShort(R.string.capture_no_camera)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        release()
    }

    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        val size = frameSize ?: return
        // The default preview format begins with width times height luminance bytes, so shorter
        // buffers are skipped; a 640x480 preview needs at least 307200 bytes.
        if (data != null && data.size >= size.width * size.height) {
            decode(PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != ALBUM || resultCode != RESULT_OK || uri == null) {
            return
        }
        // The stream is closed after decoding; a null stream and an image that cannot be decoded
        // both end in a null bitmap and the toast.
        val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        if (bitmap == null) {
            ToastUtils.showShort(R.string.capture_none)
            return
        }
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        if (!decode(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))) {
            ToastUtils.showShort(R.string.capture_none)
        }
    }

    /** Reads a QR code from the picture; when one is found it is the result and the screen closes. */
    private fun decode(source: LuminanceSource): Boolean {
        // A failed read throws a ReaderException and gives null; reset runs after every attempt,
        // found or not.
        val text = try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            null
        } finally {
            reader.reset()
        }
        if (text == null) {
            return false
        }
        // The camera is released before finishing, so no later preview frame reaches decode after
        // the result is set.
        release()
        setResult(RESULT_OK, Intent().putExtra("result", text))
        finish()
        return true
    }

    private fun release() {
        // The callback is cleared before stopping so no frame arrives during stop or release; each
        // call is null-safe, so release can run twice, as it does when surfaceDestroyed follows a
        // decode.
        camera?.setPreviewCallback(null)
        camera?.stopPreview()
        camera?.release()
        camera = null
    }

    companion object {
        /**
         * This is the request code for the album picker, and onActivityResult ignores any other
         * code.
         */
        private const val ALBUM = 2
    }
}
