/*
 * Keeps the thumbnail, title and category views of one video row, found once so
 * IssueListVideoAdapter can rebind them when the row is reused.
 */
package com.maven.mavenflip.view.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R

class IssueListVideoHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    var imageView = itemView.findViewById<ImageView>(R.id.imgIssueListVideo)
    var txtText = itemView.findViewById<TextView>(R.id.txtIssueListVideo)
    var txtTextCategory = itemView.findViewById<TextView>(R.id.txtIssueCategoryListVideo)
}
