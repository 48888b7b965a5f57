/*
 * Makes grey test bitmaps and runs the image processor initializer under Robolectric, reporting
 * how it ended. picture fills a packed pixel array from the level function and copies it into a
 * new bitmap, and card gives picture one level inside the rectangle and another outside it.
 */
package com.norrilin.acuantimagepreparation

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import com.norrilin.acuantcommon.initializer.INorrilinPackageCallback
import com.norrilin.acuantcommon.initializer.SecureAuthorizations
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantimagepreparation.initializer.ImageProcessorInitializer
import org.robolectric.RuntimeEnvironment

/** A grey picture whose level at each pixel the function gives. */
fun picture(width: Int, height: Int, level: (x: Int, y: Int) -> Int): Bitmap {
    val pixels = IntArray(width * height) { i ->
        val grey = level(i % width, i / width)
        Color.rgb(grey, grey, grey)
    }
    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
        // The stride equals width because the rows are packed with no gap between them.
        setPixels(pixels, 0, width, 0, 0, width, height)
    }
}

/** A card at one grey level on a background at another. */
fun card(width: Int, height: Int, card: Rect, cardLevel: Int = 200, background: Int = 30) =
    picture(width, height) { x, y -> if (card.contains(x, y)) cardLevel else background }

/** Initializes the library as the package loader does; gives the errors of a failure, else null. */
fun initialize(secureAuthorizations: SecureAuthorizations?): List<Error>? {
    val credential = Credential.get()
    credential.secureAuthorizations = secureAuthorizations
    // This error stays only if neither callback runs before initialize returns, since a callback
    // made after that is never seen.
    var outcome: List<Error>? = listOf(Error(0, "no callback"))
    ImageProcessorInitializer().initialize(credential, RuntimeEnvironment.getApplication(), object : INorrilinPackageCallback {
        override fun onInitializeSuccess() { outcome = null }
        override fun onInitializeFailed(errors: List<Error>) { outcome = errors }
    })
    return outcome
}
