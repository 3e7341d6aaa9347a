package com.maven.mavenflip.util.pagetransformer

import android.content.Context
import android.view.View

import androidx.viewpager.widget.ViewPager

/**
 * Carousel for a pager that shows its neighbours (clipChildren off): pages shrink and fade with their
 * distance from the centre and are pulled toward it by a few dp.
 */
class CarouselEffectTransformer(context: Context) : ViewPager.PageTransformer {
    private val maxTranslateOffsetX = 20 * context.resources.displayMetrics.density

    override fun transformPage(view: View, position: Float) {
        val distance = Math.min(Math.abs(position), 1f)
        val scaleFactor = 1 - (1 - MIN_SCALE) * distance
        view.scaleX = scaleFactor
        view.scaleY = scaleFactor
        view.alpha = 1 - (1 - MIN_ALPHA) * distance
        view.translationX = -maxTranslateOffsetX * position.coerceIn(-1f, 1f)
    }

    companion object {
        private const val MIN_SCALE = 0.8f
        private const val MIN_ALPHA = 0.6f
    }
}
