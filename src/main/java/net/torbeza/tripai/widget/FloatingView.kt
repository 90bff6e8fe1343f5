/*
 * Extends ConstraintLayout with a stored starting position and size, which the getScaled methods
 * multiply by a given ratio; station and type are plain fields that this class only stores.
 */
package net.torbeza.tripai.widget

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

open class FloatingView : ConstraintLayout
{
    var initialX : Double = 0.0
    var initialY : Double = 0.0
    var initialWidth : Int = 0
    var initialHeight : Int = 0

    // Four slots, all null until set.
    var station : Array<String?> = Array(4){null}
    var type : Int = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr : Int) : super(context, attributeSet, defStyleAttr)

    fun getScaledXOfView(scaleRatio: Double): Int
    {
        // toInt truncates toward zero: initialX 10.7 at ratio 2.0 gives 21.4, which is returned as
        // 21.
        return (initialX * scaleRatio).toInt()
    }

    fun getScaledYOfView(scaleRatio: Double): Int
    {
        return (initialY * scaleRatio).toInt()
    }

    fun getScaledWidthOfView(scaleRatio: Double): Int
    {
        return (initialWidth.toDouble() * scaleRatio).toInt()
    }

    fun getScaledHeightOfView(scaleRatio: Double): Int
    {
        return (initialHeight.toDouble() * scaleRatio).toInt()
    }

}
