/*
 * Keeps the single text view of a navigation row, found once when the holder is created.
 */
package com.maven.mavenflip.view.adapter

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R

class IssueListNavigationHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    var txtText = itemView.findViewById<TextView>(R.id.txtIssueListNavigationHeaderItem)
}
