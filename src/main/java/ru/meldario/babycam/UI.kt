package ru.meldario.babycam

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/** Small builders for the views that the screens make in code. */
object UI {
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    fun h(context: Context) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun v(context: Context) = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    fun text(context: Context, value: String, size: Float, color: Int, bold: Boolean = false) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    fun rounded(context: Context, color: Int, radius: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(context, radius).toFloat()
    }

    fun button(context: Context, label: String, background: Int, color: Int, onClick: () -> Unit) =
        text(context, label, 15f, color, true).apply {
            gravity = Gravity.CENTER
            this.background = rounded(context, background, 13)
            isClickable = true
            setOnClickListener { onClick() }
        }
}
