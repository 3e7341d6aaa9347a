/*
 * Shows a list of Issue items in a RecyclerView, each row inflated from it_issue_list_home with a
 * Glide-loaded image from capaedicao and titulo as its text. Tapping the image passes that row's
 * Issue to the callback given to the constructor.
 */
package com.maven.mavenflip.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue

class IssueListHomeAdapter(
    private val lstIssue: List<Issue>,
    private val fncClick: (Issue) -> Unit
) : RecyclerView.Adapter<IssueListHomeHolder>() {

    /**
     * Set from the parent in onCreateViewHolder and then used by onBindViewHolder for the Glide
     * load.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IssueListHomeHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_issue_list_home, parent, false)
        context = parent.context
        return IssueListHomeHolder(view)
    }

    override fun onBindViewHolder(holder: IssueListHomeHolder, position: Int) {

        val model = lstIssue[position]

        Glide
            .with(context!!)
            .asBitmap()
            .load(model.capaedicao)
            .into(holder.imageView!!)

        holder.txtText?.text = model.titulo
        holder.imageView?.setOnClickListener { fncClick(model) }
    }

    override fun getItemCount(): Int = lstIssue.size
}
