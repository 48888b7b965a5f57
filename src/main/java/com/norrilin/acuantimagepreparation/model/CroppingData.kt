package com.norrilin.acuantimagepreparation.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import org.json.JSONObject

/**
 * Wrapper class for the image data to be cropped
 *
 */

class CroppingData {
   /**
    * Only the url constructor replaces this placeholder.
    */
   internal var captureType: String = "NOT SPECIFIED (implementer used deprecated constructor that lacks this data)"
   @Deprecated("Use of this variable is no longer supported. Please use the correct constructor. This variable will be made internal soon.")
   @JvmField
   var image: Bitmap? = null

    /**
     * Read bytes from file and delete the file once it has been read
     *
     * @return byte array of the image data
     */
    private fun readFromFile(file: File): ByteArray {
        // A read failure is only logged. The file is then kept, and the array may be returned
        // partly or wholly zero-filled.
        val bytes = ByteArray(file.length().toInt())
        try {
            BufferedInputStream(FileInputStream(file)).use { buf -> buf.read(bytes, 0, bytes.size) }
            file.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bytes
    }

    @Deprecated(
        "Please pass the URL returned from the camera by NORRILIN_EXTRA_IMAGE_URL. This constructor will be removed soon.",
        ReplaceWith("CroppingData(imageUrlString = /*url from camera*/)")
    )
    constructor()

    /**
     * @param image image to be used for cropping with respect to points. Unsafe. This constructor has been deprecated. Please pass url of image in constructor.
     */
    @Deprecated(
            "Please pass the URL returned from the camera by NORRILIN_EXTRA_IMAGE_URL instead of turning it into a bitmap. This maintains camera metadata about the capture. This constructor will be made internal soon.",
        ReplaceWith("CroppingData(imageUrlString = /*url from camera*/)")
    )
    constructor(image: Bitmap?) {
        this.image = image
    }


    /**
     * @param imageUrlString String url of image location.
     */
     constructor(imageUrlString: String){
        // If the file doesn't exist, image stays null and captureType keeps its placeholder.
        val file = File(imageUrlString)
        if (file.exists()) {
            // The default is MANUAL. It is replaced only by a non-null captureType field in the
            // EXIF image description JSON.
            captureType="MANUAL"
            val exif = ExifInterface(file.absolutePath)
            val jsonString = exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION)
            if (jsonString != null) {
                // Malformed JSON is logged and ignored, leaving captureType as MANUAL.
                try {
                    val json = JSONObject(jsonString)
                    if (!json.isNull("captureType")) {
                        captureType = json.getString("captureType")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Image Description was not in proper json format.")
                    e.printStackTrace()
                }
            }
            // readFromFile deletes the file once read, so the same url cannot be loaded again.
            val bytes = readFromFile(file)
            image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

        }
    }

    companion object {
        private  const val TAG="CroppingData"
    }
}
