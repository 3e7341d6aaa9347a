/*
 * Shows one page's PDF in a PDFView and makes its link and video areas tappable. On every resume,
 * loadPdf reads a Page and an online flag from the arguments, picks a local file path and opens
 * that file. When online, it also starts a background download that it does not wait for. Each
 * draw of the page rescales the page's link and video boxes to the drawn size, paints the link
 * boxes and stores both sets in linksRect and videosRect. Taps are tested against those stored
 * rectangles, links first, and open a link, start VideoActivity or go to the listener set by
 * setProperties.
 */
package com.maven.mavenflip.view.fragment

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.crashlytics.android.Crashlytics
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnDrawListener
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnLongPressListener
import com.github.barteksc.pdfviewer.listener.OnTapListener
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfFileUtil
import com.maven.mavenflip.model.Link
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.model.Video
import com.maven.mavenflip.view.activity.VideoActivity

import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.Timer
import kotlin.concurrent.schedule

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

open class PdfViewFragment : Fragment() {
    /**
     * Resolved from the fragment's view on first use, so it is only valid after onCreateView has
     * returned a view.
     */
    private val pdfView by lazy { view!!.findViewById<PDFView>(R.id.readerPdfView) }
    open val progress by lazy { view!!.findViewById<ProgressBar>(R.id.pdfViewProgress) }
    private val txtMessage by lazy { view!!.findViewById<TextView>(R.id.pdfViewMessage) }
    /**
     * Set only through setProperties; a tap, long press or anch link before that call throws
     * because this lateinit is still uninitialised.
     */
    internal lateinit var callback: OnPdfReaderListener
    var nightMode : Boolean = false
        get() = field
        set(value) { field = value }

    /**
     * Replaced on every draw of the page; null until the first draw, so withinLink returns null
     * before then.
     */
    var linksRect : ArrayList<RectF>? = null
        set(value) { field = value }
    var videosRect : ArrayList<RectF>? = null
        set(value) { field = value }
    /**
     * Set on each draw to the gap between the view height and the drawn page height, or to 0 when
     * the page is at least as tall as the view.
     */
    var diffHeight: Float? = null
        get() = field
        set(value) { field = value }

