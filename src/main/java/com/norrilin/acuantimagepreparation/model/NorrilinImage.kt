package com.norrilin.acuantimagepreparation.model

import android.graphics.Bitmap
import androidx.exifinterface.media.ExifInterface
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream

class NorrilinImage internal constructor(val image: Bitmap, internal val url: String) {

    // DPI value of the image
    var dpi: Int = 0
        internal set

    // true if image possesses correct aspect ratio for processing
    var isCorrectAspectRatio: Boolean = false
        internal set

    var isPassport: Boolean = false
        internal set
    var aspectRatio: Float = 0F
        internal set

    var sharpness: Int = -1
        internal set
    // -1: There was an error in obtaining metrics, 0: No Glare, 1: Mild Glare - Still Readable, 2: Severe Glare - Not Readable
    var glare: Int = -1
        internal set

    // Metadata that is part of JPEG
    internal var exifInterface: ExifInterface? = null
    val rawBytes: ByteArray
        get() = combinedBytes

    /**
     * Pending EXIF edits are saved to the file first, so the bytes read back include metadata
     * changed through exifInterface.
     */
    private val combinedBytes: ByteArray
        get() {
            // Save any changes made to the exif data
            exifInterface?.saveAttributes()
            return readFromFile()
        }

    // Reads the metadata of the image at url
    init {
        exifInterface = ExifInterface(url)

    }


    /**
     * Read bytes from url
     *
     * @return byte array of the image data
     */
    private fun readFromFile(): ByteArray {
        val file = File(url)
        // A missing file has length 0, which gives an empty array. The length is truncated to Int.
        val bytes = ByteArray(file.length().toInt())
        // A read failure is only logged, and the array is returned anyway.
        try {
            BufferedInputStream(FileInputStream(file)).use { buf -> buf.read(bytes, 0, bytes.size) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bytes
    }

    /**
     * Recycles image and deletes file
     */
    fun destroy() {
        // rawBytes re-reads url on every access, so deleting the file here also affects later
        // reads.
        image.recycle()
        exifInterface = null
        File(url).delete()
    }


}
