/*
 * Picks between the regular and 360 video and category URLs.
 */
package com.maven.mavenflip.view.fragment.issueList

enum class VideoListFragmentType {
    ByVideo, ByVideo360
}
