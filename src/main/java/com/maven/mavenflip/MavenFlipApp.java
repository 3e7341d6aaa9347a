/*
 * Sets up process-wide state when the app starts: it opens one read-only and one writable
 * Repository, reads the login flag, tracks the foreground activity, and starts the catalog update
 * with both loading flags raised. Screens and downloaders read and write its public fields
 * directly as shared state. The registration methods work through post and the config table in
 * order: registerInMavenFlip stores MAVEN_ID, which sendRegistrationIdToBackend and
 * registerInstallMavenId need before they post anything. autoDownloadIssues marks the newest
 * readable issue for automatic download, and deleteAutoDownloads clears that mark from older ones,
 * using the PdfController that getDownloader creates lazily.
 */
package com.maven.mavenflip;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.downloader.IDownloaderController;
import com.maven.mavenflip.downloader.UpdateDataDownloader;
import com.maven.mavenflip.downloader.pdf.PdfController;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Theme;
import com.maven.mavenflip.parser.IssuesXmlParser;
import com.maven.mavenflip.service.MavenFlipService;
import com.squareup.okhttp.OkHttpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

/**
 * The Application: holds the databases, the app state the screens share, the downloader, and the
 * registration with the publisher's services; its start runs the catalog update.
 */
public class MavenFlipApp extends Application {

    /** App settings from resources. */
    public static class Config {
        /**
         * Read once from a boolean resource when the app is created; the field is final, so it
         * never changes afterwards.
         */
        private final boolean singlePageLandscape;

        Config(Context context) {
            singlePageLandscape = context.getResources().getBoolean(R.bool.single_page_landscape);
        }

        public boolean isSinglePageLandscape() {
            return singlePageLandscape;
        }
    }

    /**
     * Set once in onCreate from the device's calendar, so it keeps the start year for as long as
     * the process runs.
     */
    public int year;
    public String lastcd = "";
    public boolean loadingIssues;
    public boolean loadingPublishs;
    public Theme mavenTheme;
    public boolean isPermission;
    public boolean allowRegister;
    public boolean allowForget;
    public String contactUrl = "";
    public String openFromPush = "";
    public boolean isLogin;
    public Issue actualIssue;
    /** The theme's images by file name (without extension), loaded by loadThemeImages. */
    public HashMap<String, Bitmap> themeImages = new HashMap<>();

