/*
 * Saves an image from a web page into a folder under external storage. An http address is
 * downloaded and re-encoded as PNG, while a base64 string such as a data URI is decoded and its
 * bytes are written unchanged. url2bitmap chooses the path by prefix, and each successful write
 * ends with a media-scanner broadcast. Failures show a toast instead of throwing, except that
 * savePicture lets base64 decoding errors reach its caller.
 */
package com.meltatec.children.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.util.Base64
import com.meltatec.children.QunYiApplication
import com.meltatec.children.R
import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class WebviewSavePictureUtils {

    companion object {
        /**
         * A null argument throws inside the try and ends in the failure toast, as do network and
         * decoding errors. The connection is closed in finally either way.
         */
        fun url2bitmap(picinfo: String?) {
            var bitmap:Bitmap? = null
            var conn: HttpURLConnection? = null
            try {
                if (picinfo!!.startsWith("http")){
                    val url = URL(picinfo)
                    conn = url.openConnection() as HttpURLConnection
                    val length = conn.contentLength// 获得长度
                    // 建立链接
                    conn.connect()
                    // 获得图像的输入流
                    val input = conn.inputStream
                    // The buffer is sized to the whole body when the server reports a length. A
                    // value of -1 means unknown and falls back to the default size.
                    val bs = if (length > 0) BufferedInputStream(input, length) else BufferedInputStream(input)
                    bitmap = BitmapFactory.decodeStream(bs)

                    bs.close()
                    input.close()
                    // decodeStream returns null for data it cannot decode, and that case is
                    // skipped without a toast.
                    if (bitmap != null)
                        save2Album(bitmap)
                }else{
                    savePicture(picinfo)
                }
            }catch (e: Exception){
                ToastUtils.showShort("保存失败")
                e.printStackTrace()
            } finally {
                conn?.disconnect()
            }
        }
        private fun save2Album(bitmap: Bitmap){
            // mkdir creates only the last level, so the storage root must already exist. All three
            // save methods share this folder.
            val file =  File(Environment.getExternalStorageDirectory(),"示例应用")
            if (!file.exists()) {
                file.mkdir()
            }
            // Files are named by the current epoch milliseconds plus ".png".
            val timeStamp = System.currentTimeMillis().toString() + ".png"
            val dest = File(file, timeStamp)

            var out: FileOutputStream? = null
            try {
                out = FileOutputStream(dest)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
                out.close()
                // This runs only after the stream is closed, so the scanner sees the complete
                // file.
                onSaveSuccess(dest)
            }catch(e: IOException){
                e.printStackTrace()
                ToastUtils.showShort("保存失败")
            } finally {
                out?.close()
            }
        }
        private fun onSaveSuccess(imageFile: File) {
            // Asks the media scanner to index the file so that it shows up in galleries.
            val intent =
                Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile))

            QunYiApplication.appContext!!.sendBroadcast(intent)
            ToastUtils.showShort(StringUtils.getString(R.string.saveSuccess))
        }

        fun savePicture(base64DataStr: String) {
            // Keeps only what follows the first comma, so "data:image/png;base64,AAAA" yields
            // "AAAA". With no comma, indexOf gives -1 and the whole string is used.
            val base64Str = base64DataStr.substring(base64DataStr.indexOf(",") + 1, base64DataStr.length)

            val file =  File(Environment.getExternalStorageDirectory(),"示例应用")
            if (!file.exists()) {
                file.mkdir()
            }
            val timeStamp = System.currentTimeMillis().toString() + ".png"

            val dest = File(file, timeStamp)
            // Decoding runs outside the try, so malformed base64 throws IllegalArgumentException
            // to the caller. When the caller is url2bitmap, this ends in the failure toast.
            val decodeStr = Base64.decode(base64Str, Base64.DEFAULT)

            for (i in decodeStr.indices) {
                if (decodeStr[i] < 0) { // adding 256 and truncating to a byte leaves the value unchanged
                    decodeStr[i] = (decodeStr[i] + 256).toByte()
                }
            }
            var fos: FileOutputStream? = null

            try {
                fos = FileOutputStream(dest)
                fos.write(decodeStr)
                fos.flush()
                fos.close()

                onSaveSuccess(dest)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                ToastUtils.showShort("保存失败FileNotFoundException")
            } catch (e: IOException) {
                e.printStackTrace()
                ToastUtils.showShort("保存失败")
            } finally {
                fos?.close()
            }
        }

        /**
         * Takes the same steps as savePicture but returns the saved file's path. On success it
         * broadcasts without a toast, and it returns null after a write failure.
         */
        fun savePictureUrl(base64DataStr: String): String? {
            val base64Str = base64DataStr.substring(base64DataStr.indexOf(",") + 1, base64DataStr.length)

            val file =  File(Environment.getExternalStorageDirectory(),"示例应用")
            if (!file.exists()) {
                file.mkdir()
            }
            val timeStamp = System.currentTimeMillis().toString() + ".png"

            val dest = File(file, timeStamp)


            val decodeStr = Base64.decode(base64Str, Base64.DEFAULT)

            for (i in decodeStr.indices) {
                if (decodeStr[i] < 0) { // adding 256 and truncating to a byte leaves the value unchanged
                    decodeStr[i] = (decodeStr[i] + 256).toByte()
                }
            }
            var fos: FileOutputStream? = null

            try {
                fos = FileOutputStream(dest)
                fos.write(decodeStr)
                fos.flush()
                fos.close()


                val intent =
                    Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest))
                QunYiApplication.appContext!!.sendBroadcast(intent)

                return dest.toString()

            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                ToastUtils.showShort("保存失败FileNotFoundException")
            } catch (e: IOException) {
                e.printStackTrace()
                ToastUtils.showShort("保存失败")
            } finally {
                fos?.close()
            }
            return null
        }
    }
}
