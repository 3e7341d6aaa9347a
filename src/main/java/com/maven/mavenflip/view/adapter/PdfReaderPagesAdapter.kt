package com.maven.mavenflip.view.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Page

import java.io.File

/**
 * The reader's choose-pages panel: one item per page (its thumbnail and number) or per index entry
 * (its title and the thumbnail of its page). A tap reports the position of the page in pages.
 */
class PdfReaderPagesAdapter(
    private val context: Context,
    private val pages: List<Page>,
    private val indexes: List<Index>,
    private val typeView: TypeView,
    cd: String,
    private val isOnline: Boolean,
    private val listener: OnPdfReaderPagesListener
) : PagerAdapter() {

    enum class TypeView { ByPage, ByIndex }

    interface OnPdfReaderPagesListener {
        fun onClick(position: Int)
        fun download(url: String)
    }

    private val bitmaps = ArrayList<Bitmap>()

    override fun getCount(): Int = if (typeView == TypeView.ByPage) pages.size else indexes.size

    /**
     * instantiateItem returns the inflated view itself as the key, so identity is the test.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(R.layout.item_pdf_reader_page, container, false)
        // ByIndex maps to the first page with the index's pageId. When none matches this is -1: no
        // thumbnail is shown, and a tap reports -1.
        val pagePosition = if (typeView == TypeView.ByPage) position else pages.indexOfFirst { it.pageId == indexes[position].pageId }
        // ByPage numbers are one-based: position 0 shows "1".
        view.findViewById<TextView>(R.id.pdfReaderPageText).text =
                if (typeView == TypeView.ByPage) "${position + 1}" else indexes[position].title
        if (pagePosition >= 0) {
            showThumb(pages[pagePosition], view.findViewById(R.id.pdfReaderPageImage))
        }
        view.setOnClickListener { listener.onClick(pagePosition) }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    /**
     * Offline the thumbnail stored with the download is shown. Online it comes from the server,
     * and the page's PDF is fetched to the cache so that a jump to it opens at once.
     */
    private fun showThumb(page: Page, image: ImageView) {
        if (isOnline) {
            Glide.with(context).load(page.thumb).into(image)
            listener.download(page.pdf)
        } else if (File(page.thumb).exists()) {
            // decodeFile gives null for an unreadable file. Only decoded bitmaps are kept for
            // dispose to recycle.
            BitmapFactory.decodeFile(page.thumb)?.let {
                bitmaps.add(it)
                image.setImageBitmap(it)
            }
        }
    }

    /** Frees the thumbnails decoded for the panel. */
    fun dispose() {
        // Call only once the pager no longer shows these items, because drawing a recycled bitmap
        // fails.
        bitmaps.forEach { it.recycle() }
        bitmaps.clear()
    }
}
