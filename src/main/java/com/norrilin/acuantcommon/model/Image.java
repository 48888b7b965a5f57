/*
 * A plain mutable result holder. Detection fills points, dpi, ratio and document kind, a crop adds
 * the bitmap, and a failure sets only error.
 */
package com.norrilin.acuantcommon.model;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * Result of a crop or detection: the cropped bitmap (crops only), or the error when nothing was
 * found, with the measures of the detected document.
 */
public class Image {
    public Bitmap image;
    public Error error;
    public int dpi;
    public float aspectRatio;
    public boolean isCorrectAspectRatio;
    public boolean isPassport;
    /** Corners of the detected rectangle: top-left, top-right, bottom-right, bottom-left. */
    public Point[] points;
}
