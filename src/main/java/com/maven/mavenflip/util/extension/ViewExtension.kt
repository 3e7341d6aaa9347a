package com.maven.mavenflip.util.extension

import android.view.View
import androidx.recyclerview.widget.RecyclerView

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

/**
 * Calls action with the adapter position of a tapped row, for adapters that have no click
 * handling of their own.
 */
fun RecyclerView.onItemClick(action: (Int) -> Unit) {
    addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            view.setOnClickListener { action(getChildAdapterPosition(view)) }
        }

        override fun onChildViewDetachedFromWindow(view: View) {
            view.setOnClickListener(null)
        }
    })
}
