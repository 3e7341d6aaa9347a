package com.maven.mavenflip.downloader;

/**
 * Downloads issues for offline reading; MavenFlipApp holds the one instance.
 */
public interface IDownloaderController {

    /**
     * The id passed here is the same one cancelDownloadIssue takes.
     */
    void addIssueforDownload(int idIssueDb);

    boolean isDownloading();

    void cancelDownloadIssue(int idIssueDb);

    void restartDownload();

    void createCheckAutoDownloadRunnable();
}
