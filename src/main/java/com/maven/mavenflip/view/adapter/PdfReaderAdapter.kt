/*
 * Pages through a list of Page objects with one fragment per page or, in double-page mode, one
 * landscape fragment per spread. Each fragment receives its pages and the online flag in its
 * arguments bundle.
 */
package com.maven.mavenflip.view.adapter

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.maven.mavenflip.model.Page
import com.maven.mavenflip.view.fragment.PdfViewFragment
import com.maven.mavenflip.view.fragment.PdfViewLandscapeFragment

class PdfReaderAdapter(
    fm: FragmentManager,
    private val isOnline: Boolean,
    private var pages: List<Page>,
    private val isDoublePage: Boolean
) : FragmentStatePagerAdapter(fm) {

    /**
     * In double-page mode the first page stands alone and the rest pair up, so 5 pages give 5/2+1
     * = 3 spreads: page 0, pages 1-2 and pages 3-4.
     */
    override fun getCount(): Int = (if (isDoublePage) (pages.size / 2 + 1) else pages.size)

    override fun getItem(index: Int): Fragment {

        val bundle = Bundle()
        bundle.putBoolean("online", isOnline)

        val fragment: PdfViewFragment
        val page1 : Page
        var page2 : Page? = null

        if(isDoublePage) {

            fragment = PdfViewLandscapeFragment()
            if(index > 0) {

                // Spread 2 starts at page 3. With 4 pages that is the last page, so page2 stays
                // null and page 3 shows alone.
                val pos1 = index*2 - 1

                page1 = pages[pos1]
                if(pos1 < pages.size - 1)
                    page2 = pages[pos1+1]
            }
            else
                page1 = pages[0]
        }
        else {
            fragment = PdfViewFragment()
            page1 = pages[index]
        }

        // The page is passed through the arguments bundle.
        bundle.putSerializable("page", page1)
        if(page2 != null)
            bundle.putSerializable("page2", page2)
        fragment.arguments = bundle

        return fragment
    }
}
