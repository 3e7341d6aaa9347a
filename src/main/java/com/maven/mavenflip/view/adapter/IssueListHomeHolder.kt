/*
 * Holds the image and text views of one home-list row, looked up once per holder so that binding
 * does not search the layout again.
 */
package com.maven.mavenflip.view.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R

class IssueListHomeHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    var imageView = itemView.findViewById<ImageView>(R.id.imgIssueListHome)
    var txtText = itemView.findViewById<TextView>(R.id.txtIssueListHome)
}
