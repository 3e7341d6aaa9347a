/*
 * Shrinks and fades ViewPager pages as they move off centre. A centred page is drawn at full size
 * and opacity, and a page one width away at 0.85 scale and 0.5 alpha. Pages further away are fully
 * transparent. Translation pulls shrunken pages back toward the centre.
 */
package com.maven.mavenflip.util.pagetransformer

import android.view.View

import androidx.viewpager.widget.ViewPager

class ZoomOutPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(view: View, position: Float) {
        val pageWidth: Int = view.width
        val pageHeight: Int = view.height
        when {
            position < -1 -> {
                view.alpha = 0f
            }
            position <= 1 -> {
                val scaleFactor = MIN_SCALE.coerceAtLeast(1 - Math.abs(position))
                val vertMargin = pageHeight * (1 - scaleFactor) / 2
                val horzMargin = pageWidth * (1 - scaleFactor) / 2
                if (position < 0) {
                    view.translationX = horzMargin - vertMargin / 2
                } else {
                    view.translationX = -horzMargin + vertMargin / 2
                }
                // Scale the page down (between MIN_SCALE and 1).
                view.scaleX = scaleFactor
                view.scaleY = scaleFactor
                // At position 0.1 the scale is 0.9, so alpha is 0.5 + (0.05/0.15)×0.5 ≈ 0.67.
                view.alpha = MIN_ALPHA + (scaleFactor - MIN_SCALE)/ (1 - MIN_SCALE) * (1 - MIN_ALPHA)
            }
            else -> { // (1,+Infinity]
                view.alpha = 0f
            }
        }
    }
    companion object {
        private const val MIN_SCALE = 0.85f
        private const val MIN_ALPHA = 0.5f
    }
}
