/*
 * Holds one banner from the catalog document: id, type, image source and link, plus a database row
 * id and a place.
 */
package com.maven.mavenflip.model;

public class Banner {

    /**
     * dbId is the local row id; id comes from the banner element's id attribute and is 0 when
     * missing.
     */
    private int dbId;
    private int id;
    private String type = "";
    private String src = "";
    private String link = "";
    /**
     * CatalogXmlReader never sets place, so it stays empty for banners read there.
     */
    private String place = "";

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }
}
