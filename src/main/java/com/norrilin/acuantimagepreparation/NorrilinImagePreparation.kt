package com.norrilin.acuantimagepreparation

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.util.Log

import com.norrilin.acuantcommon.initializer.SecureAuthorizations
import com.norrilin.acuantcommon.model.Authorizations
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Endpoints
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantcommon.model.Image
import com.norrilin.acuantcommon.type.ProcessingMode
import com.norrilin.acuantimagepreparation.background.EvaluateImageListener
import com.norrilin.acuantimagepreparation.background.EvaluationTask
import com.norrilin.acuantimagepreparation.model.CroppingData
import com.norrilin.acuantimagepreparation.model.DetectData
import com.norrilin.acuantimagepreparation.service.ConnectInitializationWS
import com.norrilin.acuantimagepreparation.service.InitializationListener
import com.norrilin.acuantimagepreparation.service.NetworkListener

import java.net.HttpURLConnection

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds process-wide state set by init. Most operations throw IllegalStateException until basic
 * authorization is granted, and the MRZ and threshold calls need the separate Ozone flag.
 */
object NorrilinImagePreparation {

    const val CAPTURE_TYPE_TAG:String = "captureType"
    private var isInitialized = false
    private var isOzoneAllowed = false
    private var isInitializing = false

    fun evaluateImage(context: Context, croppingData: CroppingData, listener: EvaluateImageListener): AsyncTask<String, String, String> {
        if (!isInitialized) { throw IllegalStateException("Controller not initialized") }
        // The evaluation runs asynchronously. The returned task can be used to cancel it, and
        // results arrive through the listener.
        return EvaluationTask(context, croppingData, listener).execute()
    }

    /**
     * Crop a document to the edges of the image.
     *
     * @param data CroppingData which contains the image to be cropped.
     * @return Image object containing the cropped image
     * @throws IllegalStateException if NorrilinImagePreparation is not yet initialized
     */
    fun crop(data: CroppingData?): Image {
        if (!isInitialized) { throw IllegalStateException("Controller not initialized") }
        // The cropping mode comes from the Authorizations stored in Credential at initialization
        // time. Replacing Credential.get().auth changes how later crops are done.
        return ImageProcessing.crop(data, Credential.get().auth.processingMode)
    }

    /**
     * Crop a document to the edges of the image.
     *
     * @param data CroppingData which contains the image to be cropped.
     * @return Pair containing the cropped image and a detail value
     * @throws IllegalStateException if NorrilinImagePreparation is not yet initialized
     */
    internal fun cropDetailed(data: CroppingData?): Pair<Image, Long> {
        if (!isInitialized) { throw IllegalStateException("Controller not initialized") }
        return ImageProcessing.cropDetailed(data, Credential.get().auth.processingMode)
    }

    /**
     * MRZ calls check only the Ozone flag, not isInitialized.
     */
    fun cropMrz(data: CroppingData?, image: Image?): Image {
        if (!isOzoneAllowed) { throw IllegalStateException("Not authorized for Ozone") }
        // These CroppingData overloads do not throw on null data or a null image. They return an
        // Image carrying error -7 instead.
        if (data?.image != null) {
            val detectData = DetectData(data.image!!)
            return ImageProcessing.cropMrz(detectData, image)
        }

        val retImage = Image()
        retImage.error = Error(-7, "Could not crop image")

        return retImage
    }

    /**
     * Crop the image to the Machine Readable Zone of Ozone capable document. Ozone must be authorized for
     * this call to succeed.
     * @param data DetectData containing the image to crop.
     * @param image the image passed on to the MRZ cropping.
     * @return Image object containing the cropped image
     * @throws IllegalStateException if NorrilinImagePreparation is not authorized for Ozone
     */
    fun cropMrz(data: DetectData, image: Image): Image {
        if (!isOzoneAllowed) { throw IllegalStateException("Not authorized for Ozone") }
        return ImageProcessing.cropMrz(data, image)
    }

