package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.Issue;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The issues of a publisher document, in document order.
 */
public class IssuesXmlParser {

    public ArrayList<Issue> parseXml(InputStream in) throws XmlPullParserException, IOException {
        return new CatalogXmlReader(in).issues;
    }
}
