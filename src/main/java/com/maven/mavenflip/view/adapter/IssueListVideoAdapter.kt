package com.maven.mavenflip.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Videoteca

/**
 * listVideo is public and mutable so more items can be appended; the caller must notify the
 * adapter.
 */
class IssueListVideoAdapter(
    var listVideo: ArrayList<Videoteca>,
    private val fncClick: (Videoteca) -> Unit,
    private val fncLoadMore: () -> Unit
) : RecyclerView.Adapter<IssueListVideoHolder>() {

    /**
     * Set in onCreateViewHolder, which always runs before any bind, so the non-null assertion
     * below holds.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IssueListVideoHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_issue_list_video, parent, false)
        context = parent.context
        return IssueListVideoHolder(view)
    }

    override fun onBindViewHolder(holder: IssueListVideoHolder, position: Int) {

        val model = listVideo[position]
        // The video id is whatever follows "?v=", up to any further parameter. A uri without it
        // gets the placeholder row instead.
        val uriParts = model.uri.split("?v=")
        if (uriParts.size > 1) {
            val urlCapa = "https://i3.ytimg.com/vi/${uriParts[1].substringBefore("&")}/hqdefault.jpg"

            Glide
                .with(context!!)
                .asBitmap()
                .load(urlCapa)
                .into(holder.imageView!!)

            holder.txtText?.text = model.title
            holder.txtTextCategory?.text = model.category
            holder.imageView?.setOnClickListener { fncClick(model) }
        }
        else {
            // Text, image and tap are cleared because a recycled holder may still show the
            // previous video.
            holder.txtTextCategory?.text = ""
            holder.txtText?.text = "Este vídeo não é Youtube"
            holder.imageView?.setImageDrawable(null)
            holder.imageView?.setOnClickListener(null)
        }

        // Handling paging
        if (position == listVideo.size - 1)
            fncLoadMore()
    }

    override fun getItemCount(): Int = listVideo.size
}
