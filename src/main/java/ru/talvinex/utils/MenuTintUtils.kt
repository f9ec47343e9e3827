/*
 * Recolors a menu so that each item's icon and action view take one color. tintAllIcons walks the
 * items and hands each one to tintMenuItemIcon and tintActionIfPresent. The second picks a path by
 * the view's type: edit fields and text views go to their own helpers, and a view group is
 * searched for two known child ids. Every drawable goes through tintDrawable, and the drawable it
 * returns is what gets written back to the item or view.
 */
package ru.talvinex.utils

import android.graphics.drawable.Drawable
import android.support.v4.graphics.drawable.DrawableCompat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import ru.talvinex.R

object MenuTintUtils {

    @JvmStatic
    fun tintAllIcons(menu: Menu, color: Int) {
        // For an empty menu the range 0..-1 is empty, so nothing is touched.
        for (i in 0..menu.size() - 1) {
            val item = menu.getItem(i)
            if (item != null) {
                tintMenuItemIcon(color, item)
                tintActionIfPresent(color, item)
            }
        }
    }

    @JvmStatic
    fun tintTextView(color: Int, textView: TextView) {
        textView.setTextColor(color)
        // The four compound drawables are read by index 0 to 3 and passed back in that same order,
        // so each keeps its position and null slots stay null.
        val drawables = textView.compoundDrawables
        if (drawables != null) {
            val topDrawable = drawables[0]
            val left = topDrawable?.let { tintDrawable(it, color) }

            val bottomDrawable = drawables[1]
            val top = bottomDrawable?.let { tintDrawable(it, color) }

            val endDrawable = drawables[2]
            val right = endDrawable?.let { tintDrawable(it, color) }

            val startDrawable = drawables[3]
            val bottom = startDrawable?.let { tintDrawable(it, color) }
            textView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom)
        }
    }


    @JvmStatic
    fun tintDrawable(source: Drawable, color: Int): Drawable {
        // The tint is set on the wrapper, not on the source, so callers must store the returned
        // drawable, as tintMenuItemIcon does with item.icon.
        val wrappedDrawable = DrawableCompat.wrap(source)
        source.mutate()
        DrawableCompat.setTint(wrappedDrawable, color)
        return wrappedDrawable
    }

    private fun tintEditView(color: Int, editText: EditText) {
        editText.setHintTextColor(color)
        editText.setTextColor(color)
        val drawables = editText.getCompoundDrawables()
        if (drawables != null) {
            val topDrawable = drawables[0]
            val left = topDrawable?.let { tintDrawable(it, color) }

            val bottomDrawable = drawables[1]
            val top = bottomDrawable?.let { tintDrawable(it, color) }

            val endDrawable = drawables[2]
            val right = endDrawable?.let { tintDrawable(it, color) }

            val startDrawable = drawables[3]
            val bottom = startDrawable?.let { tintDrawable(it, color) }
            editText.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom)
        }
    }

    private fun tintMenuItemIcon(color: Int, item: MenuItem) {
        val drawable = item.icon
        if (drawable != null) {
            item.icon = tintDrawable(drawable, color)
        }
    }

    private fun tintActionIfPresent(color: Int, item: MenuItem) {
        val actionView = item.actionView
        if (actionView != null) {
            // EditText extends TextView, so it has to be tested first; otherwise it would take the
            // TextView branch and its hint color would stay unchanged.
            if (actionView is EditText) {
                tintEditView(color, actionView)
            } else if (actionView is TextView) {
                tintTextView(color, actionView)
            } else if (actionView is ViewGroup) {
                // In a view group only the children with these two ids are recolored, and a child
                // that is absent is skipped by the safe cast.
                val et = actionView.findViewById(R.id.searchEditText) as? EditText
                if (et != null) {
                    et.setTextColor(color)
                    et.setHintTextColor(color)
                }
                val iv = actionView.findViewById(R.id.searchImage) as? ImageView
                if (iv != null) {
                    iv.setImageDrawable(tintDrawable(iv.drawable, color))
                }
            }
        }
    }
}
