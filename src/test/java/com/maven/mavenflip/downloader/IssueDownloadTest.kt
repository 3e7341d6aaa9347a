/*
 * Tests issue downloads against the publisher server on port 8089: a server stopped after the
 * pages arrive, a cancel during the pool stage, and a PDF response cut off midway. The server
 * starts before the class and again after each test, since a test may stop it. Waits here only
 * poll; they do not idle the main looper unless the condition does it.
 */
package com.maven.mavenflip.downloader

import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.downloader.pdf.PdfFileUtil
import com.maven.mavenflip.downloader.pdf.PdfPoolTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import publisher.PublisherServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class IssueDownloadTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            PublisherServer.start(File("stubs/publisher/catalog"), 8089)
        }
    }

    /**
     * The app under test is typed as MavenFlipApp.
     */
    private val app = ApplicationProvider.getApplicationContext<MavenFlipApp>()

    @After
    fun serverBack() {
        // Restarts the server after each test because a test may have stopped it.
        server()
    }

    /**
     * Polls every 20 ms and fails after 30 seconds; unlike DataTestSupport.waitUntil, it does not
     * run the main looper.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Test
    fun serverDownAfterThePagesGivesPoolErrorsAndTheProgressStaysBelowAHundred() {
        val db = app.datasourcereadonly
        waitUntil { !app.loadingIssues && db.getIssueByEd("motorshow", "2025-12") != null }
        val id = db.getIssueByEd("motorshow", "2025-12").dbId
        app.downloader.addIssueforDownload(id)
        // the pages document and the page images come in, then the server goes
        val folder = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "2025-12")
        // Waits until the three page rows are stored and three files are in the edition's download
        // folder.
        waitUntil { db.getAllPage(id, false).size == 3 && (folder.list()?.size ?: 0) == 3 }
        Thread.sleep(300)
        PublisherServer.stop()

        // For two seconds the main looper is advanced in 100 ms steps so completions posted by
        // failing tasks can run.
        val end = System.currentTimeMillis() + 2000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        val issue = db.getIssue(id)
        // The progress maximum is set, but the status never reaches 100, and nothing is left
        // downloading.
        assertEquals(9, issue.downloadMax)
        assertTrue(issue.downloadStatus < 100)
        assertFalse(app.downloader.isDownloading)
        // No page PDF was written.
        assertTrue(issue.pages.none { File(PdfFileUtil.getPdfPath(app, it.pdf, it.ed)).exists() })

        // the page's own tasks report the failure
        val reports = mutableListOf<String>()
        val delegate = object : PdfPoolTask.PoolDownloadPdfDelegate {
            override fun PoolDownloaded(path: String, type: PdfPoolTask.DownloadType) {
                reports.add(type.name)
            }

            override fun PoolError() {
                reports.add("error")
            }
        }
        val downloader = ImagePagesDownloader(app, "motorshow", "2025-12")
        downloader.downloadText(issue.pages[0], delegate)
        downloader.DownloadPageFile(issue.pages[0], "THUMB", delegate)
        // With the server stopped, each call has reported PoolError exactly once by the time it
        // returns.
        assertEquals(listOf("error", "error"), reports)
    }

    @Test
    fun aCancelInThePoolStageEndsTheDownload() {
        val db = app.datasourcereadonly
        waitUntil { !app.loadingIssues && db.getIssueByEd("motorshow", "2025-11") != null }
        val id = db.getIssueByEd("motorshow", "2025-11").dbId
        app.downloader.addIssueforDownload(id)
        // the pool starts; its completions wait on the paused main looper
        waitUntil { shadowOf(Looper.getMainLooper()).idle(); db.getIssue(id).downloadMax == 12 }
        assertTrue(app.downloader.isDownloading)
        // Cancel must clear isDownloading at once, while pool completions are still pending.
        app.downloader.cancelDownloadIssue(id)
        assertFalse(app.downloader.isDownloading)
    }

    @Test
    fun aPdfCutOffMidwayLeavesNoFileOnDiskNorOpen() {
        // A one-shot server on a free loopback port: it accepts one connection, reads the request,
        // sends one 12-byte chunk ("c" is the hex length) with no final zero-length chunk, then
        // closes, so the body ends early.
        val socket = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            socket.accept().use {
                it.getInputStream().read(ByteArray(4096))
                it.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nc\r\n%PDF-partial\r\n".toByteArray())
            }
        }
        val uri = "http://127.0.0.1:${socket.localPort}/cut.pdf"
        val reports = mutableListOf<String>()
        PdfFileUtil().downloadPdf(app, uri, object : PdfFileUtil.DownloadPdfDelegate {
            override fun Downloaded(path: String) {
                reports.add("done")
            }

            override fun DownloadError() {
                reports.add("error")
            }
        }, "cut", false).run()
        socket.close()
        // A canonical path is used because /proc fd links resolve to canonical paths.
        val file = File(PdfFileUtil.getPdfPath(app, uri, "cut")).canonicalFile
        assertEquals(listOf("error"), reports)
        assertFalse(file.exists())
        // On Linux, /proc/self/fd lists this process's open descriptors; links that can't be read
        // become "" and don't match, so the check fails only if a descriptor still points at the
        // file.
        assertTrue(File("/proc/self/fd").listFiles()!!.none {
            runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrDefault("").startsWith(file.path)
        })
    }
}
