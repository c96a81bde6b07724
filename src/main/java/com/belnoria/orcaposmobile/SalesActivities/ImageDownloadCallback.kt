/*
 * Writes a downloaded image to logo.png in the productsFile directory by decoding the response
 * body to a bitmap and re-encoding it as PNG. Failures are only printed and are never reported to
 * the caller.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import java.io.File
import java.io.FileOutputStream

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ImageDownloadCallback(private val productsFile: File) : Callback<ResponseBody> {
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        Log.e("Error ", t.message.toString())
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        try {
            val options = BitmapFactory.Options()
            options.inSampleSize = 1
            // use closes the body once it is decoded; a null body or an undecodable stream throws
            // here and ends in the outer catch.
            val bitmap = response.body()!!.use { BitmapFactory.decodeStream(it.byteStream(), null, options) }!!
            val file = File(productsFile, "logo.png")
            val fos = FileOutputStream(file)
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
            } catch (e: Exception) {
                // A failed write removes the partial logo.png before the exception is rethrown.
                fos.close()
                file.delete()
                throw e
            }
            fos.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
