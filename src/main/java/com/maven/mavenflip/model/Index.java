/*
 * One index entry of an issue: a title and the pageId it points to, plus idIssue and a database
 * row id. CatalogXmlReader sets only the title and pageId; the other two stay 0.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;

public class Index implements Serializable {

    private int dbId;
    private int idIssue;
    private String title = "";
    private int pageId;

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public int getIdIssue() {
        return idIssue;
    }

    public void setIdIssue(int idIssue) {
        this.idIssue = idIssue;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }
}
