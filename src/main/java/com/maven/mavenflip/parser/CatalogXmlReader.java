/*
 * Builds model objects from one catalog XML stream in a single pull-parser pass, all inside the
 * constructor; callers then read the package-visible lists and the theme field. Elements are
 * matched by name at any depth. The most recently opened publish, issue and page are tracked so
 * that children attach to them, and each end tag clears its own tracker. Only attributes are read,
 * never element text, and every lookup goes through text, integer or decimal, which turn a missing
 * attribute into an empty string or 0. The stream is closed whether parsing succeeds or throws.
 */
package com.maven.mavenflip.parser;

import android.util.Xml;

import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.PublishIssue;
import com.maven.mavenflip.model.Theme;
import com.maven.mavenflip.model.Video;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads one document of the publisher's XML dialect (stubs/publisher/README.md): publish elements
 * holding issue elements, which hold page (link, video, gallery) and index elements; banner,
 * theme and category elements. Issues outside a publish element are kept too.
 */
class CatalogXmlReader {

    /**
     * One entry per publish element, in document order.
     */
    final ArrayList<PublishIssue> publishs = new ArrayList<>();
    /**
     * Every issue element in document order, whether or not it sits inside a publish; issues
     * inside a publish also appear in its editions.
     */
    final ArrayList<Issue> issues = new ArrayList<>();
    final ArrayList<Banner> banners = new ArrayList<>();
    final ArrayList<Category> categories = new ArrayList<>();
    /**
     * Stays null when the document has no theme element; with several, the last one wins.
     */
    Theme theme;

