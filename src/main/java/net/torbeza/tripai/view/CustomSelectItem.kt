/*
 * A selectable row view. The constructor inflates a layout into itself, hides the check mark and
 * applies the text, sub_text, textSize and textColor attributes. Property setters push each value
 * straight into the child TextViews or ImageView. focusAlive toggles the selected look, bold text
 * plus a visible check mark, and notifies focusChangeListener only when the state actually
 * changes.
 */
package net.torbeza.tripai.view

import android.content.Context
import android.content.res.TypedArray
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

class CustomSelectItem : LinearLayout {
    /**
     * Initializers store defaults without running the setters. Each later assignment writes
     * through to the inflated views, so customView must be assigned before any of these properties
     * is set.
     */
    var text: String? = ""
        set(value) {
            val tv = customView.findViewById<TextView>(R.id.select_item_text)
            tv.text = value
            field = value
        }
    var textColor: String = "#FFFFFF"
        set(value) {
            val tv = customView.findViewById<TextView>(R.id.select_item_text)
            // Color.parseColor accepts strings such as "#RRGGBB". An unparsable string throws
            // before the field is stored.
            tv.setTextColor(Color.parseColor(value))
            field = value
        }
    var subText: String? = ""
        set(value) {
            val stv = findViewById<TextView>(R.id.select_item_sub_text)
            // Null or empty hides the sub-text row with GONE, so it takes no space. When the
            // sub_text attribute is absent, getString returns null and the row is hidden.
            if (value == null || value.length == 0) {
                customView.findViewById<TextView>(R.id.select_item_sub_text).visibility = View.GONE
            }
            stv.text = value
            field = value
        }
    var subTextColor = "#FFFFFF"
        set(value) {
            customView.findViewById<TextView>(R.id.select_item_sub_text).setTextColor(Color.parseColor(value))
            field = value
        }
    var itemSelectCheckImg = R.drawable.lang_selet_check_img
        set(value) {
            customView.findViewById<ImageView>(R.id.item_select_check_img).setImageResource(value)
            field = value
        }

    private var focusChangeListener: ((CustomSelectItem)->Unit)? = null

    constructor(context: Context) : this(context, null, 0) {}
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        customView = inflater.inflate(R.layout.first_select_item, this)
        val selectImg: ImageView = customView.findViewById(R.id.item_select_check_img)
        // The check mark starts hidden, matching focusAlive's initial false.
        selectImg.visibility = View.INVISIBLE
        if (attrs != null) {
            val ta: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomSelectItem, defStyleAttr, 0)
            text = ta.getString(R.styleable.CustomSelectItem_text)
            subText = ta.getString(R.styleable.CustomSelectItem_sub_text)
            // Falls back to 20 pixels when the attribute is absent, so the size is applied unless
            // the attribute gives 0 or less.
            val textSize: Int = ta.getDimensionPixelSize(R.styleable.CustomSelectItem_textSize, 20)
            if (textSize > 0) {
                customView.findViewById<TextView>(R.id.select_item_text).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            }
            // -0x1 is 0xFFFFFFFF, opaque white, and serves as the not-set marker. A white
            // textColor attribute therefore leaves the layout's color unchanged.
            val tColor: Int = ta.getColor(R.styleable.CustomSelectItem_textColor, -0x1)
            if (tColor != -0x1) {
                customView.findViewById<TextView>(R.id.select_item_text).setTextColor(tColor)
            }
            // The TypedArray must not be read after recycle, so every attribute is read above this
            // line.
            ta.recycle()
        }
    }

    var focusAlive: Boolean = false
        set(value) {
            // The views are updated on every assignment, even a repeated one. The listener runs
            // only on a change, and it runs before the field is stored, so focusAlive read inside
            // it still returns the old value. Setting true twice gives one callback.
            if (value) {
                val imageView = customView.findViewById<ImageView>(R.id.item_select_check_img)
                imageView.visibility = View.VISIBLE
                customView.findViewById<TextView>(R.id.select_item_text).setTypeface(null, Typeface.BOLD)
            } else {
                customView.findViewById<TextView>(R.id.select_item_text).setTypeface(null, Typeface.NORMAL)
                val imageView = customView.findViewById<ImageView>(R.id.item_select_check_img)
                imageView.visibility = View.INVISIBLE
            }

            if(field!=value){
                focusChangeListener?.invoke(this)
            }

            field = value
        }

    /**
     * inflate with a non-null root attaches the layout to that root and returns the root, so this
     * is the view itself. That is why findViewById on either this or customView finds the same
     * children.
     */
    private val customView: View

}
