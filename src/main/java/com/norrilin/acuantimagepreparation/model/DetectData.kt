package com.norrilin.acuantimagepreparation.model

import android.graphics.Bitmap

/**
 * Wrapper class for [Bitmap] data used in document detection
 *
 * @param image the [Bitmap] to be detected
 */
class DetectData(@JvmField val image: Bitmap)
