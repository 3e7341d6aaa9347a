/*
 * Downloads a single PDF URL to a file and works out where such files are kept. downloadPdf stores
 * its arguments in instance fields and returns a Runnable that reads them later, so each instance
 * serves one download; PdfPoolTask creates a new one per page. Files go under the app's external
 * Downloads directory in a subfolder named by fd, or into the cache directory when isTemp is set.
 * A file that already exists is not fetched again. The delegate receives the path either way, or
 * DownloadError on any exception.
 */
package com.maven.mavenflip.downloader.pdf;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class PdfFileUtil {

    private DownloadPdfDelegate downloadPdfDelegate = null;

    private String uri;
    private Context context = null;
    private String edition;
    private Boolean isTemp;

    public interface DownloadPdfDelegate {
        void Downloaded(String path);

        void DownloadError();
    }

    /**
     * Calling this twice on one instance overwrites the fields, so a Runnable that has not yet run
     * would download the later uri.
     */
    public Runnable downloadPdf(Context context, String uri, DownloadPdfDelegate downloadPdfDelegate, String edition, Boolean isTemp) {
        this.edition = edition;
        this.uri = uri;
        this.context = context;
        this.isTemp = isTemp;
        this.downloadPdfDelegate = downloadPdfDelegate;

        return new Runnable() {
            @Override
            public void run() {
                downloadPdf();
            }
        };
    }


    static public String extractFileName(String uri) {
        // The file name is the text after the last "/": "x/y/p01.pdf" gives "p01.pdf", and a uri
        // with no slash is returned whole; split drops trailing empty strings, so "x/y/" gives
        // "y".
        String[] arr = uri.split("/");
        return arr[arr.length - 1];
    }

    static public String getPdfPath(Context context, String uri, String fd) {
        String fileName = extractFileName(uri);
        // Creating the directories is a side effect of every call, including those from
        // hasCompatibility and delete.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + fd);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath() + File.separator + fileName;
    }

    static public String getPdfPathTemporary(Context context, String uri) {
        String fileName = extractFileName(uri);
        return context.getCacheDir() + File.separator + fileName;
    }


    /**
     * True when the file for this uri already exists in the fd folder.
     */
    static public boolean hasCompatibility(Context context, String uri, String fd) {
        String filePath = getPdfPath(context, uri, fd);
        return new File(filePath).exists();
    }


    static public boolean delete(Context context, String uri, String fd) {
        // Returns true whenever no exception is thrown, whether or not a file was there to remove.
        boolean retorno = false;
        String filePath = getPdfPath(context, uri, fd);
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
                Log.d("Debug", "PdfFileUtil::DELETED " + filePath);
            }
            retorno = true;
        } catch (Exception ex) {
            Log.d("Debug", "PdfFileUtil::delete::error::" + ex.getMessage());
        }

        return retorno;
    }


    private void downloadPdf() {
        try {

            String path = "";
            // isTemp is a Boolean, so a null value throws NullPointerException here, which is
            // reported through DownloadError.
            if (!this.isTemp) {
                path = PdfFileUtil.getPdfPath(this.context, this.uri, this.edition);
            } else {
                path = PdfFileUtil.getPdfPathTemporary(this.context, this.uri);
            }


            File file = new File(path);

            // An existing file counts as a success and is passed to the delegate without any
            // network access.
            if (!file.exists()) {
                Log.d("Debug", "downloadPdf::Baixando " + path);
                URL url = new URL(this.uri);
                byte[] buffer = new byte[1024];
                int length;
                file = new File(path);
                try (InputStream is = url.openStream();
                     DataInputStream dis = new DataInputStream(is);
                     FileOutputStream fos = new FileOutputStream(file)) {
                    // read returns -1 at end of stream, which ends the loop.
                    while ((length = dis.read(buffer)) > 0) {
                        fos.write(buffer, 0, length);
                    }
                    fos.flush();
                } catch (Exception ex) {
                    // A partial file would pass for a downloaded one on the next run.
                    file.delete();
                    throw ex;
                }
            } else {
                Log.d("Debug", "downloadPdf::Sem Download ");
            }

            // The path is handed over both for a fresh download and for a file that was already
            // present.
            if (this.downloadPdfDelegate != null)
                this.downloadPdfDelegate.Downloaded(path);
        } catch (IOException ex) {
            // IOException and every other exception both report DownloadError; only the log text
            // differs.
            if (this.downloadPdfDelegate != null)
                this.downloadPdfDelegate.DownloadError();
            Log.e("Debug", "DownloadPdfPageIOError::" + ex.getMessage());
        } catch (Exception ex) {
            if (this.downloadPdfDelegate != null)
                this.downloadPdfDelegate.DownloadError();
            Log.e("Debug", "DownloadPdfPageError::" + ex.getMessage());
        }
    }
}
