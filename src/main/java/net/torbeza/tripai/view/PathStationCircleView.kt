/*
 * Draws a station marker from two stacked half-circle images, top and bottom, so that each half
 * can be tinted with its own color.
 */
package net.torbeza.tripai.view

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import net.torbeza.tripai.R

class PathStationCircleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    private val view: View

    private val halfCircleBottom: ImageView
    private val halfCircleTop: ImageView

    init {
        val inflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        view = inflater.inflate(R.layout.path_station_circle_view_layout, this)

        halfCircleBottom = view.findViewById(R.id.path_half_circle_bottom)
        halfCircleTop = view.findViewById(R.id.path_half_circle_top)
    }

    fun setColor(topColor: Int, bottomColor: Int) {
        // SRC_IN keeps each drawable's shape and alpha but replaces its color with the given one,
        // so the colors in the half-circle art itself are ignored.
        halfCircleTop.setColorFilter(topColor, PorterDuff.Mode.SRC_IN)
        halfCircleBottom.setColorFilter(bottomColor, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Single-color form, used when both halves share a color; it passes the same value twice.
     */
    fun setColor(color: Int) {
        setColor(color, color)
    }
}
