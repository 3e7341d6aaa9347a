/*
 * Shows one Page PDF, or two side by side, in landscape. loadPdf runs on every resume: it finds
 * each page's file, merges the files with PDFBox into one cached document and loads that into a
 * PDFView. If a file is missing, it retries every second. The draw listener stores the drawn page
 * size and scale factors in fields; these place the first page's link and video overlays and map
 * taps onto the second page. Taps are tried against the first page's links and videos, then the
 * second page's links, videos and galleries, and otherwise go to the callback.
 */
package com.maven.mavenflip.view.fragment

import android.graphics.Canvas
import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnDrawListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnTapListener
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfFileUtil
import com.maven.mavenflip.model.Page
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs

class PdfViewLandscapeFragment : PdfViewFragment() {

    /**
     * Resolved on first use, so the fragment's view must already exist; after that the same lookup
     * result is kept for this fragment instance.
     */
    private val pdfView: PDFView by lazy { view!!.findViewById<PDFView>(R.id.readerPdfView) }
    override val progress: ProgressBar by lazy { view!!.findViewById<ProgressBar>(R.id.pdfViewProgress) }

    /**
     * Set by each onLayerDrawn call and read by clickInDoublePageRight; before the first draw both
     * are 0.
     */
    private var pageWidth = 0F
    private var pageHeight = 0F
    /**
     * Model units to drawn pixels for the first page, used to place its links and videos.
     */
    private var factorX = 0F
    private var factorY = 0F


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pdf_view, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the PDFView is reloaded each time; the merged file itself is
        // reused from the cache.
        loadPdf()
    }

    /**
     * The merged file is named after its sources and reused if it already exists, so sources are
     * only merged the first time.
     */
    private fun mergePdf(ut: PDFMergerUtility, path: String): File {
        val pdfFile = File(requireActivity().externalCacheDir, path)
        if (!pdfFile.exists()) {
            try {
                FileOutputStream(pdfFile).use {
                    ut.destinationStream = it
                    // The merge buffers in temporary files rather than main memory.
                    ut.mergeDocuments(MemoryUsageSetting.setupTempFileOnly())
                }
            } catch (e: Exception) {
                // A partly written file would be reused as if it were complete.
                pdfFile.delete()
                throw e
            }
        }
        return pdfFile
    }

    @Suppress("DEPRECATION")
    override fun loadPdf() {
        var pageArrayName = ArrayList<String>()
        val ut = PDFMergerUtility()
        // "page" is required (the cast fails when it is absent); "page2" may be missing for a
        // single page.
        val model1 = arguments!!.getSerializable("page") as Page
        val model2 = arguments!!.getSerializable("page2") as Page?
        val online = arguments!!.getBoolean("online", false)
        progress.visibility = View.VISIBLE
        var pdfFile1 =
            File(if (online) PdfFileUtil.getPdfPathTemporary(requireContext(), model1.pdf) else PdfFileUtil.getPdfPath(
                context,
                model1.pdf,
                model1.ed
            ))
        var pdfFile2: File? = null

        var pdfExist1 = false
        var pdfExist2 = false

        if (pdfFile1.exists()) {
            // The first page's name is kept in front so that it comes first in the merged file
            // name.
            pageArrayName.add(0, PdfFileUtil.extractFileName(pdfFile1.absolutePath))
            ut.addSource(pdfFile1)
            pdfExist1 = true
        }

        if (model2 != null) {
            pdfFile2 =
                File(if (online) PdfFileUtil.getPdfPathTemporary(requireContext(), model2.pdf) else PdfFileUtil.getPdfPath(
                    context,
                    model2.pdf,
                    model1.ed
                ))
            if (pdfFile2.exists()) {
                pageArrayName.add(PdfFileUtil.extractFileName(pdfFile2.absolutePath))
                ut.addSource(pdfFile2)
                pdfExist2 = true
            }
        } else {
            // With no second page there is nothing to wait for, so only the first file has to
            // exist.
            pdfExist2 = true
        }

        if (pdfExist1 && pdfExist2) {
            // For example, if extractFileName gives "a.pdf" and "b.pdf", the join is
            // "a.pdf_b.pdf", stripping gives "a_b", and the cache file is "a_b.pdf".
            val fileName = "${pageArrayName.joinToString("_").replace(".pdf", "")}.pdf"
            val fn = mergePdf(ut, fileName)

            val configurator = pdfView
                .fromStream(FileInputStream(fn))
                .pageFitPolicy(FitPolicy.BOTH)

            // The merged document holds one page per existing source, so only index 0 is shown for
            // one page and 0 and 1 for two.
            if (pageArrayName.size == 1) configurator.pages(0)
            else configurator.pages(0, 1)

            configurator
                .swipeHorizontal(true)
                .onTap(object : OnTapListener {
                    // Always returns true, so the tap is consumed whether or not a hot spot was
                    // hit.
                    override fun onTap(e: MotionEvent): Boolean {
                        val index = withinLink(e.x, e.y)
                        var clickHotSpot: Boolean
                        clickHotSpot = index != null
                        if (!clickHotSpot) {
                            val indexVideo = withinVideo(e.x, e.y)
                            if (indexVideo != null) {
                                clickHotSpot = true
                                openVideo(model1, model1.videos[indexVideo])
                            } else if (model2 != null) {
                                // Second-page hot spots are only tried when the first page had
                                // neither a link nor a video under the tap.
                                clickHotSpot = processClickDoublePageRight(
                                    model2,
                                    pdfView,
                                    e
                                )
                            }
                        } else {
                            openLink(model1.links[index!!].href)
                        }
                        if (!clickHotSpot) callback.onTap()
                        return true
                    }
                })
                .onDraw(object : OnDrawListener {
                    override fun onLayerDrawn(
                        canvas: Canvas,
                        pageWidth: Float,
                        pageHeight: Float,
                        displayedPage: Int
                    ) {
                        // displayedPage is not used; the fields take the size passed for whichever
                        // page triggered this draw.
                        this@PdfViewLandscapeFragment.pageHeight = pageHeight
                        this@PdfViewLandscapeFragment.pageWidth = pageWidth
                        // When the page is shorter than the view, the drawn size includes the
                        // zoom, so it is divided out, and the empty height is stored in
                        // diffHeight.
                        if (pdfView.height > pageHeight) {
                            // For example, a drawn width of 600 at zoom 1.5 over a model width of
                            // 1000 gives factorX = 600 / 1.5 / 1000 = 0.4; without the division it
                            // would be 0.6.
                            factorX = pageWidth / pdfView.zoom / model1.width
                            factorY = pageHeight / pdfView.zoom / model1.height
                            diffHeight = pdfView.height - pageHeight
                        } else {
                            factorX = pageWidth / model1.width
                            factorY = pageHeight / model1.height
                            diffHeight = 0F
                        }
                        // Only the first page's overlays are drawn here; second-page hot spots are
                        // resolved only when tapped.
                        setLinks(canvas, model1.links, factorX, factorY)
                        setVideos(model1.videos, factorX, factorY)
                    }
                })
                .onLoad(object : OnLoadCompleteListener {
                    override fun loadComplete(nbPages: Int) {
                        // Night mode, annotation rendering and hiding the progress bar all wait
                        // until the document has loaded.
                        pdfView.setNightMode(nightMode)
                        pdfView.enableAnnotationRendering(true)
                        progress.visibility = View.GONE
                    }
                })
                .load()
        } else {
            // While a file is still missing, loading is retried every second on the UI thread
            // until both files exist. Each timer ends its thread once it has fired.
            val timer = Timer("timerLoadPdf", false)
            timer.schedule(object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    // The retry is dropped when the fragment is detached before the timer fires.
                    activity?.runOnUiThread {
                        loadPdf()
                    }
                }
            }, 1000)
        }
    }

    /**
     * Tries links first, then videos, then galleries, and within each list the first hot spot that
     * contains the tap wins; returns whether any was hit.
     */
    private fun processClickDoublePageRight(model: Page, imgView: PDFView, event: MotionEvent): Boolean {
        // The any pass only detects a hit, and the loop below finds which link it was so that it
        // can be opened.
        var clickHotSplot = model.links != null && model.links.any {

            val left = it.x
            val top = it.y
            val right = it.x + it.width
            val bottom = it.y + it.height
            val hotSpot = RectF(left, top, right, bottom)

            clickInDoublePageRight(
                imgView,
                event.x,
                event.y,
                hotSpot,
                model
            )
        }

        if (clickHotSplot) {
            model.links.forEachIndexed { index, it ->

                val left = it.x
                val top = it.y
                val right = it.x + it.width
                val bottom = it.y + it.height
                val hotSpot = RectF(left, top, right, bottom)

                val clickInPage =
                    clickInDoublePageRight(
                        imgView,
                        event.x,
                        event.y,
                        hotSpot,
                        model
                    )

                if (clickInPage) {
                    openLink(model.links[index].href)
                    return clickInPage
                }
            }
        }

        // Videos are only tried when no link was hit.
        if (!clickHotSplot && model.videos != null) {
            clickHotSplot = model.videos.any {
                val left = it.x
                val top = it.y
                val right = it.x + it.width
                val bottom = it.y + it.height
                val hotSpot = RectF(left, top, right, bottom)
                clickInDoublePageRight(
                    imgView,
                    event.x,
                    event.y,
                    hotSpot,
                    model
                )
            }

            if (clickHotSplot) {
                model.videos.forEachIndexed { index, it ->

                    val left = it.x
                    val top = it.y
                    val right = it.x + it.width
                    val bottom = it.y + it.height
                    val hotSpot = RectF(left, top, right, bottom)

                    val clickInPage =
                        clickInDoublePageRight(
                            imgView,
                            event.x,
                            event.y,
                            hotSpot,
                            model
                        )

                    if (clickInPage) {
                        val split = model.videos[index].href!!.split("=")
                        if (split.isNotEmpty()) {
                            openVideo(model, model.videos[index])
                        }
                        return clickInPage
                    }
                }
            }
        }

        // A gallery hit only marks the tap as handled; nothing is opened for it here.
        if (!clickHotSplot && model.galleries != null) {
            clickHotSplot = model.galleries.any {
                val left = it.x
                val top = it.y
                val right = it.x + it.width
                val bottom = it.y + it.height
                val hotSpot = RectF(left, top, right, bottom)
                clickInDoublePageRight(
                    imgView,
                    event.x,
                    event.y,
                    hotSpot,
                    model
                )
            }
            if (clickHotSplot) {
                model.galleries.forEachIndexed { _, _ ->
                    return clickHotSplot
                }
            }
        }

        return clickHotSplot
    }


    // Maps a tap on the double-page view to the right page's coordinates and tests it against the hot spot
    private fun clickInDoublePageRight(
        view: PDFView,
        px: Float, py: Float,
        rectHotSpot: RectF,
        model: Page
    ): Boolean {

        // fractionX ends up as the tap's fraction across the right page, from 0 to 1; taps on the
        // left page leave it at 0.
        var fractionX = 0F
        var x: Float
        var y: Float

        // Both pages are taken to have the width of the last drawn page, so the spread is twice
        // that width.
        val pdfWidth = pageWidth * 2
        if (pdfWidth > view.width) {
            // Zoomed wider than the view: the scroll offset is added to get the position in the
            // spread. With pageWidth 800, view width 1200, offset -300 and px 700, x is 1000 and
            // fractionX = 1000 / 800 - 1 = 0.25.
            x = abs(view.currentXOffset) + px
            fractionX = 0F
            if (x >= pdfWidth / 2) {
                fractionX = (x / (pdfWidth / 2)) - 1
            }
        } else {
            x = px
            // Spread fits in the view: the right page runs from the view's middle to width minus
            // currentXOffset. With width 1200, offset 100 and px 800, fractionX = (800 - 600) /
            // (1100 - 600) = 0.4.
            val scX = view.width / 2
            if (x >= scX) {
                val currentOffsetX = view.width - view.currentXOffset
                fractionX = 0F
                // Taps past the right page's end keep fractionX at 0.
                if (x < currentOffsetX) fractionX = (x - scX) / (currentOffsetX - scX)
            }
        }

        // click in page
        x = fractionX * 100 * model.width / 100
        // With a view height of 900, a page height of 800 and py 450, y = 0.5, and a model height
        // of 1400 then gives 700.
        y = if (view.height >= pageHeight) py / view.height else (py + abs(view.currentYOffset)) / pageHeight
        y = (y * 100) * model.height / 100

        // RectF.contains includes the left and top edges but not the right and bottom ones, and a
        // hot spot with zero width or height never matches.
        return rectHotSpot.contains(x, y)
    }
}
