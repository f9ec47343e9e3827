/*
 * Common RecyclerView holder base with no members of its own.
 */
package ru.talvinex.ui.base

import android.support.v7.widget.RecyclerView
import android.view.View

abstract class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view)
