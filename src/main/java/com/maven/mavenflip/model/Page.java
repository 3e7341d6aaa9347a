/*
 * One page of an issue, filled from a page element and its link, video and gallery children, then
 * updated by ImagePagesDownloader as its parts arrive. It holds remote addresses for the PDF,
 * image, thumbnail and text. Once fetched, DownloadPageFile replaces thumb with a local file path
 * and downloadText stores the decoded text in textContent, and both save the page.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Page implements Serializable {

    private int dbId;
    /**
     * From the page element's id attribute; the page's local files are named by it, e.g.
     * "IMAGE_12" for id 12.
     */
    private int pageId;
    /**
     * CatalogXmlReader does not set idIssue, so pages read there keep 0.
     */
    private int idIssue;
    private int number;
    /**
     * cd and ed are copied from the issue when the page is read, not from the page element.
     */
    private String cd = "";
    private String ed = "";
    private String pdf = "";
    private String image = "";
    private String thumb = "";
    private String textURL = "";
    private String textContent = "";
    /**
     * Not set by CatalogXmlReader; it stays 0 for pages read there.
     */
    private int favority;
    private float width;
    private float height;
    /**
     * Each list starts empty and the reader appends to the live list it gets from the getter.
     */
    private ArrayList<Link> links = new ArrayList<>();
    private ArrayList<Video> videos = new ArrayList<>();
    /**
     * There is no setter, so this is always the list created here, filled through getGalleries.
     */
    private ArrayList<Gallery> galleries = new ArrayList<>();

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public int getIdIssue() {
        return idIssue;
    }

    public void setIdIssue(int idIssue) {
        this.idIssue = idIssue;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getCd() {
        return cd;
    }

    public void setCd(String cd) {
        this.cd = cd;
    }

    public String getEd() {
        return ed;
    }

    public void setEd(String ed) {
        this.ed = ed;
    }

    public String getPdf() {
        return pdf;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getTextURL() {
        return textURL;
    }

    public void setTextURL(String textURL) {
        this.textURL = textURL;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public int getFavority() {
        return favority;
    }

    public void setFavority(int favority) {
        this.favority = favority;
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

    public ArrayList<Link> getLinks() {
        return links;
    }

    public void setLinks(ArrayList<Link> links) {
        this.links = links;
    }

    public ArrayList<Video> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<Video> videos) {
        this.videos = videos;
    }

    public ArrayList<Gallery> getGalleries() {
        return galleries;
    }
}
