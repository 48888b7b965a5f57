/*
 * Exercises each public image call under Robolectric on synthetic pictures, asserting the sizes,
 * corners, dpi and scores that ImageProcessing's arithmetic yields. Each case first initializes
 * with the grant it needs, and the grant tests check which calls throw IllegalStateException under
 * which flags. Because Credential is process-wide, the processing mode is reset before every test.
 */
package com.norrilin.acuantimagepreparation

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import com.norrilin.acuantcommon.initializer.SecureAuthorizations
import com.norrilin.acuantcommon.model.Authorizations
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantcommon.model.Image
import com.norrilin.acuantcommon.type.ProcessingMode
import com.norrilin.acuantimagepreparation.background.EvaluateImageListener
import com.norrilin.acuantimagepreparation.model.CroppingData
import com.norrilin.acuantimagepreparation.model.DetectData
import com.norrilin.acuantimagepreparation.model.NorrilinImage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NorrilinImagePreparationTest {
    private val basic = SecureAuthorizations(false, false, true)
    private val ozone = SecureAuthorizations(false, true, false)

    @Before
    fun resetProcessingMode() {
        // A mode set by one test would otherwise leak into the next; a fresh Authorizations
        // restores DataCapture.
        Credential.get().auth = Authorizations()
    }

    @Test
    fun cropCutsTheId1CardAndDataCaptureScalesItDownTo300Dpi() {
        initialize(basic)
        // The card is 1100 by 694, a ratio of 1.585, so it is read as ID1.
        val picture = card(1200, 800, Rect(50, 53, 1150, 747))
        Credential.get().auth.setDocumentProcessingMode(ProcessingMode.Authentication)
        val full = NorrilinImagePreparation.crop(CroppingData(picture))
        assertEquals(1100, full.image.width)
        assertEquals(694, full.image.height)
        // 1100 * 25.4 / 85.6 = 326.4 rounds to 326, and Authentication keeps the crop at that
        // size.
        assertEquals(326, full.dpi)
        assertFalse(full.isPassport)
        assertTrue(full.isCorrectAspectRatio)

        Credential.get().auth.setDocumentProcessingMode(ProcessingMode.DataCapture)
        val scaled = NorrilinImagePreparation.crop(CroppingData(picture))
        assertTrue(scaled.image.width < full.image.width)
        // Scaling by 300 / 326 gives 1012 by 639, and the recomputed dpi of 300.3 rounds to 300.
        assertEquals(300, scaled.dpi)
    }

    @Test
    fun detectGivesTheCornersOfAPassport() {
        initialize(basic)
        // The box is 250 by 176, which is exactly 125 / 88, so it is read as a passport.
        val found = NorrilinImagePreparation.detect(DetectData(card(400, 300, Rect(75, 62, 325, 238))))
        assertNull(found.error)
        assertArrayEquals(arrayOf(Point(75, 62), Point(325, 62), Point(325, 238), Point(75, 238)), found.points)
        assertTrue(found.isPassport)
        assertTrue(found.isCorrectAspectRatio)
    }

    @Test
    fun detectMrzFindsTheCharacterRowsAtTheFootOfTheDocumentAndCropMrzCutsThem() {
        initialize(ozone)
        val document = Rect(50, 44, 350, 255)
        val photo = Rect(70, 70, 150, 170)
        // two lines of 5-pixel characters, 3 pixels apart, from x 65 to 334
        val characters = { x: Int, y: Int -> x in 65 until 334 && (x - 65) % 8 < 5 && (y in 215 until 223 || y in 229 until 238) }
        // The background is 30, the paper 230, and the photo and characters 20.
        val picture = picture(400, 300) { x, y ->
            if (!document.contains(x, y)) 30 else if (photo.contains(x, y) || characters(x, y)) 20 else 230
        }
        val mrz = NorrilinImagePreparation.detectMrz(DetectData(picture))
        // Otsu on levels 20 and 230 gives 21. Rows 237 to 215 qualify, each with 170 dark pixels
        // spanning 269. The 6-row gap between the lines is within 211 / 20 = 10, and the scan
        // stops at row 204, before it reaches the photo.
        assertArrayEquals(arrayOf(Point(65, 215), Point(334, 215), Point(334, 238), Point(65, 238)), mrz.points)

        val cropped = NorrilinImagePreparation.cropMrz(CroppingData(picture), null)
        // 334 - 65 = 269 wide and 238 - 215 = 23 high.
        assertEquals(269, cropped.image.width)
        assertEquals(23, cropped.image.height)
        // a box that the caller gives is cut as it is
        val given = Image().apply { points = arrayOf(Point(10, 20), Point(50, 20), Point(50, 50), Point(10, 50)) }
        // Points the caller supplies are cut without any detection: 50 - 10 = 40.
        assertEquals(40, NorrilinImagePreparation.cropMrz(DetectData(picture), given).image.width)
    }

    @Test
    fun thresholdTurnsDarkBlackAndLightWhite() {
        initialize(ozone)
        val black = NorrilinImagePreparation.threshold(card(100, 50, Rect(0, 0, 50, 50), 60, 200))
        assertEquals(Color.BLACK, black.getPixel(10, 10))
        assertEquals(Color.WHITE, black.getPixel(80, 10))
        // A null bitmap fails in requireNotNull with IllegalArgumentException rather than
        // IllegalStateException.
        assertThrows(IllegalArgumentException::class.java) { NorrilinImagePreparation.threshold(null) }
    }

    @Test
    fun resizeKeepsTheAspectAndRefusesAWidthOfZero() {
        initialize(basic)
        val picture = card(400, 300, Rect(0, 0, 1, 1))
        val resized = NorrilinImagePreparation.resize(picture, 200)!!
        assertEquals(200, resized.width)
        assertEquals(150, resized.height)
        // A width of 0 gives null rather than an exception.
        assertNull(NorrilinImagePreparation.resize(picture, 0))
    }

    @Test
    fun sharpnessScoresASharpPictureAboveABlurredCopy() {
        initialize(basic)
        val sharp = picture(240, 240) { x, y -> if ((x / 3 + y / 3) % 2 == 0) 40 else 210 }
        // Shrinking to 40 pixels and enlarging again smears the 3-pixel checks, which lowers the
        // Laplacian variance.
        val blurred = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(sharp, 40, 40, true), 240, 240, true)
        val sharpScore = NorrilinImagePreparation.sharpness(sharp)
        assertTrue("$sharpScore", sharpScore > NorrilinImagePreparation.sharpness(blurred))
    }

    @Test
    fun glareTellsNoneFromSevere() {
        initialize(basic)
        assertEquals(0, NorrilinImagePreparation.glare(card(200, 100, Rect(20, 20, 180, 80))))
        assertEquals(2, NorrilinImagePreparation.glare(card(200, 100, Rect(20, 20, 180, 80), 255)))
    }

    @Test
    fun everyCallThrowsBeforeInitialization() {
        initialize(SecureAuthorizations(false, false, false))
        val picture = card(100, 100, Rect(10, 10, 90, 90))
        val listener = object : EvaluateImageListener {
            override fun onSuccess(image: NorrilinImage) {}
            override fun onError(error: Error) {}
        }
        // With no grant set, every call throws IllegalStateException before any image work,
        // whatever data type it is given.
        val calls = listOf<() -> Any?>(
            { NorrilinImagePreparation.evaluateImage(RuntimeEnvironment.getApplication(), CroppingData(picture), listener) },
            { NorrilinImagePreparation.crop(CroppingData(picture)) },
            { NorrilinImagePreparation.detect(CroppingData(picture)) },
            { NorrilinImagePreparation.detect(DetectData(picture)) },
            { NorrilinImagePreparation.detectMrz(CroppingData(picture)) },
            { NorrilinImagePreparation.detectMrz(DetectData(picture)) },
            { NorrilinImagePreparation.cropMrz(CroppingData(picture), null) },
            { NorrilinImagePreparation.threshold(picture) },
            { NorrilinImagePreparation.resize(picture, 50) },
            { NorrilinImagePreparation.sharpness(picture) },
            { NorrilinImagePreparation.glare(picture) },
        )
        for (call in calls) assertThrows(IllegalStateException::class.java) { call() }
    }

    @Test
    fun initializationWithoutSecureAuthorizationsFailsWithMinusOne() {
        initialize(SecureAuthorizations(false, false, false))
        // initialize(null) returns a single -1 error and leaves the calls throwing.
        val errors = initialize(null)!!
        assertEquals(-1, errors.single().errorCode)
        assertThrows(IllegalStateException::class.java) { NorrilinImagePreparation.sharpness(null) }
    }

    @Test
    fun theOzoneAndBasicFlagsGateIndependently() {
        val picture = card(100, 100, Rect(10, 10, 90, 90))
        initialize(ozone)
        // The ozone grant permits threshold but not sharpness.
        NorrilinImagePreparation.threshold(picture)
        assertThrows(IllegalStateException::class.java) { NorrilinImagePreparation.sharpness(picture) }

        // The basic grant permits the reverse.
        initialize(basic)
        NorrilinImagePreparation.sharpness(picture)
        assertThrows(IllegalStateException::class.java) { NorrilinImagePreparation.threshold(picture) }

        // chipExtract alone also permits threshold.
        initialize(SecureAuthorizations(true, false, false))
        NorrilinImagePreparation.threshold(picture)
    }

    @Test
    fun aPictureWithNoDocumentOrMrzGivesMinusSeven() {
        initialize(SecureAuthorizations(false, true, true))
        // A picture with no document yields -7 from crop, with no bitmap.
        val blank = card(300, 200, Rect(0, 0, 0, 0))
        val cropped = NorrilinImagePreparation.crop(CroppingData(blank))
        assertEquals(-7, cropped.error.errorCode)
        assertNull(cropped.image)
        // detectMrz falls back to the whole picture, finds no qualifying row, and reports -7.
        assertEquals(-7, NorrilinImagePreparation.detectMrz(DetectData(blank)).error.errorCode)
    }
}
