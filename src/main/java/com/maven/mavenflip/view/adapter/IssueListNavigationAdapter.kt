/*
 * Lists plain strings in a RecyclerView, with one row per string inflated from
 * it_issue_list_navigation_header. Rows have no click handling, and binding only puts the string
 * at that position into the holder's text view.
 */
package com.maven.mavenflip.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R

class IssueListNavigationAdapter(
    private val lstData: List<String>
) : RecyclerView.Adapter<IssueListNavigationHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IssueListNavigationHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_issue_list_navigation_header, parent, false)
        return IssueListNavigationHolder(view)
    }

    override fun onBindViewHolder(holder: IssueListNavigationHolder, position: Int) {
        holder.txtText?.text = lstData[position]
    }

    override fun getItemCount(): Int = lstData.size
}
