/*
 * Shows a label naming one route-search criterion: setType maps a single PathType value to one of
 * four string resources and writes it into the inflated tvPathType text view.
 */
package net.torbeza.tripai.view

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import net.torbeza.tripai.R
import net.torbeza.tripai.enumType.PathType

class ViewPathType(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    private val view: View
    private val textView : TextView
    private var pathType : PathType = PathType.getRecommendType()

    init {
        val inflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        view = inflater.inflate(R.layout.view_path_type, this)
        textView = view.findViewById(R.id.tvPathType)
    }

    @Throws(Throwable::class)
    fun setType(pathType: PathType) {
        // Combined types are rejected with an Exception before any text is set, so the label keeps
        // its previous text.
        if (pathType.isMultiValue) {
            throw Exception("pathType이 여러개면 안됩니다.")
        }
        // The type is compared for equality with each PathType factory value in turn; a
        // single-valued type that matches none of the four leaves the text unchanged.
        if (pathType == PathType.getRecommendType()) {
            setText(context.getString(R.string.m0556))
        } else if (pathType == PathType.getMinTimeType()) {
            setText(context.getString(R.string.m0557))
        } else if (pathType == PathType.getMinFareType()) {
            setText(context.getString(R.string.m0558))
        } else if (pathType == PathType.getMinTransferType()) {
            setText(context.getString(R.string.m0559))
        }
    }

    private fun setText(text: String) {
        textView.text = text
    }

    private fun setColor(color: Int) {
        textView.background.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}
