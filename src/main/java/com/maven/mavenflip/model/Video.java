/*
 * A video area on a page, read from a video element: float position, int width and height, an
 * href, an online value, the element's id as video_id, and a database row id.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;

public class Video implements Serializable {

    private int dbId;
    private float x;
    private float y;
    /**
     * Unlike Link and Gallery, width and height are ints, so the reader parses them with
     * Integer.parseInt and a value such as "120.5" throws NumberFormatException.
     */
    private int width;
    private int height;
    private String href = "";
    /**
     * Holds the video element's id attribute; dbId is the separate local row id.
     */
    private String video_id = "";
    /**
     * Read as an int from the online attribute, 0 when missing.
     */
    private int online;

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

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getVideo_id() {
        return video_id;
    }

    public void setVideo_id(String video_id) {
        this.video_id = video_id;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }
}