    /**
     * Two repositories on the same database file, each with its own helper: one opened through
     * getReadableDatabase and one through getWritableDatabase.
     */
    private Repository datasourcereadonly;
    private Repository datasourceWrite;
    private Config config;
    private IDownloaderController downloader;
    private Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both repositories are opened first, because the getConfig call below and the update
        // started at the end both query them.
        datasourcereadonly = new Repository(this, true);
        datasourcereadonly.open();
        datasourceWrite = new Repository(this, false);
        datasourceWrite.open();
        config = new Config(this);
        year = Calendar.getInstance().get(Calendar.YEAR);
        // Only the exact text "TRUE" counts. A missing key reads as an empty string, so a fresh
        // install starts logged out.
        isLogin = "TRUE".equals(datasourcereadonly.getConfig("LOGIN"));
        // Keeps currentActivity pointing at the last activity created or resumed. Example: A
        // resumes, then B is created and resumes, then A is destroyed. The check on destroy sees
        // B, so the field stays B instead of becoming null.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
        // The flags are raised before the update starts, so anything reading them while it runs
        // sees the catalog as loading.
        loadingPublishs = true;
        loadingIssues = true;
        new UpdateDataDownloader(this).execute();
    }

    public Repository getDatasourcereadonly() {
        return datasourcereadonly;
    }

    public Repository getDatasourceWrite() {
        return datasourceWrite;
    }

    public Config getConfig() {
        return config;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Synchronized so that concurrent first calls build a single PdfController; every later call
     * returns that same instance.
     */
    public synchronized IDownloaderController getDownloader() {
        if (downloader == null) {
            downloader = new PdfController(this);
        }
        return downloader;
    }

    /** The publisher's services; the calls give their full address (@Url). */
    public static MavenFlipService getService(int type, Context context) {
        try {
            // Resolving "/" against the publish address drops its path and keeps the scheme, host
            // and port. The calls give full addresses, so this root is only a required base.
            URL publish = new URL(context.getResources().getString(R.string.urlWebservicePublish));
            // A new client is built on each call, with both timeouts taken as milliseconds from
            // integer resources.
            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout), TimeUnit.MILLISECONDS);
            client.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout), TimeUnit.MILLISECONDS);
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(new URL(publish, "/").toString())
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            return retrofit.create(MavenFlipService.class);
        } catch (java.net.MalformedURLException e) {
            // The address comes from a resource rather than from input, so a malformed one is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Asks the publisher for this install's id (config registerUrl) and stores it as MAVEN_ID. */
    public void registerInMavenFlip() {
        // getConfig returns an empty string for a missing key, so this check also covers a
        // database without registerUrl.
        String url = datasourceWrite.getConfig("registerUrl");
        if (url.isEmpty()) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("app", getPackageName());
        params.put("os", "android");
        String mavenId = post(url, params);
        // post returns null on any failure. A null or blank answer leaves any earlier MAVEN_ID in
        // place.
        if (mavenId != null && !mavenId.trim().isEmpty()) {
            datasourceWrite.setConfig("MAVEN_ID", mavenId.trim());
        }
    }

    /** Posts the push token with MAVEN_ID to config pushURL; the answer is stored as TOKEN_ID. */
    public void sendRegistrationIdToBackend(String regId) {
        // The token is stored before the checks, so it is kept even when it can't be sent yet.
        datasourceWrite.setConfig("REG_ID", regId);
        String url = datasourceWrite.getConfig("pushURL");
        String mavenId = datasourceWrite.getConfig("MAVEN_ID");
        // Nothing is posted until registerInMavenFlip has stored MAVEN_ID and the config holds
        // pushURL.
        if (url.isEmpty() || mavenId.isEmpty()) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("maven_id", mavenId);
        params.put("reg_id", regId);
        String token = post(url, params);
        if (token != null && !token.trim().isEmpty()) {
            datasourceWrite.setConfig("TOKEN_ID", token.trim());
        }
    }

    /** Posts this install (MAVEN_ID, app, version) to config installURL. */
    public void registerInstallMavenId() {
        String url = datasourceWrite.getConfig("installURL");
        String mavenId = datasourceWrite.getConfig("MAVEN_ID");
        if (url.isEmpty() || mavenId.isEmpty()) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("maven_id", mavenId);
        params.put("app", getPackageName());
        // If the package lookup fails, the version is sent as an empty string instead of aborting
        // the post.
        try {
            params.put("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
            params.put("version", "");
        }
        // The answer is ignored; a failed post is only logged inside post.
        post(url, params);
    }

    /**
     * Loads the logged-in user's permitted issues from config permissionUrl into the database.
     * It does network work: call it off the main thread.
     */
    public void DownloadPermission(Context context) {
        String url = datasourceWrite.getConfig("permissionUrl");
        String user = datasourceWrite.getConfig("USER");
        if (url.isEmpty() || user.isEmpty()) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", user);
        // The publication code comes from the string resource cd, not from the config table.
        params.put("cd", context.getResources().getString(R.string.cd));
        String answer = post(url, params);
        // On a failed post, the stored permissions stay as they were.
        if (answer == null) {
            return;
        }
        try {
            // Parsing happens before any write, so a parse error is logged and no permission
            // changes. After a successful parse, updateIssuesPermission clears every permission
            // and sets it again for each returned edition.
            ArrayList<Issue> permitted = new IssuesXmlParser()
                    .parseXml(new ByteArrayInputStream(answer.getBytes("UTF-8")));
            datasourceWrite.updateIssuesPermission(permitted);
        } catch (Exception e) {
            Log.e("maven", "permissions", e);
        }
    }

    /**
     * With auto download on (string enable_auto_download), queues the newest issue that may be
     * read and isn't downloaded.
     */
    public void autoDownloadIssues() {
        // Only the exact resource text "true" turns this on.
        if (!"true".equals(getResources().getString(R.string.enable_auto_download))) {
            return;
        }
        // getAllIssue returns the newest first, and the return at the end of the loop body means
        // only the first readable issue is examined. Example: the newest issue has sold=1, buy=0
        // and permission=0, so it is skipped. The next has sold=0 and downloadStatus 2, so nothing
        // is queued and the method returns.
        for (final Issue issue : datasourcereadonly.getAllIssue()) {
            // An issue is readable when it is free (sold 0), bought, or permitted to the user.
            boolean readable = issue.getSold() == 0 || issue.getBuy() == 1 || issue.getPermission() == 1;
            if (!readable) {
                continue;
            }
            // Both counters at 0 mean no download has started; an issue that has started or
            // finished is left alone.
            if (issue.getDownloadStatus() == 0 && issue.getDownloadMax() == 0) {
                // The flag is written before queueing, so deleteAutoDownloads can later find this
                // issue.
                issue.setAutoDownload(1);
                datasourceWrite.updateIssue(issue);
                // the downloader hands its stages on through a Handler of the calling thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The issue is captured as final and handed over by its dbId when the main
                        // thread runs this.
                        getDownloader().addIssueforDownload(issue.getDbId());
                    }
                });
            }
            return;
        }
    }

    /** Removes the automatic downloads of issues that are no longer the newest readable one. */
    public void deleteAutoDownloads() {
        // Stays true until the first readable issue passes, so that issue keeps its auto download;
        // unreadable issues are skipped without clearing it. Example: readable A, B and C come in
        // that order, with B and C marked. B and C are cancelled and reset, and A is kept.
        boolean newest = true;
        for (Issue issue : datasourcereadonly.getAllIssue()) {
            boolean readable = issue.getSold() == 0 || issue.getBuy() == 1 || issue.getPermission() == 1;
            if (!readable) {
                continue;
            }
            if (!newest && issue.getAutoDownload() == 1) {
                // Every counter goes back to 0, so autoDownloadIssues would see the issue as never
                // downloaded.
                getDownloader().cancelDownloadIssue(issue.getDbId());
                issue.setAutoDownload(0);
                issue.setDownloadStatus(0);
                issue.setDownloadActual(0);
                issue.setDownloadMax(0);
                datasourceWrite.updateIssue(issue);
            }
            newest = false;
        }
    }

    /** Loads the images that the theme zip unpacked into files/Theme. */
    public void loadThemeImages() {
        // The map is cleared first, so images deleted from the folder don't linger. listFiles
        // returns null when the folder doesn't exist, which leaves the map empty.
        themeImages.clear();
        File[] files = new File(getFilesDir(), "Theme").listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            Bitmap bitmap = null;
            try (InputStream in = new FileInputStream(file)) {
                // decodeStream gives null for a file that isn't an image, and such files are
                // skipped.
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Log.e("maven", "theme image " + file, e);
            }
            if (bitmap != null) {
                String name = file.getName();
                int dot = name.lastIndexOf('.');
                // The key drops only the last extension: "logo.png" becomes "logo" and "a.b.png"
                // becomes "a.b". A name like ".png", with its dot at index 0, stays whole.
                themeImages.put(dot > 0 ? name.substring(0, dot) : name, bitmap);
            }
        }
    }

    /** Posts a form; the answer's body, or null when the post fails. */
    public String post(String address, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            // Builds an application/x-www-form-urlencoded body. A null value is sent as empty, and
            // the order of the pairs follows the map's iteration order.
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(address).openConnection();
            // These are the same millisecond timeout resources that getService gives its client.
            connection.setConnectTimeout(getResources().getInteger(R.integer.conntimeout));
            connection.setReadTimeout(getResources().getInteger(R.integer.readtimeout));
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // Only status 200 counts as success; any other status returns null without reading the
            // body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Reads to the end of the stream in 4 KB chunks, then decodes the whole body as UTF-8.
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.e("maven", "post " + address, e);
            return null;
        } finally {
            // The disconnect runs on every path, including the early null return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
