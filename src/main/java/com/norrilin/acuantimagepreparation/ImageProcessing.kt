/*
 * Converts each bitmap to integer grey levels and measures it, keeping no state between calls.
 * detect takes the box of pixels that contrast with the border's mean level, classes it as an ID1
 * card or an ID3 passport by aspect ratio, and derives dpi from the long side. crop cuts that box
 * and, in DataCapture mode, scales it down to 300 dpi. detectMrz searches the lower half of the
 * document for the character band using an Otsu threshold, and cropMrz cuts a given or found band.
 * The score functions measure whole images, and each Detailed variant pairs its result with the
 * elapsed milliseconds.
 */
package com.norrilin.acuantimagepreparation

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantcommon.model.Image
import com.norrilin.acuantcommon.type.ProcessingMode
import com.norrilin.acuantimagepreparation.model.CroppingData
import com.norrilin.acuantimagepreparation.model.DetectData
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The measures behind NorrilinImagePreparation, computed on the grey levels of the pixels.
 */
internal object ImageProcessing {
    private const val CVML_VERSION = "1.0.0"
    private const val MM_PER_INCH = 25.4
    /**
     * The ID1 and ID3 page sizes in millimetres. Their long-to-short ratios, about 1.586 and
     * 1.420, decide the document kind, and the long side gives the dpi.
     */
    private const val ID1_LONG_MM = 85.60
    private const val ID1_SHORT_MM = 53.98
    private const val ID3_LONG_MM = 125.0
    private const val ID3_SHORT_MM = 88.0
    // Relative deviation from the document's aspect ratio that still counts as correct
    private const val ASPECT_TOLERANCE = 0.05
    // Grey-level difference from the background that marks a document pixel
    private const val BACKGROUND_CONTRAST = 40
    /**
     * The ceiling that DataCapture crops are scaled down to; crops at or below it are never scaled
     * up.
     */
    private const val DATA_CAPTURE_DPI = 300
    // Laplacian variance that scores 50 in sharpness
    private const val SHARPNESS_HALF_VARIANCE = 100.0
    // A pixel whose three channels all reach this level is saturated near-white
    private const val GLARE_LEVEL = 245
    /**
     * At least 1% saturated pixels counts as mild glare and at least 5% as severe, so 3% scores 1.
     */
    private const val MILD_GLARE_SHARE = 0.01
    private const val SEVERE_GLARE_SHARE = 0.05
    // Stripe periods, in pixels, that count as moire
    private const val MOIRE_MIN_PERIOD = 2
    private const val MOIRE_MAX_PERIOD = 8
    // An MRZ row has this share of dark pixels, spread over this share of the width
    private const val MRZ_MIN_DARK_SHARE = 0.05
    private const val MRZ_MIN_SPAN = 0.6

    /**
     * Levels are stored row-major and read at index y * width + x, with no bounds check beyond the
     * array's own.
     */
    private class Grey(val width: Int, val height: Int, val levels: IntArray) {
        operator fun get(x: Int, y: Int) = levels[y * width + x]
    }

