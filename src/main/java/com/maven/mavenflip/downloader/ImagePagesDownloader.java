/*
 * Fetches the non-PDF parts of an issue over HTTP and stores them, some as files and some in the
 * database. downloadAllpages pulls the pages document, writes its pages and indexes through the
 * write repository, then saves each page image. downloadText and DownloadPageFile each handle one
 * page and report to a PdfPoolTask delegate instead of throwing. Every network read goes through
 * read, which holds the whole body in memory, and every file path comes from pageFile. A file that
 * already exists is not fetched again, so a repeated run fetches only what is missing.
 */
package com.maven.mavenflip.downloader;

import android.content.Context;
import android.util.Log;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.downloader.pdf.PdfFileUtil;
import com.maven.mavenflip.downloader.pdf.PdfPoolTask;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.parser.PagesXmlParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the parts of an issue that are not PDFs: the pages document (pages and indexes into
 * the database), the page images, thumbnails and texts. Files go beside the issue's PDFs.
 */
public class ImagePagesDownloader {

    /**
     * Used for resource lookups (service address and timeouts) and for building file paths.
     */
    private Context context;
    /**
     * Write repository taken from the application object; the constructor casts
     * getApplicationContext() to MavenFlipApp, so any other Application class makes it throw
     * ClassCastException.
     */
    private Repository datasource;
    /**
     * Fixed at construction and used by pageFile for every path, including in downloadAllpages,
     * whose own ed parameter only goes into the request and the database lookup.
     */
    private String ed;

    public ImagePagesDownloader(Context context, String cd, String ed) {
        this.context = context;
        this.ed = ed;
        datasource = ((MavenFlipApp) context.getApplicationContext()).getDatasourceWrite();
    }

    /**
     * Stores the pages and indexes of the issue's pages document, then fetches each page image.
     * Throws when the document can't be had, so the PDF stage doesn't start.
     */
    public void downloadAllpages(String cd, String ed) throws Exception {
        // The service address comes from a string resource; cd and ed are appended to the query
        // exactly as given.
        String url = context.getResources().getString(R.string.urlWebservicePublish)
                + "?cd=" + cd + "&ed=" + ed;
        // The whole document is read into bytes before parsing, so a network failure throws
        // IOException here, before anything is stored.
        Issue loaded = new PagesXmlParser().parseXml(new ByteArrayInputStream(read(url)));
        Issue issue = datasource.getIssueByEd(cd, ed);
        // Both objects are needed: the parsed one supplies the pages and indexes, and the stored
        // one supplies the dbId they are written under.
        if (loaded == null || issue == null) {
            throw new IOException("no pages for " + cd + "/" + ed);
        }
        // Pages and indexes are written before any image is fetched, so they stay stored even if a
        // later image read throws.
        datasource.updatePagesFromXML(issue.getDbId(), loaded.getPages());
        datasource.updateIndexesFromXML(issue.getDbId(), loaded.getIndexes());
        // Images are fetched one at a time; the first failed read throws out of the loop and
        // leaves the later pages unfetched, while files already saved are skipped on the next run.
        for (Page page : loaded.getPages()) {
            File file = pageFile(page, "IMAGE");
            if (!file.exists()) {
                write(file, read(page.getImage()));
            }
        }
    }

    /** Stores the page's text in the database and reports TEXT. */
    public void downloadText(Page page, PdfPoolTask.PoolDownloadPdfDelegate delegate) {
        try {
            // The whole body is decoded as UTF-8 into one string, which is then saved on the page
            // row.
            page.setTextContent(new String(read(page.getTextURL()), "UTF-8"));
            datasource.updatePage(page);
            // Reports the remote text address rather than a file path, because the text is kept
            // only in the database.
            delegate.PoolDownloaded(page.getTextURL(), PdfPoolTask.DownloadType.TEXT);
        } catch (Exception ex) {
            Log.e("Debug", "downloadText::error::" + ex.getMessage());
            delegate.PoolError();
        }
    }

    /** Stores the page's thumbnail (type THUMB), keeps its path on the page and reports THUMB. */
    public void DownloadPageFile(Page page, String type, PdfPoolTask.PoolDownloadPdfDelegate delegate) {
        try {
            File file = pageFile(page, type);
            if (!file.exists()) {
                write(file, read(page.getThumb()));
            }
            // thumb changes from the remote address to the local path, so a second call on the
            // same page finds the file and does no network read.
            page.setThumb(file.getAbsolutePath());
            datasource.updatePage(page);
            // type must name a DownloadType constant; otherwise valueOf throws, and the delegate
            // gets PoolError after the page has already been saved.
            delegate.PoolDownloaded(file.getAbsolutePath(), PdfPoolTask.DownloadType.valueOf(type));
        } catch (Exception ex) {
            Log.e("Debug", "DownloadPageFile::error::" + ex.getMessage());
            delegate.PoolError();
        }
    }

    private File pageFile(Page page, String type) {
        // The file name is the type, an underscore and the page id, e.g. "IMAGE_12" for page 12.
        return new File(PdfFileUtil.getPdfPath(context, type + "_" + page.getPageId(), ed));
    }

    private byte[] read(String address) throws IOException {
        URLConnection connection = new URL(address).openConnection();
        // Both timeouts come from integer resources and are in milliseconds, as URLConnection
        // expects.
        connection.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
        connection.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
        InputStream input = new BufferedInputStream(connection.getInputStream());
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Reads in 51200-byte chunks into a growing buffer, so the whole response must fit in
            // memory.
            byte[] data = new byte[51200];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            return output.toByteArray();
        } finally {
            // Closing in finally releases the stream even when a read throws midway.
            input.close();
        }
    }

    /**
     * Replaces any existing content of the file; the callers here only call it when the file is
     * absent.
     */
    private static void write(File file, byte[] data) throws IOException {
        FileOutputStream output = new FileOutputStream(file);
        try {
            output.write(data);
        } finally {
            output.close();
        }
    }
}
