/*
 * Supplies three fixed ViewPager tabs: a home issue list, a video list and a 360 video list, each
 * titled from a string resource. Because getCount is fixed at 3, positions run from 0 to 2 and
 * index tabTitles directly.
 */
package com.maven.mavenflip.view.adapter

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.maven.mavenflip.R
import com.maven.mavenflip.view.fragment.issueList.HomeListFragment
import com.maven.mavenflip.view.fragment.issueList.VideoList360Fragment
import com.maven.mavenflip.view.fragment.issueList.VideoListFragment

class IssueListPagerAdapter(
    private val context: Context,
    fm: FragmentManager
) : FragmentPagerAdapter(fm) {

    private val tabTitles = arrayOf(
        R.string.new_layout_isse_tab_text_1,
        R.string.new_layout_isse_tab_text_2,
        R.string.new_layout_isse_tab_text_3
    )

    /**
     * Each fragment receives its position plus one, so the first tab gets 1 and the third gets 3.
     */
    override fun getItem(position: Int): Fragment {
        return if (position == 0)
            HomeListFragment.newInstance(position + 1)
        else if (position == 1)
            VideoListFragment.newInstance(position + 1)
        else
            VideoList360Fragment.newInstance(position + 1)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return context.resources.getString(tabTitles[position])
    }

    override fun getCount(): Int {
        return 3
    }
}
