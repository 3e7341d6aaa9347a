/*
 * A link area on a page: float position and size plus an href, read from a link element inside a
 * page element, and a database row id. Missing numeric attributes become 0 and a missing href
 * stays empty.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;

public class Link implements Serializable {

    private int dbId;
    private float x;
    private float y;
    private float width;
    private float height;
    private String href = "";

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