    /**
     * Detect a document in an image.
     *
     * This method provides a simpler version of the API that allows you to detect
     * a document in an image using the CroppingData object instead of DetectData. Only
     * the "image" field must be set in the CroppingData.
     *
     * @param data CroppingData object containing image to be checked
     * @return Image object containing the cropping rectangle.
     * @throws IllegalStateException if NorrilinImagePreparation is not yet initialized
     */
    @Deprecated("Use DetectData in place of CroppingData")
    fun detect(data: CroppingData?): Image {
        if (!isInitialized) { throw IllegalStateException("Controller not initialized") }
        if (data?.image != null) {
            val detectData = DetectData(data.image!!)
            return ImageProcessing.detect(detectData)
        }

        val retImage = Image()
        retImage.error = Error(-7, "Could not crop image")

        return retImage
    }

    fun detect(data: DetectData): Image {
        if (!isInitialized) { throw IllegalStateException("Controller not initialized") }
        return ImageProcessing.detect(data)
    }

    /**
     * Detects an MRZ on a provided image.  The engine should be authorized for Ozone.
     *
     * @param data The image to check for an MRZ on.
     * @return Image object containing the cropping rectangle.
     * @throws IllegalStateException if NorrilinImagePreparation is not authorized for Ozone
     */
    @Deprecated("Use DetectData in place of CroppingData")
    fun detectMrz(data: CroppingData?): Image {
        if (!isOzoneAllowed) { throw IllegalStateException("Not authorized for Ozone") }
        if (data?.image != null) {
            val detectData = DetectData(data.image!!)
            return ImageProcessing.detectMrz(detectData)
        }

        val retImage = Image()
        retImage.error = Error(-7, "Could not crop image")

        return retImage
    }

    fun detectMrz(data: DetectData): Image {
        if (!isOzoneAllowed) { throw IllegalStateException("Not authorized for Ozone") }
        return ImageProcessing.detectMrz(data)
    }

    /**
     * Runs thresholding on an image. Note - this method does not require the engine to be
     * initialized, but the engine must be authorized for Ozone.
     * @param data the image to threshold.
     * @return the bitmap of the thresholded image.
     * @throws IllegalStateException if NorrilinImagePreparation is not authorized for Ozone
     */
    fun threshold(data: Bitmap?): Bitmap {
        // Thresholding needs Ozone authorization but not basic initialization.
        if (!isOzoneAllowed) { throw IllegalStateException("Not authorized for Ozone") }
        return ImageProcessing.threshold(data)
    }

    fun resize(bitmap: Bitmap, targetWidth: Int): Bitmap? {
        if (!isInitialized) {
            throw IllegalStateException("Controller not initialized")
        }
        // May return null, as the declared type allows. Callers must handle that case.
        return ImageProcessing.resize(bitmap, targetWidth)
    }

    /**
     * Get the sharpness score for the image.
     * @param image The image to obtain the sharpness for as a Bitmap.
     * @return The Sharpness score for the image.
     * @throws IllegalStateException if Image Preparation is not yet initialized
     */
    fun sharpness(image: Bitmap?): Int {
        if (!isInitialized) {
            throw IllegalStateException("Controller not initialized")
        }
        return ImageProcessing.sharpnessScore(image)
    }

    /**
     * Get the sharpness score for the image along with a detail value.
     * @param image The image to obtain the sharpness for as a Bitmap.
     * @return Pair containing the sharpness score and a detail value
     * @throws IllegalStateException if Image Preparation is not yet initialized
     */
    internal fun sharpnessDetailed(image: Bitmap?): Pair<Int, Long> {
        if (!isInitialized) {
            throw IllegalStateException("Controller not initialized")
        }
        return ImageProcessing.sharpnessScoreDetailed(image)
    }

    /**
     * Get the glare score for the  provided image.
     * @param image The image to obtain the glare Score for as a Bitmap.
     * @return the glare score for the image.
     * @throws IllegalStateException if Image Preparation is not yet initialized
     */
    fun glare(image: Bitmap?): Int {
        if (!isInitialized) {
            throw IllegalStateException("Controller not initialized")
        }
        return ImageProcessing.glareScore(image)
    }

