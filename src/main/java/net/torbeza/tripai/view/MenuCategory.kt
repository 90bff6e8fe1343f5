/*
 * Shows one menu category row whose name and image are set directly on inflated children.
 * Highlighting through focusAlive takes effect only after setIsParentCategory, which cannot be
 * undone.
 */
package net.torbeza.tripai.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import net.torbeza.tripai.R

class MenuCategory @JvmOverloads constructor(context: Context, private val attrs: AttributeSet? = null, private val defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
	/**
	 * inflate with this as root returns this view itself, so setting its background colors the
	 * whole row.
	 */
	private val view:View
	var isCategory = false
		private set

	fun setCategoryText(text: String) {
		val textView = view.findViewById<TextView>(R.id.category_name)

		textView.text = text
	}

	fun setCategoryImg(img: Int) {
		view.findViewById<ImageView>(R.id.category_img).setImageResource(img)
	}

	fun setIsParentCategory() {
		isCategory = true
	}

	var focusAlive: Boolean = false
		set(focusAlive) {
			// Rows that are not categories skip all styling but still record the value, so a later
			// setIsParentCategory does not restyle them until focusAlive is assigned again.
			if(isCategory) {
				if(focusAlive) {
					view.setBackgroundColor(Color.parseColor("#f7f7f7"))
					view.findViewById<TextView>(R.id.category_name).setTypeface(null, Typeface.BOLD)
				}
				else {
					view.findViewById<TextView>(R.id.category_name).setTypeface(null, Typeface.NORMAL)
					view.setBackgroundColor(Color.parseColor("#ffffff"))
				}
			}
			field = focusAlive
		}

	init {
		val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		view = inflater.inflate(R.layout.main_menu_category_item, this)
	}
}
