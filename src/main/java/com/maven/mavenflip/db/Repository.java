/*
 * Wraps one SQLite database file through a private SQLiteOpenHelper that creates every table on
 * first open; open must be called before any query. Server data for publications, issues and pages
 * is matched against existing rows by a natural key and then updated, or inserted if no row
 * matches. This way the local columns of issues and pages (download progress, purchase,
 * permission, favourite, text) survive a refresh. Indexes and page areas are instead deleted and
 * reinserted. Reads map rows to model objects, turn NULL text into empty strings, and link child
 * rows to their parent's dbId.
 */
package com.maven.mavenflip.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.PublishIssue;
import com.maven.mavenflip.model.Video;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite database: config keys, publications, issues, pages (with their links, videos
 * and galleries), indexes, banners and categories.
 */
public class Repository {

    private static final String DATABASE_NAME = "mavenflip.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Child tables point at their parent's dbId through idPublish, idIssue and idPage. The index
     * table is named idx because INDEX is an SQL keyword. The local columns of issue default to 0,
     * so an insert carrying only server fields starts unbought, unpermitted and not downloaded.
     */
    private static final String[] CREATE = {
            "CREATE TABLE config (key TEXT PRIMARY KEY, value TEXT)",
            "CREATE TABLE publish (dbId INTEGER PRIMARY KEY AUTOINCREMENT, cd TEXT, ep TEXT, name TEXT)",
            "CREATE TABLE issue (dbId INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, idPublish INTEGER, cd TEXT,"
                    + " ed TEXT, titulo TEXT, capaedicao TEXT, dataedicao TEXT, ano TEXT, linkshare TEXT, sku TEXT,"
                    + " sold INTEGER, price TEXT, pricePlay TEXT, buy INTEGER DEFAULT 0, permission INTEGER DEFAULT 0,"
                    + " downloadStatus INTEGER DEFAULT 0, downloadActual INTEGER DEFAULT 0,"
                    + " downloadMax INTEGER DEFAULT 0, autoDownload INTEGER DEFAULT 0)",
            "CREATE TABLE page (dbId INTEGER PRIMARY KEY AUTOINCREMENT, pageId INTEGER, idIssue INTEGER,"
                    + " number INTEGER, cd TEXT, ed TEXT, pdf TEXT, image TEXT, thumb TEXT, textURL TEXT,"
                    + " textContent TEXT, favority INTEGER DEFAULT 0, width REAL, height REAL)",
            "CREATE TABLE link (dbId INTEGER PRIMARY KEY AUTOINCREMENT, idPage INTEGER, x REAL, y REAL,"
                    + " width REAL, height REAL, href TEXT)",
            "CREATE TABLE video (dbId INTEGER PRIMARY KEY AUTOINCREMENT, idPage INTEGER, x REAL, y REAL,"
                    + " width INTEGER, height INTEGER, href TEXT, video_id TEXT, online INTEGER)",
            "CREATE TABLE gallery (dbId INTEGER PRIMARY KEY AUTOINCREMENT, idPage INTEGER, x REAL, y REAL,"
                    + " width REAL, height REAL)",
            "CREATE TABLE idx (dbId INTEGER PRIMARY KEY AUTOINCREMENT, idIssue INTEGER, title TEXT, pageId INTEGER)",
            "CREATE TABLE banner (dbId INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, type TEXT, src TEXT,"
                    + " link TEXT, place TEXT)",
            "CREATE TABLE category (dbId INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT)"
    };

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            // Write-ahead logging lets one connection read while another writes. That matters here
            // because each Repository has its own helper and its own connection to this file.
            setWriteAheadLoggingEnabled(true);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file doesn't exist yet, creating all tables in the order
            // listed.
            for (String sql : CREATE) {
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private final Helper helper;
    private final boolean readOnly;
    private SQLiteDatabase database;

    /**
     * The Boolean is unboxed when stored, so passing null throws NullPointerException.
     */
    public Repository(Context context, Boolean readOnly) {
        this.helper = new Helper(context.getApplicationContext());
        this.readOnly = readOnly;
    }

    public void open() {
        // Until this runs, database is null and every query method fails.
        database = readOnly ? helper.getReadableDatabase() : helper.getWritableDatabase();
    }

    public void closeDB() {
        helper.close();
    }

    public void beginTran() {
        database.beginTransaction();
    }

    public void endTrans() {
        // Marks success before ending, so everything since beginTran is committed; no method here
        // ends a transaction without committing.
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    // ---- config

    public String getConfig(String key) {
        Cursor c = database.rawQuery("SELECT value FROM config WHERE key = ?", new String[]{key});
        try {
            // A missing key and a stored NULL both read as an empty string.
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    public void setConfig(String key, String value) {
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("value", value);
        // REPLACE on the key's primary key turns this into an upsert. A null value is stored as
        // NULL and reads back as an empty string.
        database.insertWithOnConflict("config", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ---- publications

    public Publish getPublish(int dbId) {
        Cursor c = database.rawQuery("SELECT dbId, cd, ep, name FROM publish WHERE dbId = ?", args(dbId));
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            Publish p = new Publish();
            p.setDbId(c.getInt(0));
            p.setCd(c.getString(1));
            p.setEp(c.getString(2));
            p.setName(c.getString(3));
            return p;
        } finally {
            c.close();
        }
    }

    /** Inserts the publication, or updates the stored one with its cd; the dbId is set on it. */
    public PublishIssue updatePublish(PublishIssue publish) {
        ContentValues v = new ContentValues();
        v.put("cd", publish.getCd());
        v.put("ep", publish.getEp());
        v.put("name", publish.getName());
        // findId returns 0 when no row matches, and AUTOINCREMENT dbIds start at 1, so 0 means the
        // publication is new. Matching is by cd, so publications with the same cd share one row.
        int dbId = findId("SELECT dbId FROM publish WHERE cd = ?", publish.getCd());
        if (dbId > 0) {
            database.update("publish", v, "dbId = ?", args(dbId));
        } else {
            // insert returns -1 on failure, and that -1 becomes the dbId.
            dbId = (int) database.insert("publish", null, v);
        }
        publish.setDbId(dbId);
        return publish;
    }

    // ---- issues

    private static final String ISSUE_COLUMNS = "dbId, id, idPublish, cd, ed, titulo, capaedicao, dataedicao, ano,"
            + " linkshare, sku, sold, price, pricePlay, buy, permission, downloadStatus, downloadActual,"
            + " downloadMax, autoDownload";

    private Issue cursorToIssue(Cursor c) {
        Issue i = new Issue();
        i.setDbId(c.getInt(0));
        i.setId(c.getInt(1));
        i.setIdPublish(c.getInt(2));
        i.setCd(str(c, 3));
        i.setEd(str(c, 4));
        i.setTitulo(str(c, 5));
        i.setCapaedicao(str(c, 6));
        i.setDataedicao(str(c, 7));
        i.setAno(str(c, 8));
        i.setLinkshare(str(c, 9));
        i.setSku(str(c, 10));
        i.setSold(c.getInt(11));
        i.setPrice(str(c, 12));
        i.setPricePlay(str(c, 13));
        i.setBuy(c.getInt(14));
        i.setPermission(c.getInt(15));
        i.setDownloadStatus(c.getInt(16));
        i.setDownloadActual(c.getInt(17));
        i.setDownloadMax(c.getInt(18));
        i.setAutoDownload(c.getInt(19));
        return i;
    }

    private ArrayList<Issue> queryIssues(String where, String... args) {
        ArrayList<Issue> list = new ArrayList<>();
        // The where text is appended right after the table name, so it must start with a space.
        Cursor c = database.rawQuery("SELECT " + ISSUE_COLUMNS + " FROM issue" + where, args);
        try {
            while (c.moveToNext()) {
                list.add(cursorToIssue(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** All issues, newest first. */
    public ArrayList<Issue> getAllIssue() {
        // dataedicao is TEXT, so it sorts as text. Equal values put the later-inserted row first.
        return queryIssues(" ORDER BY dataedicao DESC, dbId DESC");
    }

    /** The issue with its stored pages and indexes, or null. */
    public Issue getIssue(int dbId) {
        ArrayList<Issue> list = queryIssues(" WHERE dbId = ?", String.valueOf(dbId));
        if (list.isEmpty()) {
            return null;
        }
        Issue issue = list.get(0);
        // Pages come without their links, videos or galleries here.
        issue.setPages(getAllPage(dbId, false));
        issue.setIndexes(getAllIndex(dbId));
        return issue;
    }

    public Issue getIssueBySku(String sku) {
        // The extra condition means an empty sku never matches, even when rows store an empty sku.
        ArrayList<Issue> list = queryIssues(" WHERE sku = ? AND sku <> ''", sku);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The issue of that publication code and edition, or null. */
    public Issue getIssueByEd(String cd, String ed) {
        // Matches either the issue's own cd or the cd of its publication, which is why cd is bound
        // twice.
        ArrayList<Issue> list = queryIssues(" WHERE ed = ? AND (cd = ? OR idPublish IN"
                + " (SELECT dbId FROM publish WHERE cd = ?))", ed, cd, cd);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Holds only the fields the server owns, so an update built from it leaves buy, permission,
     * pricePlay and the download columns untouched.
     */
    private ContentValues issueServerValues(Issue issue) {
        ContentValues v = new ContentValues();
        v.put("id", issue.getId());
        v.put("idPublish", issue.getIdPublish());
        v.put("cd", issue.getCd());
        v.put("ed", issue.getEd());
        v.put("titulo", issue.getTitulo());
        v.put("capaedicao", issue.getCapaedicao());
        v.put("dataedicao", issue.getDataedicao());
        v.put("ano", issue.getAno());
        v.put("linkshare", issue.getLinkshare());
        v.put("sku", issue.getSku());
        v.put("sold", issue.getSold());
        v.put("price", issue.getPrice());
        return v;
    }

    public void updateIssue(Issue issue) {
        ContentValues v = issueServerValues(issue);
        v.put("pricePlay", issue.getPricePlay());
        v.put("buy", issue.getBuy());
        v.put("permission", issue.getPermission());
        v.put("autoDownload", issue.getAutoDownload());
        v.putAll(downloadValues(issue));
        database.update("issue", v, "dbId = ?", args(issue.getDbId()));
    }

    private ContentValues downloadValues(Issue issue) {
        ContentValues v = new ContentValues();
        v.put("downloadStatus", issue.getDownloadStatus());
        v.put("downloadActual", issue.getDownloadActual());
        v.put("downloadMax", issue.getDownloadMax());
        return v;
    }

    public void updateIssueDownload(Issue issue) {
        database.update("issue", downloadValues(issue), "dbId = ?", args(issue.getDbId()));
    }

    public void updateIssuePricePlayBySku(Issue issue) {
        ContentValues v = new ContentValues();
        v.put("pricePlay", issue.getPricePlay());
        v.put("buy", issue.getBuy());
        // Every row with that sku is updated, not only this issue's row.
        database.update("issue", v, "sku = ?", new String[]{issue.getSku()});
    }

    /**
     * Stores the issues of a publication as the server gives them: a known edition keeps its local
     * state (download, purchase, permission) and gets the server's fields; a new one is added.
     */
    public void updateIssueFromXMLissues(int publishDbId, List<Issue> issues) {
        Publish publish = getPublish(publishDbId);
        for (Issue issue : issues) {
            issue.setIdPublish(publishDbId);
            // An issue without a cd takes its publication's cd; an unknown publishDbId leaves the
            // cd empty.
            if (publish != null && issue.getCd().isEmpty()) {
                issue.setCd(publish.getCd());
            }
            ContentValues v = issueServerValues(issue);
            // An issue is matched by publication and edition. A new row gets the table defaults
            // for its local columns and a NULL pricePlay.
            int dbId = findId("SELECT dbId FROM issue WHERE idPublish = ? AND ed = ?",
                    String.valueOf(publishDbId), issue.getEd());
            if (dbId > 0) {
                database.update("issue", v, "dbId = ?", args(dbId));
            } else {
                dbId = (int) database.insert("issue", null, v);
            }
            issue.setDbId(dbId);
        }
    }

    /** Marks the issues with these editions as permitted to the user and the others as not. */
    public void updateIssuesPermission(List<Issue> permitted) {
        ContentValues none = new ContentValues();
        none.put("permission", 0);
        // Every issue is cleared first, then the permitted editions are set again. Editions match
        // by ed alone, across all publications.
        database.update("issue", none, null, null);
        ContentValues yes = new ContentValues();
        yes.put("permission", 1);
        for (Issue issue : permitted) {
            database.update("issue", yes, "ed = ?", new String[]{issue.getEd()});
        }
    }

    // ---- pages

    private static final String PAGE_COLUMNS = "dbId, pageId, idIssue, number, cd, ed, pdf, image, thumb,"
            + " textURL, textContent, favority, width, height";

    private Page cursorToPage(Cursor c) {
        Page p = new Page();
        p.setDbId(c.getInt(0));
        p.setPageId(c.getInt(1));
        p.setIdIssue(c.getInt(2));
        p.setNumber(c.getInt(3));
        p.setCd(str(c, 4));
        p.setEd(str(c, 5));
        p.setPdf(str(c, 6));
        p.setImage(str(c, 7));
        p.setThumb(str(c, 8));
        p.setTextURL(str(c, 9));
        p.setTextContent(str(c, 10));
        p.setFavority(c.getInt(11));
        p.setWidth(c.getFloat(12));
        p.setHeight(c.getFloat(13));
        return p;
    }

    private ArrayList<Page> queryPages(String where, String... args) {
        ArrayList<Page> list = new ArrayList<>();
        Cursor c = database.rawQuery("SELECT " + PAGE_COLUMNS + " FROM page" + where, args);
        try {
            while (c.moveToNext()) {
                list.add(cursorToPage(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** The issue's pages in order; with complete, each with its links, videos and galleries. */
    public ArrayList<Page> getAllPage(int issueDbId, Boolean complete) {
        // Sorted by page number, with pageId breaking ties. complete is unboxed, so passing null
        // throws.
        ArrayList<Page> pages = queryPages(" WHERE idIssue = ? ORDER BY number, pageId", String.valueOf(issueDbId));
        if (complete) {
            for (Page page : pages) {
                loadAreas(page);
            }
        }
        return pages;
    }

    /** The page with that server id, its text included. */
    public Page getPageText(int pageId) {
        // When a pageId is stored under several issues, the most recently inserted row is
        // returned.
        ArrayList<Page> list = queryPages(" WHERE pageId = ? ORDER BY dbId DESC", String.valueOf(pageId));
        return list.isEmpty() ? null : list.get(0);
    }

    /** The favourite pages of all issues. */
    public ArrayList<Page> getAllFavoritePages() {
        return queryPages(" WHERE favority = 1 ORDER BY idIssue, number");
    }

    /** Writes the page's local state: favourite, text and thumbnail. */
    public void updatePage(Page page) {
        // Writes only the local columns; the server fields are left to updatePagesFromXML.
        ContentValues v = new ContentValues();
        v.put("favority", page.getFavority());
        v.put("textContent", page.getTextContent());
        v.put("thumb", page.getThumb());
        database.update("page", v, "dbId = ?", args(page.getDbId()));
    }

    /**
     * Stores the pages of an issue as the server gives them, with their links, videos and
     * galleries; a known page keeps its favourite mark and text. The dbIds are set on the pages.
     */
    public void updatePagesFromXML(int issueDbId, List<Page> pages) {
        for (Page page : pages) {
            page.setIdIssue(issueDbId);
            // favority and textContent are never put here, so an update keeps them. thumb is
            // written only on insert, so an existing thumbnail is kept too.
            ContentValues v = new ContentValues();
            v.put("pageId", page.getPageId());
            v.put("idIssue", issueDbId);
            v.put("number", page.getNumber());
            v.put("cd", page.getCd());
            v.put("ed", page.getEd());
            v.put("pdf", page.getPdf());
            v.put("image", page.getImage());
            v.put("textURL", page.getTextURL());
            v.put("width", page.getWidth());
            v.put("height", page.getHeight());
            int dbId = findId("SELECT dbId FROM page WHERE idIssue = ? AND pageId = ?",
                    String.valueOf(issueDbId), String.valueOf(page.getPageId()));
            if (dbId > 0) {
                database.update("page", v, "dbId = ?", args(dbId));
            } else {
                v.put("thumb", page.getThumb());
                dbId = (int) database.insert("page", null, v);
            }
            page.setDbId(dbId);
            // Areas are saved only after the dbId is set, because they are keyed by it.
            saveAreas(page);
        }
    }

    private void saveAreas(Page page) {
        // Deletes and then reinserts, so the stored areas mirror the page's lists and get new
        // dbIds on each save.
        String[] id = args(page.getDbId());
        database.delete("link", "idPage = ?", id);
        database.delete("video", "idPage = ?", id);
        database.delete("gallery", "idPage = ?", id);
        for (Link link : page.getLinks()) {
            ContentValues v = area(page, link.getX(), link.getY(), link.getWidth(), link.getHeight());
            v.put("href", link.getHref());
            link.setDbId((int) database.insert("link", null, v));
        }
        for (Video video : page.getVideos()) {
            ContentValues v = area(page, video.getX(), video.getY(), video.getWidth(), video.getHeight());
            v.put("href", video.getHref());
            v.put("video_id", video.getVideo_id());
            v.put("online", video.getOnline());
            video.setDbId((int) database.insert("video", null, v));
        }
        for (Gallery gallery : page.getGalleries()) {
            ContentValues v = area(page, gallery.getX(), gallery.getY(), gallery.getWidth(), gallery.getHeight());
            gallery.setDbId((int) database.insert("gallery", null, v));
        }
    }

    private static ContentValues area(Page page, float x, float y, float width, float height) {
        ContentValues v = new ContentValues();
        v.put("idPage", page.getDbId());
        v.put("x", x);
        v.put("y", y);
        v.put("width", width);
        v.put("height", height);
        return v;
    }

    private void loadAreas(Page page) {
        String[] id = args(page.getDbId());
        // Rows are appended to the page's existing lists, which are not cleared, so loading the
        // same page object twice duplicates its areas.
        Cursor c = database.rawQuery("SELECT dbId, x, y, width, height, href FROM link WHERE idPage = ? ORDER BY dbId", id);
        try {
            while (c.moveToNext()) {
                Link l = new Link();
                l.setDbId(c.getInt(0));
                l.setX(c.getFloat(1));
                l.setY(c.getFloat(2));
                l.setWidth(c.getFloat(3));
                l.setHeight(c.getFloat(4));
                l.setHref(str(c, 5));
                page.getLinks().add(l);
            }
        } finally {
            c.close();
        }
        c = database.rawQuery("SELECT dbId, x, y, width, height, href, video_id, online FROM video WHERE idPage = ? ORDER BY dbId", id);
        try {
            while (c.moveToNext()) {
                Video v = new Video();
                v.setDbId(c.getInt(0));
                v.setX(c.getFloat(1));
                v.setY(c.getFloat(2));
                // Video sizes are INTEGER columns and are read as ints, unlike the REAL sizes of
                // links and galleries.
                v.setWidth(c.getInt(3));
                v.setHeight(c.getInt(4));
                v.setHref(str(c, 5));
                v.setVideo_id(str(c, 6));
                v.setOnline(c.getInt(7));
                page.getVideos().add(v);
            }
        } finally {
            c.close();
        }
        c = database.rawQuery("SELECT dbId, x, y, width, height FROM gallery WHERE idPage = ? ORDER BY dbId", id);
        try {
            while (c.moveToNext()) {
                Gallery g = new Gallery();
                g.setDbId(c.getInt(0));
                g.setX(c.getFloat(1));
                g.setY(c.getFloat(2));
                g.setWidth(c.getFloat(3));
                g.setHeight(c.getFloat(4));
                page.getGalleries().add(g);
            }
        } finally {
            c.close();
        }
    }

    // ---- indexes

    public ArrayList<Index> getAllIndex(int idIssue) {
        ArrayList<Index> list = new ArrayList<>();
        Cursor c = database.rawQuery("SELECT dbId, idIssue, title, pageId FROM idx WHERE idIssue = ? ORDER BY dbId",
                args(idIssue));
        try {
            while (c.moveToNext()) {
                Index i = new Index();
                i.setDbId(c.getInt(0));
                i.setIdIssue(c.getInt(1));
                i.setTitle(str(c, 2));
                i.setPageId(c.getInt(3));
                list.add(i);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Replaces the issue's indexes with these. */
    public void updateIndexesFromXML(int idIssue, List<Index> indexes) {
        // Deletes first, so an empty list leaves the issue without indexes.
        database.delete("idx", "idIssue = ?", args(idIssue));
        for (Index index : indexes) {
            index.setIdIssue(idIssue);
            ContentValues v = new ContentValues();
            v.put("idIssue", idIssue);
            v.put("title", index.getTitle());
            v.put("pageId", index.getPageId());
            index.setDbId((int) database.insert("idx", null, v));
        }
    }

    // ---- banners and categories

    public void deleteAllAppBanners() {
        // Only banners whose place is "App" are removed; all others stay.
        database.delete("banner", "place = ?", new String[]{"App"});
    }

    public Banner createBanner(Banner banner) {
        ContentValues v = new ContentValues();
        v.put("id", banner.getId());
        v.put("type", banner.getType());
        v.put("src", banner.getSrc());
        v.put("link", banner.getLink());
        v.put("place", banner.getPlace());
        banner.setDbId((int) database.insert("banner", null, v));
        return banner;
    }

    public void deleteAllCategories() {
        database.delete("category", null, null);
    }

    public Category createCategory(Category category) {
        ContentValues v = new ContentValues();
        v.put("id", category.getId());
        v.put("name", category.getName());
        category.setDbId((int) database.insert("category", null, v));
        return category;
    }

    // ---- helpers

    private int findId(String sql, String... args) {
        Cursor c = database.rawQuery(sql, args);
        try {
            // Returns the first column of the first row, or 0 when there is no row.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    private static String[] args(int id) {
        return new String[]{String.valueOf(id)};
    }

    private static String str(Cursor c, int column) {
        // NULL text becomes an empty string, so callers can use isEmpty without a null check.
        return c.isNull(column) ? "" : c.getString(column);
    }
}