    CatalogXmlReader(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser xml = Xml.newPullParser();
            // A null encoding lets the pull parser work out the encoding from the stream itself.
            xml.setInput(in, null);
            PublishIssue publish = null;
            Issue issue = null;
            Page page = null;
            // Starts at the current event and stops at END_DOCUMENT; malformed XML makes next()
            // throw XmlPullParserException, which leaves the constructor after the stream is
            // closed.
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                // Clearing the tracker on its end tag stops later elements from attaching to a
                // closed parent; e.g. a link that comes after a page has ended, before the next
                // page starts, is dropped.
                if (event == XmlPullParser.END_TAG) {
                    String name = xml.getName();
                    if (name.equals("publish")) {
                        publish = null;
                    } else if (name.equals("issue")) {
                        issue = null;
                    } else if (name.equals("page")) {
                        page = null;
                    }
                    continue;
                }
                // Text, comments and other events carry nothing this reader uses.
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                switch (xml.getName()) {
                    case "publish":
                        publish = readPublish(xml);
                        publishs.add(publish);
                        break;
                    case "issue":
                        // The current publish is passed in so the issue can take its cd from it.
                        issue = readIssue(xml, publish);
                        issues.add(issue);
                        if (publish != null) {
                            publish.getEditions().add(issue);
                        }
                        break;
                    case "page":
                        // A page outside any issue is skipped, and page stays null, so that page's
                        // links, videos and galleries are dropped as well.
                        if (issue != null) {
                            page = readPage(xml, issue);
                            issue.getPages().add(page);
                        }
                        break;
                    // Only the title and page attributes are read; idIssue and dbId stay 0.
                    case "index":
                        if (issue != null) {
                            Index index = new Index();
                            index.setTitle(text(xml, "title"));
                            index.setPageId(integer(xml, "page"));
                            issue.getIndexes().add(index);
                        }
                        break;
                    case "link":
                        if (page != null) {
                            Link link = new Link();
                            link.setX(decimal(xml, "x"));
                            link.setY(decimal(xml, "y"));
                            link.setWidth(decimal(xml, "width"));
                            link.setHeight(decimal(xml, "height"));
                            link.setHref(text(xml, "href"));
                            page.getLinks().add(link);
                        }
                        break;
                    case "video":
                        if (page != null) {
                            page.getVideos().add(readVideo(xml));
                        }
                        break;
                    case "gallery":
                        if (page != null) {
                            Gallery gallery = new Gallery();
                            gallery.setX(decimal(xml, "x"));
                            gallery.setY(decimal(xml, "y"));
                            gallery.setWidth(decimal(xml, "width"));
                            gallery.setHeight(decimal(xml, "height"));
                            page.getGalleries().add(gallery);
                        }
                        break;
                    // Banners, the theme and categories are read wherever they appear, inside a
                    // publish or not, and belong to no parent.
                    case "banner":
                        Banner banner = new Banner();
                        banner.setId(integer(xml, "id"));
                        banner.setType(text(xml, "type"));
                        banner.setSrc(text(xml, "src"));
                        banner.setLink(text(xml, "link"));
                        banners.add(banner);
                        break;
                    case "theme":
                        theme = new Theme();
                        theme.setUrlTheme(text(xml, "url"));
                        break;
                    case "category":
                        Category category = new Category();
                        category.setId(integer(xml, "id"));
                        category.setName(text(xml, "name"));
                        categories.add(category);
                        break;
                    default:
                        break;
                }
            }
        } finally {
            in.close();
        }
    }

    private static PublishIssue readPublish(XmlPullParser xml) {
        PublishIssue p = new PublishIssue();
        p.setCd(text(xml, "cd"));
        p.setEp(text(xml, "ep"));
        p.setName(text(xml, "name"));
        p.setInstallUrl(text(xml, "installUrl"));
        p.setPostItUrl(text(xml, "postItUrl"));
        p.setPushUrl(text(xml, "pushUrl"));
        p.setRegisterUrl(text(xml, "registerUrl"));
        p.setCadastroUrl(text(xml, "cadastroUrl"));
        p.setPermissionUrl(text(xml, "permissionUrl"));
        p.setForgetUrl(text(xml, "forgetUrl"));
        p.setUrlForgetUsername(text(xml, "urlForgetUsername"));
        p.setContactUrl(text(xml, "contactUrl"));
        // Only the exact trimmed text "true" counts; a missing attribute gives "" and so false.
        p.setAllowRegister("true".equals(text(xml, "allowRegister")));
        p.setAllowForget("true".equals(text(xml, "allowForget")));
        return p;
    }

    private static Issue readIssue(XmlPullParser xml, PublishIssue publish) {
        Issue i = new Issue();
        i.setId(integer(xml, "id"));
        // For example, an issue inside a publish with cd X gets X even if it has its own cd
        // attribute.
        i.setCd(publish != null ? publish.getCd() : text(xml, "cd"));
        i.setEd(text(xml, "ed"));
        i.setTitulo(text(xml, "title"));
        i.setCapaedicao(text(xml, "cover"));
        i.setDataedicao(text(xml, "date"));
        i.setAno(text(xml, "year"));
        i.setLinkshare(text(xml, "linkshare"));
        i.setSku(text(xml, "sku"));
        i.setSold(integer(xml, "sold"));
        i.setPrice(text(xml, "price"));
        return i;
    }

    /**
     * cd and ed come from the issue, which readIssue filled when the issue element started, so
     * they are set before any page is read.
     */
    private static Page readPage(XmlPullParser xml, Issue issue) {
        Page p = new Page();
        p.setPageId(integer(xml, "id"));
        p.setNumber(integer(xml, "number"));
        p.setCd(issue.getCd());
        p.setEd(issue.getEd());
        p.setPdf(text(xml, "pdf"));
        p.setImage(text(xml, "image"));
        p.setThumb(text(xml, "thumb"));
        p.setTextURL(text(xml, "text"));
        p.setWidth(decimal(xml, "width"));
        p.setHeight(decimal(xml, "height"));
        return p;
    }

    private static Video readVideo(XmlPullParser xml) {
        Video v = new Video();
        v.setX(decimal(xml, "x"));
        v.setY(decimal(xml, "y"));
        v.setWidth(integer(xml, "width"));
        v.setHeight(integer(xml, "height"));
        v.setHref(text(xml, "href"));
        v.setOnline(integer(xml, "online"));
        // The video element's id attribute is kept as text, not parsed like the other ids.
        v.setVideo_id(text(xml, "id"));
        return v;
    }

    /**
     * Reads the attribute with no namespace and trims it, so " 12 " gives "12" and a missing
     * attribute gives "".
     */
    private static String text(XmlPullParser xml, String name) {
        String value = xml.getAttributeValue(null, name);
        return value == null ? "" : value.trim();
    }

    /**
     * A missing or blank attribute gives 0; any other text must be a whole number, or
     * Integer.parseInt throws NumberFormatException (e.g. on "12.5"), which escapes the
     * constructor.
     */
    private static int integer(XmlPullParser xml, String name) {
        String value = text(xml, name);
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    /**
     * A missing or blank attribute gives 0f; otherwise Float.parseFloat reads forms such as "12.5"
     * or "1e2" and throws NumberFormatException on text such as "abc".
     */
    private static float decimal(XmlPullParser xml, String name) {
        String value = text(xml, name);
        return value.isEmpty() ? 0f : Float.parseFloat(value);
    }
}
