package com.maven.mavenflip.view.fragment.issueList

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.maven.mavenflip.R

/**
 * A fragment that shows a list of 360 videos.
 */
class VideoList360Fragment : VideoListFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view =
            inflater.inflate(R.layout.fragment_issue_list_video_360, container, false)

        // Layout variables
        recyclerView = view.findViewById(R.id.recycler_issue_list_video_360)
        // The base class reads both views, so they must be set before this method returns the
        // layout.
        dropdownCategory = view.findViewById(R.id.dropdown_issue_category_list_video_360)

        return view
    }

    companion object {
        /**
         * The fragment argument representing the section number for the
         * fragment.
         */
        private const val ARG_SECTION_NUMBER = "section_number"

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        @JvmStatic
        fun newInstance(sectionNumber: Int) = VideoList360Fragment().apply {
            // The type is set before the fragment is attached, so the base class sees ByVideo360
            // from its first lifecycle call.
            fragmentType = VideoListFragmentType.ByVideo360
            // The section number travels in arguments so it survives the fragment being recreated.
            arguments = Bundle().apply {
                putInt(ARG_SECTION_NUMBER, sectionNumber)
            }

        }
    }
}
