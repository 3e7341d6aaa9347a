package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.Category;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The categories of a publisher document.
 */
public class CategoriesXmlParser {

    public ArrayList<Category> parseXml(InputStream in) throws XmlPullParserException, IOException {
        return new CatalogXmlReader(in).categories;
    }
}
