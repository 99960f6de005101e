/*
 * Shows a fixed crop of a photo in a TouchImageView and draws a green ring with a crosshair over
 * the view's center. onDraw refreshes viewRect from the view's drawing bounds. coordinates then
 * passes that center to touchToBitmap and shifts the result by the crop's top-left corner.
 * viewRect is empty until the first draw, so coordinates should be read only after the view has
 * drawn.
 */
package com.renveren.camcalibration

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet

class AntCenterView : TouchImageView {

    constructor(c:Context?):super(c) {
        setPaint()
    }

    constructor(c:Context?,attrs: AttributeSet?):super(c,attrs) {
        setPaint()
    }

    constructor(c:Context?,attrs: AttributeSet?,defStyle: Int):super(c,attrs,defStyle) {
        setPaint()
    }

    // Region of the source photo that is decoded and shown
    val imgRect = Rect(1360, 2800, 1760, 3400)

    val viewRect = Rect()
    fun setPaint() {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 6f
        paint.color = Color.argb(255,0,255,0)
    }
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        getDrawingRect(viewRect)
        val cx = viewRect.centerX().toFloat()
        val cy = viewRect.centerY().toFloat()
        // The ring has a radius of 100 px. Each of the four arms runs from the ring inward to 20
        // px (hole) from the center, leaving a gap in the middle; for example, the left arm spans
        // cx-100 to cx-20.
        canvas?.drawCircle(cx, cy, radius, paint)
        canvas?.drawLine(cx - radius, cy, cx - hole, cy, paint)
        canvas?.drawLine(cx + hole, cy, cx + radius, cy, paint)
        canvas?.drawLine(cx, cy - radius, cx, cy - hole, paint)
        canvas?.drawLine(cx, cy + hole, cx, cy + radius, paint)
    }

    fun setImage(path: String) {
        // Only the 400x600 region starting at (1360, 2800) is decoded, not the whole photo. The
        // decoder is recycled once the region bitmap has been produced.
        val decoder = BitmapRegionDecoder.newInstance(path,false)
        setImageBitmap(decoder.decodeRegion(imgRect,BitmapFactory.Options()))
        decoder.recycle()
    }

    val radius = 100f
    val hole = 20

    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    val coordinates: PointF
        get() {
            val pt = touchToBitmap(viewRect.centerX().toFloat(), viewRect.centerY().toFloat())
            // Shifting by the crop origin puts the point in the full photo's frame; for example,
            // (200, 300) becomes (1560, 3100).
            pt.x += imgRect.left.toFloat()
            pt.y += imgRect.top.toFloat()
            return pt
        }
}
