package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.Issue;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * The first issue of a publisher document (the ?cd=&ed= answer) with its pages and indexes; null
 * when the document has none.
 */
public class PagesXmlParser {

    public Issue parseXml(InputStream in) throws XmlPullParserException, IOException {
        CatalogXmlReader reader = new CatalogXmlReader(in);
        return reader.issues.isEmpty() ? null : reader.issues.get(0);
    }
}
