/*
 * Draws a camera icon scaled to the smaller view side: a light rounded square holding a dark ring,
 * a blue lens and an off-centre highlight.
 */
package ru.meldario.babycam

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class LensIcon(context: Context) : View(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val w = width.toFloat(); val h = height.toFloat(); val r = minOf(w, h)
        p.color = 0xFFF0F6FF.toInt(); p.style = Paint.Style.FILL
        // Square side is 43% of r, centred; for r = 100 it spans 43 px with 10 px corners.
        val body = RectF((w - r * .43f) / 2f, (h - r * .43f) / 2f, (w + r * .43f) / 2f, (h + r * .43f) / 2f)
        c.drawRoundRect(body, r * .10f, r * .10f, p)
        p.color = 0xFF0C192B.toInt(); c.drawCircle(w / 2, h / 2, r * .145f, p)
        p.color = 0xFF1877F2.toInt(); c.drawCircle(w / 2, h / 2, r * .096f, p)
        p.color = 0xFF93C5FD.toInt(); c.drawCircle(w * .465f, h * .465f, r * .030f, p)
    }
}
