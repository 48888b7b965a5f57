/*
 * Runs evaluateImage end to end under Robolectric, using JPEG camera files written to the app's
 * files directory. Each evaluation first initializes with the basic grant, then blocks on the
 * returned handle and idles the main looper before asserting on what the listener received. The
 * cases cover a full success with the EXIF metadata written into the result, then the -7 failures,
 * and finally how CroppingData reads the capture type.
 */
package com.norrilin.acuantimagepreparation

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Looper
import androidx.exifinterface.media.ExifInterface
import com.norrilin.acuantcommon.initializer.SecureAuthorizations
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantimagepreparation.background.EvaluateImageListener
import com.norrilin.acuantimagepreparation.model.CroppingData
import com.norrilin.acuantimagepreparation.model.NorrilinImage
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EvaluateImageTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Holds the last value each callback delivered. Nothing clears them automatically, so the
     * failure test resets error by hand.
     */
    private var result: NorrilinImage? = null
    private var error: Error? = null
    private val listener = object : EvaluateImageListener {
        override fun onSuccess(image: NorrilinImage) { result = image }
        override fun onError(error: Error) { this@EvaluateImageTest.error = error }
    }

    /** A camera file: the picture as a JPEG, with the description in its EXIF when one is given. */
    private fun cameraFile(picture: Bitmap, description: String?): String {
        val file = File.createTempFile("camera", ".jpg", context.filesDir)
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        if (description != null) {
            val exif = ExifInterface(file.path)
            exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, description)
            // Saving rewrites the JPEG with the description added.
            exif.saveAttributes()
        }
        return file.path
    }

    private fun evaluate(data: CroppingData, context: Context = this.context) {
        initialize(SecureAuthorizations(false, false, true))
        // get() waits for the background evaluation to finish.
        NorrilinImagePreparation.evaluateImage(context, data, listener).get()
        // Idling runs any work queued on the main looper, which can include the listener calls,
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun evaluateImageCropsScoresAndWritesTheResultsIntoTheJpeg() {
        // a light card with a band of fine stripes, for sharpness and moire to find
        val card = Rect(100, 74, 500, 326)
        // The card is 400 by 252 on a 600 by 400 picture with background level 30. Rows 150 to 249
        // alternate every 2 pixels, which is a period of 4.
        val picture = picture(600, 400) { x, y ->
            if (!card.contains(x, y)) 30 else if (y in 150 until 250 && x % 4 < 2) 120 else 200
        }
        val path = cameraFile(picture, """{"captureType":"AUTO"}""")
        val data = CroppingData(path)
        // The test expects CroppingData to have decoded the camera file and removed it.
        assertFalse(File(path).exists())
        assertEquals(600, data.image!!.width)
        assertEquals("AUTO", data.captureType)

        evaluate(data)
        val image = result!!
        assertNull(error)
        // 400 * 25.4 / 85.6 = 118.7 rounds to 119, and 400 / 252 = 1.587. Because 119 is under
        // 300, DataCapture does not scale the crop.
        assertEquals(119, image.dpi)
        assertEquals(1.587f, image.aspectRatio, 0.01f)
        assertFalse(image.isPassport)
        assertTrue(image.isCorrectAspectRatio)
        assertTrue(image.sharpness in 1..100)
        // The drawn levels stay at 200 or below, short of the 245 glare level.
        assertEquals(0, image.glare)

        val copy = File(context.cacheDir, "copy.jpg")
        // The result bytes are written back to a file so ExifInterface can read them.
        copy.writeBytes(image.rawBytes)
        val exif = ExifInterface(copy.path)
        assertEquals("Norrilin Android SDK 11.4.15", exif.getAttribute(ExifInterface.TAG_SOFTWARE))
        // This is the EXIF date-time pattern: year:month:day hour:minute:second.
        assertTrue(exif.getAttribute(ExifInterface.TAG_DATETIME)!!.matches(Regex("\\d{4}:\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        val description = JSONObject(exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION)!!)
        // The captureType from the camera file's description comes back lower-cased as a key under
        // device.
        assertEquals("AUTO", description.getJSONObject("device").getString("capturetype"))
        val cvml = description.getJSONObject("cvml")
        assertEquals("ID1", cvml.getJSONObject("cropping").getString("idsize"))
        assertEquals(NorrilinImagePreparation.getCvmlVersion(), cvml.getString("version"))
        // The 4-pixel stripes produce a positive moire score.
        assertTrue(cvml.getJSONObject("moire").getInt("normalized") > 0)

        image.destroy()
        // destroy deletes the file behind url.
        assertFalse(File(image.url).exists())
    }

    @Test
    fun withoutAnImageOrADocumentEvaluateImageEndsInOnError() {
        // With no image the result is -7, and nothing is left behind in the cache directory.
        evaluate(CroppingData())
        assertEquals(-7, error!!.errorCode)
        assertEquals(0, context.cacheDir.list()!!.size)

        error = null
        // With no drawn document the result is -7, and onSuccess is never called.
        evaluate(CroppingData(card(300, 200, Rect(0, 0, 0, 0))))
        assertEquals(-7, error!!.errorCode)
        assertNull(result)

        // the cropped JPEG can't be written: no cache directory
        error = null
        // The cache directory points at a folder that does not exist.
        val noCache = object : ContextWrapper(context) {
            override fun getCacheDir() = File(context.cacheDir, "missing")
        }
        evaluate(CroppingData(card(300, 200, Rect(50, 50, 250, 150))), noCache)
        // A failure to write the cropped JPEG is reported with the same -7.
        assertEquals(-7, error!!.errorCode)
        assertNull(result)
    }

    @Test
    fun croppingDataKeepsManualWithoutAReadableCaptureType() {
        val picture = card(120, 80, Rect(10, 10, 110, 70))
        // Without an EXIF description, or with one that does not parse as JSON, the capture type
        // stays MANUAL.
        assertEquals("MANUAL", CroppingData(cameraFile(picture, null)).captureType)
        assertEquals("MANUAL", CroppingData(cameraFile(picture, "{captureType")).captureType)
        // A missing file gives a null bitmap rather than an exception.
        assertNull(CroppingData(File(context.filesDir, "missing.jpg").path).image)
    }
}