    /**
     * Get the glare score for the  provided image along with a detail value.
     * @param image The image to obtain the glare Score for as a Bitmap.
     * @return the glare score and a detail value
     * @throws IllegalStateException if Image Preparation is not yet initialized
     */
    internal fun glareDetailed(image: Bitmap?): Pair<Int, Long> {
        if (!isInitialized) {
            throw IllegalStateException("Controller not initialized")
        }
        return ImageProcessing.glareScoreDetailed(image)
    }

    /**
     * Get the moire values for the  provided image.
     * @param image The image to obtain the moire Score for as a Bitmap.
     * @return The moire values for the image.
     * @throws IllegalStateException if Image Preparation is not yet initialized
     */
    internal fun moire(image: Bitmap?): Pair<Int, Int> {
        if (!isInitialized) {
            throw IllegalStateException("Controller not initialized")
        }
        return ImageProcessing.moireScore(image)
    }

    /**
     * Get the moire values for the  provided image along with a detail value.
     * @param image The image to obtain the moire Score for as a Bitmap.
     * @return The moire values and a detail value
     * @throws IllegalStateException if Image Preparation is not yet initialized
     */
    internal fun moireDetailed(image: Bitmap?): Pair<Pair<Int, Int>, Long> {
        if (!isInitialized) {
            throw IllegalStateException("Controller not initialized")
        }
        return ImageProcessing.moireScoreDetailed(image)
    }

    /**
     * The version query has no authorization check and works before initialization.
     */
    internal fun getCvmlVersion():String {
        return ImageProcessing.getCvmlVersion()
    }

    internal fun init(secureAuthorizations: SecureAuthorizations) {
        // Ozone calls open with either ozoneAuth or chipExtract, while the general gate follows
        // basicAuth alone. The two flags are independent, so Ozone methods can work while the
        // others still throw.
        isOzoneAllowed = secureAuthorizations.ozoneAuth || secureAuthorizations.chipExtract
        isInitialized = secureAuthorizations.basicAuth
    }

    /**
     * Method for validating credentials manually.
     * @param credential Credential Object containing user information.
     * @param listener InitializationListener notified when validation finishes.
     * @deprecated Should not be used, Instead use the ImageProcessorInitializer along with acuantcommons init methods
     */
    @Synchronized
    @Deprecated("Should not be used, Instead use the ImageProcessorInitializer along with acuantcommons init methods")
    fun init(credential: Credential?, listener: InitializationListener) {
        // Only an uninitialized state with no request in flight and a non-null credential starts a
        // request, and a null credential gets error -1. isInitializing is set first so that the
        // in-progress state covers the whole network call.
        if (!isInitialized && !isInitializing) {
            if (credential != null) {
                isInitializing = true
                initialize(credential, credential.endpoints, listener)
            } else {
                listener.initializationFinished(Error(-1, "Invalid credentials"))
            }
        } else if (isInitializing) {
            listener.initializationFinished(Error(-4, "Initialization not finished"))
        } else {
            listener.initializationFinished(null)
        }
    }