    /**
     * Returns ARGB ints in row-major order, with a stride equal to the width.
     */
    private fun pixels(bitmap: Bitmap): IntArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return pixels
    }

    private fun grey(bitmap: Bitmap): Grey {
        val levels = pixels(bitmap)
        for (i in levels.indices) {
            val p = levels[i]
            // Integer luma with the weights 0.299, 0.587 and 0.114 in per mille; alpha is ignored.
            // Because the weights sum to 1000, levels stay within 0 to 255. For example, white
            // gives 255 and pure red gives 255 * 299 / 1000 = 76.
            levels[i] = (299 * (p shr 16 and 0xff) + 587 * (p shr 8 and 0xff) + 114 * (p and 0xff)) / 1000
        }
        return Grey(bitmap.width, bitmap.height, levels)
    }

    /**
     * Every failed crop or detection reports error code -7, with no points and no bitmap.
     */
    private fun failed() = Image().apply { error = Error(-7, "Could not crop image") }

    /**
     * The elapsed time is truncated to whole milliseconds.
     */
    private fun <T> timed(block: () -> T): Pair<T, Long> {
        val start = System.nanoTime()
        val result = block()
        return Pair(result, (System.nanoTime() - start) / 1_000_000)
    }

    /**
     * Corners run clockwise from top-left. Right and bottom are exclusive, so Rect(75, 62, 325,
     * 238) gives (325, 62) as its top-right corner.
     */
    private fun corners(box: Rect) = arrayOf(
        Point(box.left, box.top), Point(box.right, box.top),
        Point(box.right, box.bottom), Point(box.left, box.bottom)
    )

    /**
     * For the four points made by corners() this returns the same rectangle again.
     */
    private fun bounds(points: Array<Point>) = Rect(
        points.minOf { it.x }, points.minOf { it.y }, points.maxOf { it.x }, points.maxOf { it.y }
    )

    /**
     * The number of pixels per inch along the long side. For example, a 400-pixel ID1 side gives
     * 400 * 25.4 / 85.6 = 118.7, which rounds to 119.
     */
    private fun dpi(longSide: Int, passport: Boolean) =
        (longSide * MM_PER_INCH / (if (passport) ID3_LONG_MM else ID1_LONG_MM)).roundToInt()

    fun crop(data: CroppingData?, mode: ProcessingMode): Image {
        // A null CroppingData or a null bitmap both end in the -7 failure.
        val source = data?.image ?: return failed()
        val result = detect(DetectData(source))
        // A detection failure is returned as it is, carrying its error and no bitmap.
        if (result.error != null) return result
        val box = bounds(result.points)
        var cropped = Bitmap.createBitmap(source, box.left, box.top, box.width(), box.height())
        // Authentication keeps the source resolution; DataCapture brings finer crops down to 300 dpi
        if (mode == ProcessingMode.DataCapture && result.dpi > DATA_CAPTURE_DPI) {
            val scale = DATA_CAPTURE_DPI.toDouble() / result.dpi
            cropped = Bitmap.createScaledBitmap(
                cropped, (cropped.width * scale).roundToInt(), (cropped.height * scale).roundToInt(), true
            )
            // The dpi is recomputed from the scaled long side rather than set to 300. For example,
            // 1100 by 694 at 326 dpi scales by 0.920 to 1012 by 639, and 1012 * 25.4 / 85.6 =
            // 300.3 gives 300.
            result.dpi = dpi(maxOf(cropped.width, cropped.height), result.isPassport)
        }
        result.image = cropped
        return result
    }

    /**
     * Returns the pair (image, elapsed milliseconds).
     */
    fun cropDetailed(data: CroppingData?, mode: ProcessingMode) = timed { crop(data, mode) }

    fun detect(data: DetectData): Image {
        val box = documentBox(grey(data.image)) ?: return failed()
        val long = maxOf(box.width(), box.height())
        // For example, a 400 by 252 box gives a ratio of 1.587.
        val ratio = long.toDouble() / minOf(box.width(), box.height())
        val id1Ratio = ID1_LONG_MM / ID1_SHORT_MM
        val id3Ratio = ID3_LONG_MM / ID3_SHORT_MM
        // The nearer of the two ratios wins, and an exact tie goes to ID1 because the comparison
        // is strict. A ratio of 1.587 is 0.001 from ID1 and 0.167 from ID3.
        val passport = abs(ratio - id3Ratio) < abs(ratio - id1Ratio)
        val expected = if (passport) id3Ratio else id1Ratio
        return Image().apply {
            points = corners(box)
            aspectRatio = ratio.toFloat()
            isPassport = passport
            // A 5% tolerance accepts ID1 ratios within about 0.079 of 1.586 and ID3 ratios within
            // about 0.071 of 1.420.
            isCorrectAspectRatio = abs(ratio - expected) <= expected * ASPECT_TOLERANCE
            dpi = dpi(long, passport)
        }
    }

    /**
     * The box of the pixels that differ from the background level read on the image's border, or
     * null when too few do.
     */
    private fun documentBox(g: Grey): Rect? {
        var border = 0L
        for (x in 0 until g.width) border += g[x, 0] + g[x, g.height - 1]
        for (y in 0 until g.height) border += g[0, y] + g[g.width - 1, y]
        // The mean of the four edges, with each corner counted twice. This assumes the border
        // shows background rather than the document.
        val background = (border / (2 * (g.width + g.height))).toInt()
        val rows = IntArray(g.height)
        val cols = IntArray(g.width)
        for (y in 0 until g.height) for (x in 0 until g.width) {
            // A pixel counts when it differs from the background by more than 40 levels, whether
            // it is lighter or darker.
            if (abs(g[x, y] - background) > BACKGROUND_CONTRAST) {
                rows[y]++
                cols[x]++
            }
        }
        // Rows are measured against the width and columns against the height, so a wide, short
        // document still fills its rows.
        val rowSpan = span(rows, g.width) ?: return null
        val colSpan = span(cols, g.height) ?: return null
        // The spans are inclusive indices, hence the +1 to make right and bottom exclusive.
        return Rect(colSpan.first, rowSpan.first, colSpan.last + 1, rowSpan.last + 1)
    }

    // The lines whose count reaches half the highest; none when the highest is under a tenth of the line
    private fun span(counts: IntArray, length: Int): IntRange? {
        val highest = counts.max()
        if (highest * 10 < length) return null
        // Gaps inside the span do not split it. For example, in a 600 by 400 picture with a
        // 400-pixel-wide card, the highest row count is 400, which is at least 60, and every row
        // with at least 200 contrasting pixels falls inside the span.
        return counts.indexOfFirst { it * 2 >= highest }..counts.indexOfLast { it * 2 >= highest }
    }

    fun detectMrz(data: DetectData): Image {
        val g = grey(data.image)
        // When no document is found, the whole image is searched instead.
        val box = mrzBox(g, documentBox(g) ?: Rect(0, 0, g.width, g.height)) ?: return failed()
        return Image().apply { points = corners(box) }
    }

    /**
     * The lowest band of text rows in the lower half of the document: rows with dark pixels spread
     * across its width, apart by no more than a twentieth of its height.
     */
    private fun mrzBox(g: Grey, doc: Rect): Rect? {
        // The threshold comes from the document region alone, so the background outside it does
        // not shift the level.
        val level = otsu(g, doc)
        var top = -1
        var bottom = -1
        // Left and right start inverted so that the first qualifying row's extremes replace them.
        var left = doc.right
        var right = doc.left
        // The scan runs bottom-up from the last row to the middle row, so only the lower half is
        // searched.
        for (y in doc.bottom - 1 downTo doc.top + doc.height() / 2) {
            var dark = 0
            var first = -1
            var last = -1
            for (x in doc.left until doc.right) {
                if (g[x, y] < level) {
                    dark++
                    if (first < 0) first = x
                    last = x
                }
            }
            // For a 300-pixel-wide document, a row needs at least 15 dark pixels, with its first
            // and last dark pixels at least 180 apart.
            if (dark >= doc.width() * MRZ_MIN_DARK_SHARE && last - first + 1 >= doc.width() * MRZ_MIN_SPAN) {
                if (bottom < 0) bottom = y
                top = y
                left = minOf(left, first)
                right = maxOf(right, last + 1)
            } else if (bottom >= 0 && top - y > doc.height() / 20) {
                break
            }
        }
        // When no row qualifies, detectMrz returns the -7 failure.
        return if (bottom < 0) null else Rect(left, top, right, bottom + 1)
    }

    fun cropMrz(data: DetectData, image: Image?): Image {
        // A caller's Image with points is used as it is, without checking it against the document.
        val found = if (image?.points != null) image else detectMrz(data)
        // A failed detection is returned with its error and no bitmap.
        if (found.points == null) return found
        val box = bounds(found.points)
        return Image().apply {
            points = found.points
            // The box must lie inside data.image.
            this.image = Bitmap.createBitmap(data.image, box.left, box.top, box.width(), box.height())
        }
    }

    /**
     * Otsu's threshold of the grey levels in the region: levels under it are the dark class. A
     * region of one level gives 0, so nothing in it is dark.
     */
    private fun otsu(g: Grey, region: Rect): Int {
        val histogram = IntArray(256)
        // The histogram has 256 bins, which fits because grey() keeps every level within 0 to 255.
        for (y in region.top until region.bottom) for (x in region.left until region.right) histogram[g[x, y]]++
        val total = region.width().toLong() * region.height()
        var sumAll = 0.0
        for (i in 0..255) sumAll += i.toDouble() * histogram[i]
        var darkCount = 0L
        var darkSum = 0.0
        var best = -1.0
        var level = 0
        // Each t places levels below t in the dark class; both classes build up cumulatively.
        // Empty classes are skipped, and the unnormalized between-class variance darkCount *
        // lightCount * gap squared is maximized. The strict comparison keeps the lowest t on ties:
        // with only levels 20 and 230, every t from 21 to 230 ties, so 21 is returned. A single
        // level skips every t and leaves 0.
        for (t in 1..255) {
            darkCount += histogram[t - 1]
            darkSum += (t - 1).toDouble() * histogram[t - 1]
            val lightCount = total - darkCount
            if (darkCount == 0L || lightCount == 0L) continue
            val meanGap = darkSum / darkCount - (sumAll - darkSum) / lightCount
            val between = darkCount.toDouble() * lightCount * meanGap * meanGap
            if (between > best) {
                best = between
                level = t
            }
        }
        return level
    }

    fun threshold(data: Bitmap?): Bitmap {
        // A null bitmap throws IllegalArgumentException.
        requireNotNull(data) { "No bitmap to threshold" }
        val g = grey(data)
        val level = otsu(g, Rect(0, 0, g.width, g.height))
        // Pixels exactly at the level turn white.
        val out = IntArray(g.levels.size) { if (g.levels[it] < level) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(out, g.width, g.height, Bitmap.Config.ARGB_8888)
    }

    fun resize(bitmap: Bitmap, targetWidth: Int): Bitmap? {
        if (targetWidth <= 0) return null
        // The height keeps the aspect ratio and is at least 1. For example, 400 by 300 resized to
        // width 200 gives 300 * 200 / 400 = 150.
        val height = maxOf(1, (bitmap.height.toDouble() * targetWidth / bitmap.width).roundToInt())
        return Bitmap.createScaledBitmap(bitmap, targetWidth, height, true)
    }

    /**
     * 0 to 100 from the variance of the Laplacian of the grey levels; -1 for no image.
     */
    fun sharpnessScore(image: Bitmap?): Int {
        if (image == null) return -1
        val g = grey(image)
        var sum = 0.0
        var squares = 0.0
        var count = 0
        // The four-neighbour Laplacian is taken over interior pixels only. An image with fewer
        // than 3 pixels on either side has none, so it scores 0.
        for (y in 1 until g.height - 1) for (x in 1 until g.width - 1) {
            val laplacian = (g[x - 1, y] + g[x + 1, y] + g[x, y - 1] + g[x, y + 1] - 4 * g[x, y]).toDouble()
            sum += laplacian
            squares += laplacian * laplacian
            count++
        }
        if (count == 0) return 0
        val variance = squares / count - (sum / count) * (sum / count)
        // The score rises with variance and never reaches 100: a variance of 100 scores 50 and a
        // variance of 300 scores 75.
        return (100 * variance / (variance + SHARPNESS_HALF_VARIANCE)).roundToInt()
    }

    fun sharpnessScoreDetailed(image: Bitmap?) = timed { sharpnessScore(image) }

    /**
     * 0, 1 or 2 (none, mild, severe) from the share of saturated near-white pixels; -1 for no image.
     */
    fun glareScore(image: Bitmap?): Int {
        if (image == null) return -1
        val pixels = pixels(image)
        // A pixel counts only when red, green and blue all reach 245; alpha is ignored.
        val saturated = pixels.count {
            (it shr 16 and 0xff) >= GLARE_LEVEL && (it shr 8 and 0xff) >= GLARE_LEVEL && (it and 0xff) >= GLARE_LEVEL
        }
        val share = saturated.toDouble() / pixels.size
        // For example, 200 saturated pixels out of 10,000 is a share of 0.02, which scores 1.
        return if (share >= SEVERE_GLARE_SHARE) 2 else if (share >= MILD_GLARE_SHARE) 1 else 0
    }

    fun glareScoreDetailed(image: Bitmap?) = timed { glareScore(image) }

    /**
     * (normalized, raw): how strongly the rows' grey-level steps repeat at a short period. The
     * normalized score is the share of the step energy that repeats, 0 to 100; raw is the
     * repeating energy per pixel. (-1, -1) for no image.
     */
    fun moireScore(image: Bitmap?): Pair<Int, Int> {
        if (image == null) return Pair(-1, -1)
        val g = grey(image)
        // These are horizontal differences between neighbours. An image 1 pixel wide has no steps,
        // so it scores (0, 0).
        val steps = IntArray(maxOf(0, g.width - 1))
        var energy = 0.0
        var repeating = 0.0
        for (y in 0 until g.height) {
            for (x in steps.indices) steps[x] = g[x + 1, y] - g[x, y]
            for (step in steps) energy += step.toDouble() * step
            var best = 0.0
            // Each row keeps its strongest autocorrelation over lags 2 to 8, and never less than
            // 0. Stripes with x % 4 < 2 give steps +a, 0, -a, 0, which repeat at lag 4.
            for (period in MOIRE_MIN_PERIOD..MOIRE_MAX_PERIOD) {
                var correlation = 0.0
                for (x in 0 until steps.size - period) correlation += steps[x].toDouble() * steps[x + period]
                best = maxOf(best, correlation)
            }
            repeating += best
        }
        // A flat image has no step energy and scores (0, 0).
        if (energy == 0.0) return Pair(0, 0)
        // A row's correlation sums fewer products than its energy does, so the normalized score
        // stays within 0 to 100.
        return Pair((100 * repeating / energy).roundToInt(), (repeating / (g.width * g.height)).roundToInt())
    }

    fun moireScoreDetailed(image: Bitmap?) = timed { moireScore(image) }

    fun getCvmlVersion() = CVML_VERSION
}
