/*
 * Renders one selectable menu row by inflating a layout into itself and copying each property into
 * the matching child view through custom setters. Toggling focusAlive shows or hides the check
 * image, switches both labels between bold and normal, and notifies a private listener on change.
 * Every setter finds children through customView, so init inflates first, then applies optional
 * XML attributes and copies the row's size into the size properties.
 */
package net.torbeza.tripai.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import net.torbeza.tripai.R

class MainMenuSubItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
	private var focusChangeListener: ((MainMenuSubItemView) -> Unit)? = null

	/**
	 * The look is reapplied on every assignment, even when the value is unchanged. The listener
	 * fires only on a real change and runs before the backing field is stored, so it still reads
	 * the old value.
	 */
	var focusAlive = false
		set(focusAlive) {
			if(focusAlive) {
				customView.findViewById<ImageView>(R.id.item_select_check_img).visibility = View.VISIBLE
				customView.findViewById<TextView>(R.id.select_item_text).setTypeface(null, Typeface.BOLD)
				customView.findViewById<TextView>(R.id.select_item_sub_text).setTypeface(null, Typeface.BOLD)
			}
			else {
				customView.findViewById<ImageView>(R.id.item_select_check_img).visibility = View.INVISIBLE
				customView.findViewById<TextView>(R.id.select_item_text).setTypeface(null, Typeface.NORMAL)
				customView.findViewById<TextView>(R.id.select_item_sub_text).setTypeface(null, Typeface.NORMAL)
			}
			if(field != focusAlive) {
				if(null != focusChangeListener) {
					focusChangeListener!!.invoke(this)
				}
			}
			field = focusAlive
		}

	var text: String? = ""
		set(value) {
			val txtView = customView.findViewById<TextView>(R.id.select_item_text)
			txtView.text = value
			field = value
		}
	var textColor: String = "#000000"
		set(value) {
			// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so an
			// invalid value leaves the field unchanged.
			customView.findViewById<TextView>(R.id.select_item_text).setTextColor(Color.parseColor(value))
			field = value
		}
	var subText: String? = ""
		set(value) {
			val txtView = customView.findViewById<TextView>(R.id.select_item_sub_text)
			// A null or empty value uses GONE rather than INVISIBLE, so the sub label takes no
			// space in the row.
			if(null != value && !value.isEmpty()) {
				customView.findViewById<TextView>(R.id.select_item_sub_text).visibility = View.VISIBLE
			}
			else {
				customView.findViewById<TextView>(R.id.select_item_sub_text).visibility = View.GONE
			}
			txtView.text = value
			field = value
		}
	var subTextColor: String = "#000000"
		set(subTextColor) {
			customView.findViewById<TextView>(R.id.select_item_sub_text).setTextColor(Color.parseColor(subTextColor))
			field = subTextColor
		}

	/**
	 * Holds what inflate returns when given this as root, which is this view itself, so lookups
	 * search the inflated children. Reading it before init assigns it throws.
	 */
	private lateinit var customView: View


	var itemSelectCheckImg: Int = R.drawable.lang_selet_check_img
		set(value) {
			customView.findViewById<ImageView>(R.id.item_select_check_img).setImageResource(value)
			field = value
		}

	var subItemWidth: Int = 0
		set(width) {
			val subItem = customView.findViewById<LinearLayout>(R.id.main_menu_sub_item)
			subItem.layoutParams.width = width
			field = width
		}
	var subItemHeight: Int = 0
		set(value) {
			val subItem = customView.findViewById<LinearLayout>(R.id.main_menu_sub_item)
			subItem.layoutParams.height = value
			field = value
		}

	init {
		val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		customView = inflater.inflate(R.layout.main_menu_sub_item, this)
		customView.findViewById<ImageView>(R.id.item_select_check_img).visibility = View.INVISIBLE
		if(null != attrs) {
			val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MainMenuSubItemView, defStyleAttr, 0)
			this.text = typedArray.getString(R.styleable.MainMenuSubItemView_text)
			this.subText = typedArray.getString(R.styleable.MainMenuSubItemView_sub_text)
			// Without the attribute the size falls back to 20 pixels, and a zero size keeps the
			// layout's own text size.
			val textSize: Int = typedArray.getDimensionPixelSize(R.styleable.MainMenuSubItemView_text_size, 20)
			if(textSize > 0) {
				customView.findViewById<TextView>(R.id.select_item_text).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
			}
			val textColor: Int = typedArray.getColor(R.styleable.MainMenuSubItemView_text_color, -0x1)
			// The -0x1 fallback is never used, because the color is applied only when the
			// attribute is present. The textColor property keeps its default string either way.
			if(typedArray.hasValue(R.styleable.MainMenuSubItemView_text_color)) {
				customView.findViewById<TextView>(R.id.select_item_text).setTextColor(textColor)
			}
			typedArray.recycle()
		}
		val subItem = customView.findViewById<LinearLayout>(R.id.main_menu_sub_item)

		// This stores the inflated width in the field, so a match_parent layout yields -1 and
		// wrap_content yields -2.
		this.subItemWidth = subItem.getLayoutParams().width

		this.subItemHeight = subItem.getLayoutParams().height

	}
}