    private fun initialize(credential:Credential, endpoints: Endpoints, listener: InitializationListener) {
        val credentialsValidationTask =
            ConnectInitializationWS(
                credential.username,
                credential.password,
                credential.subscription,
                endpoints.idEndpoint
            )
        credentialsValidationTask.setListener(object : NetworkListener {
            override fun networkRequestCompleted(result: String, code: Int) {
                // Any status other than 200 is error -5, and its description joins code and body,
                // e.g. 401 with body "denied" gives "401:denied".
                if(code != HttpURLConnection.HTTP_OK) {
                    val error = Error(-5)
                    error.errorDescription = "$code:$result"
                    callListener(listener, error)
                }
                else {
                    var authorizations:Authorizations? = null
                    try {
                        val resultJsonArray = JSONArray(result)
                        var resultJsonObject: JSONObject? = null

                        // With a subscription, the response array is searched for it. Without one,
                        // full authorization is granted and the array is never read, but the body
                        // must still parse as a JSON array or error -6 is reported.
                        if (credential.subscription != null) {
                            val length = resultJsonArray.length()
                            for (i in 0 until length) {
                                // getString throws JSONException when an entry lacks "Id", so one
                                // malformed entry before the match fails the whole initialization
                                // with -6.
                                val subscriptionId = resultJsonArray.getJSONObject(i).getString("Id")
                                // The Id is matched ignoring case, and the first matching entry
                                // wins. If no entry matches, error -1 is reported and
                                // isInitialized stays unchanged.
                                if (subscriptionId != null && subscriptionId.equals(credential.subscription, true)) {
                                    resultJsonObject = resultJsonArray.getJSONObject(i)
                                    break
                                }
                            }

                            if (resultJsonObject != null) {
                                authorizations = Authorizations()
                                if (resultJsonObject.has("DocumentProcessMode")) {
                                    val mode = resultJsonObject.getInt("DocumentProcessMode")
                                    // Only mode 2 selects Authentication, and any other number
                                    // selects DataCapture. When the key is absent the mode is left
                                    // at whatever Authorizations starts with.
                                    if (mode == 2) {
                                        authorizations.setDocumentProcessingMode(ProcessingMode.Authentication)
                                    } else {
                                        authorizations.setDocumentProcessingMode(ProcessingMode.DataCapture)
                                    }
                                }
                                // The single IsActive flag drives both account status and license
                                // activation. A missing key throws and ends in error -6.
                                authorizations.setAccountStatus(resultJsonObject.getBoolean("IsActive"))
                                authorizations.setLicenseKeyActivated(resultJsonObject.getBoolean("IsActive"))
                                authorizations.setNfcReadingAllowed(true)
                                // Auth is stored before the active check, so an inactive account
                                // still replaces Credential.get().auth even though the result is
                                // -1.
                                Credential.get().auth = authorizations

                                if (authorizations.isAccountStatus() && authorizations.isLicenseKeyActivated()) {
                                    isInitialized = true
                                    callListener(listener, null)
                                } else {
                                    callListener(listener, Error(-1, "Invalid credentials"))
                                }
                            } else {
                                callListener(listener, Error(-1, "Invalid credentials"))
                            }
                        } else {
                            isInitialized = true
                            authorizations = Authorizations()
                            authorizations.setDocumentProcessingMode(ProcessingMode.Authentication)
                            authorizations.setAccountStatus(true)
                            authorizations.setLicenseKeyActivated(true)
                            authorizations.setNfcReadingAllowed(true)
                            Credential.get().auth = authorizations
                            callListener(listener, null)
                        }
                    } catch (e: JSONException) {
                        // A parse failure forces the uninitialized state, even if an earlier step
                        // had set it.
                        isInitialized = false
                        callListener(listener, Error(-6, "Invalid Json response"))
                    } finally {
                        // This runs after the listener has already been called, so isInitializing
                        // is also cleared on the error paths that callListener does not reach.
                        isInitializing = false
                    }
                }
            }

        })

        // From HONEYCOMB on, plain execute() runs AsyncTasks one at a time on a shared serial
        // executor. The thread pool lets this request run beside other tasks.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            credentialsValidationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            credentialsValidationTask.execute()
        }
    }

    internal fun callListener(listener:InitializationListener?, error: Error?) {
        // The flag is cleared before notifying, so a listener that calls init again is not treated
        // as an initialization still in progress.
        isInitializing = false
        if (error != null) {
            Log.e(
                "Error Exception:",
                String.format(
                    "Failed to initialize, code: %d, description: %s",
                    error.errorCode,
                    error.errorDescription
                )
            )
        }
        if (listener != null) {
            listener.initializationFinished(error)
        }
    }
}
