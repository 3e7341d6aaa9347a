/*
 * Downloads one issue in two stages and writes its progress to the repository. addIssueforDownload
 * loads the issue, copies its publication's cd onto it and saves it. It then starts runGetPages,
 * which fetches the page images on a worker thread, reloads the pages and signals a Handler. That
 * Handler calls runGetPdf, which counts three tasks per page and hands them to PdfPoolTask. Each
 * success is posted to handlerPdf, which lowers the shared counter and stores the percentage.
 * cancelDownloadIssue sets the cancel flag that the callbacks read, stops the pool, zeroes the
 * counter and deletes the page PDFs.
 */
package com.maven.mavenflip.downloader.pdf;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.downloader.IDownloaderController;
import com.maven.mavenflip.downloader.ImagePagesDownloader;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PdfController implements IDownloaderController {

    private Repository datasource;
    /**
     * Stays null until the first addIssueforDownload, which is why cancelDownloadIssue checks it
     * for null; each new issue gets a new flag object.
     */
    private AtomicBoolean canceled = null;
    /**
     * Holds the number of tasks still to finish, counting down from total; it is null until
     * runGetPdf has run once.
     */
    private AtomicInteger downloadControl;
    private Context context;
    private Issue issue;
    private String cd;
    private int total;
    private Handler handlerPdf;

    public PdfController(Context context) {
        this.context = context;
        // The context must be the MavenFlipApp application object, or this cast throws
        // ClassCastException.
        datasource = ((MavenFlipApp) context).getDatasourcereadonly();
    }

    @Override
    public void addIssueforDownload(int idIssueDb) {

        this.canceled = new AtomicBoolean(false);
        this.issue = datasource.getIssue(idIssueDb);

        // The cd comes from the issue's publication and is saved on the issue before any download
        // starts.
        this.cd = datasource.getPublish(issue.getIdPublish()).getCd();
        issue.setCd(this.cd);
        datasource.updateIssue(issue);

        runGetPages();
    }

    @Override
    public boolean isDownloading() {
        return downloadControl != null && downloadControl.get() > 0;
    }

    @Override
    public void cancelDownloadIssue(int idIssueDb) {

        // The flag is set before the pool is shut down, so tasks that finish during shutdown post
        // nothing.
        if (this.canceled != null) this.canceled.set(true);

        PdfPoolTask.cancelParalellDownload();
        // Zeroing the counter makes isDownloading report false at once.
        if (downloadControl != null) downloadControl.set(0);

        // The issue is reloaded from the repository and its pages copied to a new list; only each
        // page's PDF file is deleted, found by its pdf URL in the ed folder.
        issue = this.datasource.getIssue(idIssueDb);
        ArrayList<Page> pages = new ArrayList<>(issue.getPages());
        for (Page p : pages) {
            PdfFileUtil.delete(context, p.getPdf(), p.getEd());
        }
    }

    private void runGetPages() {

        // A Handler built without a Looper binds to the thread that calls runGetPages, so
        // runGetPdf runs there and not on the worker thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                runGetPdf();
            }
        };

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Page images are fetched synchronously on the worker thread, before the pages
                    // are reloaded for counting.
                    ImagePagesDownloader downloader = new ImagePagesDownloader(context, cd, issue.getEd());
                    downloader.downloadAllpages(cd, issue.getEd());

                    ArrayList<Page> pages = datasource.getAllPage(issue.getDbId(), false);
                    issue.setPages(pages);

                    handler.sendEmptyMessage(0);

                    Log.e("Debug", "->start PDF Download");


                } catch (Exception ex) {
                    // On an exception the handler is never signalled, so the PDF stage does not
                    // start.
                    Log.e("Debug", "runGetPages::error::" + ex.getMessage());
                }
            }
        });
        thread.start();

    }

    private void runGetPdf() {
        // The callbacks keep this issue's flag, so a later issue's new flag does not revive them.
        final AtomicBoolean canceled = this.canceled;

        try {
            // Three tasks per page (PDF, thumbnail, text); 40 pages give a total of 120. An issue
            // with no pages gives 0 and the percentage below would divide by zero.
            this.total = issue.getPages().size() * 3;
            this.downloadControl = new AtomicInteger(total);
            this.issue.setDownloadMax(total);
            this.issue.setDownloadActual(0);
            this.issue.setDownloadStatus(0);
            // Progress is saved as 0 of total before any task is queued.
            this.datasource.updateIssueDownload(this.issue);


            handlerPdf = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Completions posted before a cancel must not write progress after it.
                    if (canceled.get()) return;
                    try {
                        // For example, with total 120 and r 90 after the decrement, doneTasks is
                        // 30 and valprog is 30*100/120 = 25; integer division truncates.
                        int r = downloadControl.decrementAndGet();
                        Log.d("Debug", "PoolDownloaded Restando " + r);
                        int valprog = ((total - r) * 100) / total;
                        int doneTasks = total - r;
                        issue.setDownloadActual(doneTasks);
                        issue.setDownloadStatus(valprog);
                        Log.d("Debug", "PoolDownloaded Restando " + valprog + " -> " + doneTasks + " " + r);
                        datasource.updateIssueDownload(issue);
                    } catch (Exception ex) {
                        Log.e("Debug", "run::error::" + ex.getMessage());
                    }
                }
            };

            // The delegate methods run on pool threads; successes are posted to handlerPdf so that
            // counting and saving happen one at a time on the handler's thread.
            PdfPoolTask.startParalellDownload(context, issue, cd, new PdfPoolTask.PoolDownloadPdfDelegate() {
                @Override
                public void PoolDownloaded(String path, PdfPoolTask.DownloadType type) {

                    if (!canceled.get()) {
                        Message msg = new Message();
                        handlerPdf.sendMessage(msg);
                    }
                }

                @Override
                public void PoolError() {
                    // A failed task is never counted down, so the download ends at the first failure.
                    if (!canceled.getAndSet(true)) downloadControl.set(0);
                }
            });
        } catch (Exception ex) {
            // Errors such as a missing page list are only logged, and no task is queued.
            Log.e("PdfController", ex.getLocalizedMessage());
        }
    }

    @Override
    public void restartDownload() {
    }

    @Override
    public void createCheckAutoDownloadRunnable() {
        // Nothing is scheduled here; the call is only logged.
        Log.e("Debug", "->createCheckAutoDownloadRunnable");
    }

}
