package com.maven.mavenflip.parser;

import android.content.Context;

import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.PublishIssue;
import com.maven.mavenflip.model.Theme;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The publications of a publisher document with their editions; after parseXml, the document's
 * banners and theme.
 */
public class PublishsXmlParser {

    private ArrayList<Banner> banners = new ArrayList<>();
    private Theme theme;

    public PublishsXmlParser(Context context) {
    }

    public ArrayList<PublishIssue> parseXml(InputStream in) throws XmlPullParserException, IOException {
        CatalogXmlReader reader = new CatalogXmlReader(in);
        banners = reader.banners;
        theme = reader.theme;
        return reader.publishs;
    }

    public ArrayList<Banner> getBanners() {
        return banners;
    }

    public Theme getTheme() {
        return theme;
    }
}
