/*
 * Runs off the main thread to crop a captured image, save the crop as a JPEG in the app cache and
 * score it for sharpness, glare and moire. The scores, their timings and device details go into
 * the saved file's EXIF metadata as a JSON description. doInBackground either fills the image
 * field or sets the error field. onPostExecute then reads those fields to call onSuccess or
 * onError on the listener. The String result is always empty, so the outcome travels only through
 * the two fields.
 */
package com.norrilin.acuantimagepreparation.background

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantimagepreparation.NorrilinImagePreparation
import com.norrilin.acuantimagepreparation.model.NorrilinImage
import com.norrilin.acuantimagepreparation.model.CroppingData
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

class EvaluationTask(private val context: Context, private val data: CroppingData, private val listener: EvaluateImageListener) :AsyncTask<String, String, String>() {
    /**
     * Null means success. Each failure path sets it before doInBackground returns.
     */
    private var error: Error? = null
    /**
     * Reading this while it is unassigned throws, so it must only be read after a path that
     * assigns it.
     */
    private lateinit var image: NorrilinImage

    override fun doInBackground(vararg params: String?): String {
        // With no source bitmap there is nothing to crop, so it fails with the same error as a
        // failed crop.
        if (data.image == null) {
            error = Error(-7, "Could not crop image")
            return ""
        }

        // The pair holds the crop result first and its elapsed time second. The time is stored
        // later as cropping.elapsed.
        val detailedCropped = NorrilinImagePreparation.cropDetailed(data)
        val cropped = detailedCropped.first

        if (cropped.image != null) {
            // A random UUID name keeps tasks from overwriting each other's cached files.
            val file = File(context.cacheDir, UUID.randomUUID().toString() + ".jpg")

            try {
                // use closes the stream on every path. A false return from compress becomes an
                // IOException, so the catch treats it like a write failure.
                FileOutputStream(file).use { out ->
                    if (!cropped.image.compress(Bitmap.CompressFormat.JPEG, 100, out)) throw IOException("Could not write $file")
                }

            }catch (e: IOException){
                e.printStackTrace()
                // Removes the partial file so no broken JPEG stays in the cache.
                file.delete()
                error = Error(-7, "Could not crop image")
                return ""
            }

            // The EXIF writes below target the file at this path.
            image = NorrilinImage(cropped.image, file.absolutePath)
            image.aspectRatio = cropped.aspectRatio
            image.dpi = cropped.dpi
            image.isCorrectAspectRatio = cropped.isCorrectAspectRatio
            image.isPassport = cropped.isPassport

            // Each detailed call returns a pair of score and elapsed time. Both go into the JSON
            // below.
            val sharpness = NorrilinImagePreparation.sharpnessDetailed(cropped.image)
            val glare = NorrilinImagePreparation.glareDetailed(cropped.image)
            // Moire is scored on the uncropped source. The !! holds because a null source was
            // rejected at the start.
            val moire = NorrilinImagePreparation.moireDetailed(data.image!!)
            val moireDetail = moire.first

            image.sharpness = sharpness.first
            image.glare = glare.first
            // If exifInterface is null, every metadata write and the save are skipped, yet success
            // is still reported.
            image.exifInterface?.setAttribute(ExifInterface.TAG_SOFTWARE, "Norrilin Android SDK 11.4.15")
            image.exifInterface?.setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER)
            image.exifInterface?.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL)


            // This is the EXIF date pattern. Locale.US keeps the digits fixed whatever the device
            // locale, and one timestamp fills both date tags.
            val formatter = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
            val timeStamp = formatter.format(Date())
            image.exifInterface?.setAttribute(ExifInterface.TAG_DATETIME, timeStamp)
            image.exifInterface?.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, timeStamp)

            // Builds {"device":{...},"cvml":{...}} for the image-description tag.
            val imageDescription = JSONObject()
            val cvml = JSONObject()
            val sharpnessEvaluation = JSONObject()
            val glareEvaluation = JSONObject()
            val moireEvaluation = JSONObject()
            val cropping = JSONObject()
            val device = JSONObject()
            sharpnessEvaluation.put("normalized", image.sharpness)
            sharpnessEvaluation.put("elapsed", sharpness.second)
            glareEvaluation.put("normalized", image.glare)
            glareEvaluation.put("elapsed", glare.second)
            moireEvaluation.put("normalized", moireDetail.first)
            moireEvaluation.put("raw", moireDetail.second)
            moireEvaluation.put("elapsed", moire.second)
            // Stored as the string "true", not a JSON boolean.
            cropping.put("iscropped", "true")
            cropping.put("dpi", image.dpi)
            cropping.put("idsize", if (image.isPassport) "ID3" else "ID1")
            cropping.put("elapsed", detailedCropped.second)
            cvml.put("version", NorrilinImagePreparation.getCvmlVersion())
            cvml.put("sharpness", sharpnessEvaluation)
            cvml.put("glare", glareEvaluation)
            cvml.put("cropping", cropping)
            cvml.put("moire", moireEvaluation)

            device.put("version", "Android "+Build.VERSION.RELEASE)
            device.put("capturetype", data.captureType)
            imageDescription.put("device", device)
            imageDescription.put("cvml", cvml)

            val json = imageDescription.toString()
            // setAttribute only stages values. saveAttributes writes them to the file, so it must
            // come last.
            image.exifInterface?.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, json)
            image.exifInterface?.saveAttributes()
        }else{
            // Prefers the crop's own error and falls back to a generic one.
            var e = cropped.error
            if(e == null){
                e = Error(-7, "Could not crop image")
            }
            error = e
        }

        return ""
    }

    /**
     * Runs on the main thread after doInBackground, so listener callbacks arrive there.
     */
    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)

        // error stays null only when the cropping branch ran, and that branch assigns image
        // whenever it leaves error null.
        if(error == null){
            listener.onSuccess(image)
        }else{
            // The !! holds because this branch runs only when error is non-null.
            listener.onError(error!!)
        }

    }



}
