/*
 * Runs an issue's downloads on a thread pool held in static fields shared by all callers, with one
 * thread per available processor. startParalellDownload replaces the queue and pool, queues a PDF
 * task and a thumbnail task for each page, then a text task for each page. Because the queue is
 * FIFO, text tasks start only after every PDF and thumbnail task has been taken. PDF results pass
 * through an adapter delegate, while thumbnail and text tasks get the caller's delegate directly
 * from ImagePagesDownloader. cancelParalellDownload stops the pool that was started most recently.
 */
package com.maven.mavenflip.downloader.pdf;

import android.content.Context;

import com.maven.mavenflip.downloader.ImagePagesDownloader;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PdfPoolTask {

    /**
     * Core and maximum size are both this count, e.g. 4 threads on 4 processors; extra tasks wait
     * in the unbounded queue.
     */
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    private static BlockingQueue<Runnable> decodeWorkQueue = null;
    /**
     * Only the latest pool is referenced, so a second start leaves cancel unable to reach the
     * first pool.
     */
    private static ThreadPoolExecutor decodeThreadPool = null;

    public static void cancelParalellDownload() {
        if (decodeThreadPool != null) {
            // shutdownNow drops queued tasks and interrupts running ones, but a running download
            // can still finish and call its delegate.
            decodeThreadPool.shutdownNow();
        }
    }

    public static void startParalellDownload(Context context, Issue issue, String cd, PoolDownloadPdfDelegate poolDownloadPdfDelegate) {

        decodeWorkQueue = new LinkedBlockingQueue<Runnable>();
        decodeThreadPool =
                new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES,
                        KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
                        decodeWorkQueue);
        // The pool is replaced on the next start, so its idle threads end after the keep-alive time.
        decodeThreadPool.allowCoreThreadTimeOut(true);


        PdfFileUtil.DownloadPdfDelegate downloadPdfdelegate = new PdfFileUtil.DownloadPdfDelegate() {
            @Override
            public void Downloaded(String path) {
                // Locks on the caller's delegate object; the path is always passed as "" with type
                // PDF.
                synchronized (poolDownloadPdfDelegate) {
                    poolDownloadPdfDelegate.PoolDownloaded("", DownloadType.PDF);
                }
            }

            @Override
            public void DownloadError() {
                // Errors go straight to the caller, without the lock.
                poolDownloadPdfDelegate.PoolError();
            }
        };


        // An issue with no pages queues nothing, so no callback ever fires.
        List<Page> pages = issue.getPages();
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            makeExecutionPdf(context, page.getPdf(), downloadPdfdelegate, issue.getEd());
            makeExecutionThumb(context, page, cd, issue.getEd(), poolDownloadPdfDelegate);
        }

        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            makeExecutionText(context, page, cd, issue.getEd(), poolDownloadPdfDelegate);
        }
    }

    private static void makeExecutionText(final Context context, final Page page, final String cd, final String fd, final PoolDownloadPdfDelegate downloadPdfDelegate) {
        Runnable myTask = new Runnable() {
            @Override
            public void run() {
                ImagePagesDownloader downloader = new ImagePagesDownloader(context, cd, fd);
                downloader.downloadText(page, downloadPdfDelegate);
            }

        };
        // These helpers use the pool that startParalellDownload has just created.
        decodeThreadPool.execute(myTask);

    }


    private static void makeExecutionThumb(final Context context, final Page page, final String cd, final String fd, final PoolDownloadPdfDelegate downloadPdfDelegate) {
        Runnable myTask = new Runnable() {
            @Override
            public void run() {
                ImagePagesDownloader downloader = new ImagePagesDownloader(context, cd, fd);
                downloader.DownloadPageFile(page, "THUMB", downloadPdfDelegate);
            }

        };
        decodeThreadPool.execute(myTask);

    }

    private static void makeExecutionPdf(Context context, String url, PdfFileUtil.DownloadPdfDelegate downloadPdfDelegate, String fd) {
        PdfFileUtil pdfFileUtil = new PdfFileUtil();
        // false stores the PDF under the edition folder rather than in the cache.
        Runnable myTask = pdfFileUtil.downloadPdf(context, url, downloadPdfDelegate, fd, false);
        decodeThreadPool.execute(myTask);

    }

    /**
     * Tag passed to PoolDownloaded; only PDF is sent by the code here.
     */
    public enum DownloadType {
        PDF,
        THUMB,
        TEXT
    }

    public interface PoolDownloadPdfDelegate {
        void PoolDownloaded(String path, DownloadType type);

        void PoolError();
    }
}