    fun setProperties(callback : OnPdfReaderListener, nightMode : Boolean){
        this.callback = callback
        this.nightMode = nightMode
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pdf_view, container, false)
    }

    override fun onResume(){
        super.onResume()
        // The PDF is reopened on every resume, which also rebuilds the rectangles on the next
        // draw.
        loadPdf()
    }

    open fun loadPdf(){
        var page = arguments!!.getSerializable("page") as Page
        var online = arguments!!.getBoolean("online",false)
        var pathfile : String? = null
        // Online pages use a temporary path; offline pages use a path built with page.ed.
        if(online){
            pathfile = PdfFileUtil.getPdfPathTemporary(requireContext(),page.pdf)
        } else {
            pathfile = PdfFileUtil.getPdfPath(context,page.pdf,page.ed)
        }
        if(online){
            // The download is neither awaited nor joined. The file is opened right below, so if it
            // is still missing, the FileNotFoundException branch retries, and each retry starts
            // the download again.
            GlobalScope.async {
                PdfFileUtil().downloadPdf(requireContext(),page.pdf, object : PdfFileUtil.DownloadPdfDelegate {
                    override fun Downloaded(localPath: String) {
                        print("downloaded")
                    }
                    override fun DownloadError()
                    {
                        print("DownloadError")
                    }
                },page.ed,true).run()
            }
        }
        txtMessage.visibility = View.GONE
        progress.visibility = View.VISIBLE
        progress.bringToFront()
        try {
            pdfView.setMaxZoom(10f)
            val path = pathfile
            // FileInputStream opens the file here, so a missing file throws before PDFView is
            // configured.
            pdfView.fromStream(FileInputStream(pathfile))
                    .onDraw{ canvas, pageWidth, pageHeight, displayedPage ->
                        if(page.links.size > 0 || page.videos.size > 0) {
                            // Scale factors from page coordinates to the drawn layer
                            var w : Float
                            var h : Float
                            // When the view is taller than the drawn page, the zoom is divided out
                            // as well. For example, pageWidth 1000, zoom 2 and page.width 500 give
                            // w = 1; in the other branch they give w = 2.
                            if(pdfView.height > pageHeight){
                                w = pageWidth / pdfView.zoom / page.width
                                h = pageHeight / pdfView.zoom / page.height
                                this.diffHeight = (pdfView.height - pageHeight)
                            } else {
                                w = pageWidth / page.width
                                h = pageHeight / page.height
                                this.diffHeight = 0f
                            }
                            // Links are painted and stored, while videos are only stored, so video
                            // areas get no visible frame.
                            setLinks(canvas,page.links,w,h)
                            setVideos(page.videos,w,h)
                        }
                    }
                    .onLongPress{ e ->
                        callback.onLongTap()
                    }
                    .onTap{ e ->
                        var index = withinLink(e.x,e.y)
                        if(index == null){
                            index = withinVideo(e.x,e.y)
                            if(index != null){
                                openVideo(page,page.videos[index])
                            } else {
                                callback.onTap()
                            }
                        } else {
                            openLink(page.links[index].href)
                        }
                        true
                    }
                    .onError { e ->
                        Log.e("Debug","PdfViewFragment::onError::" + e.message)
                        txtMessage.visibility = View.VISIBLE
                        txtMessage.bringToFront()
                        progress.visibility = View.GONE
                    }
                    .onLoad {
                        progress.visibility = View.GONE
                        txtMessage.visibility = View.GONE
                        // Night mode and annotation rendering are applied only once loading has
                        // finished.
                        pdfView.setNightMode(nightMode)
                        pdfView.enableAnnotationRendering(true)
                        Log.d("Debug","PdfViewFragment::onLoad::" + path)
                    }
                    .load()
        } catch (e : FileNotFoundException) {
            Log.e("Debug","PdfViewFragment::loadPdf::FileNotFoundException::" + e.message + " pathfile=" + pathfile)
            // The file may not be there yet; retry later on the UI thread. The timer ends its
            // thread once it has fired.
            val timer = Timer("timerLoadPdf", false)
            // The retry fires once, after 3000 ms.
            timer.schedule(3000) {
                timer.cancel()
                try {
                    activity!!.runOnUiThread {
                        loadPdf()
                    }
                } catch (ex : Exception) {
                    // Ignored when the fragment is no longer attached
                }
            }
        } catch (e : Exception) {
            // Any other failure shows the message view, hides the spinner and reports the
            // exception to Crashlytics.
            Log.e("Debug","PdfViewFragment::loadPdf::error::" + e.message + " pathfile=" + pathfile)
            txtMessage.visibility = View.VISIBLE
            txtMessage.bringToFront()
            progress.visibility = View.GONE
            Crashlytics.logException(e)
        }
    }

    protected fun setLinks(canvas: Canvas,links: List<Link>, factorX: Float, factorY: Float){
        this.linksRect = ArrayList<RectF>()
        for(link in links){
            val p = Paint()
            p.isAntiAlias = true
            p.strokeWidth = 2f
            p.style = Paint.Style.STROKE
            // A color is an ARGB int, so any alpha of 0x80 or more makes it negative. Only a fill
            // color with lower, nonzero alpha, such as 0x40FF0000, selects the filled style;
            // otherwise the link border color is stroked.
            if(ContextCompat.getColor(context!!,R.color.fill_border_color) > 0){
                p.style = Paint.Style.FILL_AND_STROKE
                p.color = ContextCompat.getColor(context!!,R.color.fill_border_color)
            } else {
                p.style = Paint.Style.STROKE
                p.color = ContextCompat.getColor(context!!,R.color.link_border_color)
            }
            // Multiplying page coordinates by the factors gives positions on the drawn page. For
            // example, link.x 100 and width 50 with factorX 2 give x 200 and right 300.
            var x = (link.x * factorX)
            var y = (link.y * factorY)
            var right = x + (link.width * factorX)
            var bottom = y + (link.height * factorY)
            val r = RectF(x,y,right,bottom)
            canvas.drawRect(r, p)
            this.linksRect!!.add(r)
        }
    }

    open fun setVideos(videos : List<Video>, factorX : Float, factorY : Float){
        // Built like the link rectangles in setLinks, but nothing is drawn.
        this.videosRect = ArrayList<RectF>()
        for(video in videos){
            var x = (video.x * factorX)
            var y = (video.y * factorY)
            var right = x + (video.width * factorX)
            var bottom = y + (video.height * factorY)
            this.videosRect!!.add(RectF(x,y,right,bottom))
        }
    }


    open fun withinList(list: ArrayList<RectF>,x: Float,y: Float): Int?{
        // Tap coordinates are in view space while the rectangles are page-relative, so the current
        // offsets are subtracted. For example, tap x 150 with currentXOffset -50 gives relX 200.
        var relX = x - pdfView.currentXOffset
        var relY = y - pdfView.currentYOffset
        var index : Int? = null
        for(i in 0 until list.size){
            val rect = list[i]
            // Edges count as inside, and the first matching rectangle in list order is returned.
            if (relX >= rect.left && relX <= rect.right && relY >= rect.top && relY <= rect.bottom) {
                index = i
                break
            }
        }
        return index
    }

    open fun withinVideo(x: Float,y: Float): Int? {
        // Null before the first draw has built the rectangles.
        return if (videosRect != null) {
            withinList(videosRect!!,x,y)
        } else {
            null
        }
    }

    open fun withinLink(x: Float,y: Float): Int? {
        return if (linksRect != null) {
            withinList(linksRect!!,x,y)
        } else {
            null
        }
    }

    open fun openVideo(page : Page, video: Video){
        var bundle = Bundle()
        val intent = Intent(context, VideoActivity::class.java)
        val videoId = video.video_id
        // VideoActivity receives the video and page fields as bundle extras under these keys.
        bundle.putInt("id_video",video.dbId)
        bundle.putString("cd",page.cd)
        bundle.putString("ed",page.ed)
        bundle.putString("video_id",videoId)
        bundle.putInt("online",video.online)
        bundle.putString("href",video.href)
        intent.putExtras(bundle)
        context!!.startActivity(intent)
    }

    open fun openLink(href : String){
        // An href such as anch12 calls navigate(12). Ids of 0 or below are ignored, and a suffix
        // that is not a number makes toInt throw NumberFormatException.
        if(href.startsWith("anch")){
            var pageId = href.removePrefix("anch").toInt()
            if(pageId > 0){
                callback.navigate(pageId)
            }
        } else {
            // Any other href is handed to the system as a URI for another app to open; with no
            // app for it, the tap does nothing.
            val intent = Intent(Intent.ACTION_VIEW,Uri.parse(href))
            try {
                context?.startActivity(intent)
            } catch (e : ActivityNotFoundException) {
            }
        }
    }

    /**
     * Implemented by the host to receive taps that hit no box, long presses, and page jumps from
     * anch links.
     */
    interface OnPdfReaderListener {
        fun onTap()
        fun onLongTap()
        fun navigate(pageId : Int)
    }
}
