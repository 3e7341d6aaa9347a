/*
 * Carries one issue as read from the catalog and pages documents and as kept in the database:
 * identifiers, display text, sale fields, download progress, and its pages and indexes. Every
 * String field starts empty and both lists start empty, so a new Issue returns no null from these
 * getters unless a setter stores one.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Issue implements Serializable {

    /**
     * Local database row id; ImagePagesDownloader writes pages and indexes under it.
     */
    private int dbId;
    /**
     * From the issue element's id attribute; 0 when missing.
     */
    private int id;
    private int idPublish;
    /**
     * CatalogXmlReader takes this from the enclosing publish element when there is one, and
     * otherwise from the issue's own cd attribute; each page read under the issue copies it.
     */
    private String cd = "";
    /**
     * Together with cd, this is the pair that getIssueByEd looks up.
     */
    private String ed = "";
    /**
     * titulo, capaedicao, dataedicao and ano are filled from the title, cover, date and year
     * attributes, as trimmed text.
     */
    private String titulo = "";
    private String capaedicao = "";
    private String dataedicao = "";
    private String ano = "";
    private String linkshare = "";
    private String sku = "";
    private int sold;
    /**
     * Kept as the attribute's text and never parsed as a number here.
     */
    private String price = "";
    /**
     * CatalogXmlReader leaves pricePlay, buy, permission, the three download fields and
     * autoDownload at their defaults of empty or 0.
     */
    private String pricePlay = "";
    private int buy;
    private int permission;
    private int downloadStatus;
    private int downloadActual;
    private int downloadMax;
    private int autoDownload;
    /**
     * getPages returns the live list, which the reader appends to directly; setPages replaces the
     * list object itself.
     */
    private ArrayList<Page> pages = new ArrayList<>();
    private ArrayList<Index> indexes = new ArrayList<>();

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

    public int getIdPublish() {
        return idPublish;
    }

    public void setIdPublish(int idPublish) {
        this.idPublish = idPublish;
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

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getCapaedicao() {
        return capaedicao;
    }

    public void setCapaedicao(String capaedicao) {
        this.capaedicao = capaedicao;
    }

    public String getDataedicao() {
        return dataedicao;
    }

    public void setDataedicao(String dataedicao) {
        this.dataedicao = dataedicao;
    }

    public String getAno() {
        return ano;
    }

    public void setAno(String ano) {
        this.ano = ano;
    }

    public String getLinkshare() {
        return linkshare;
    }

    public void setLinkshare(String linkshare) {
        this.linkshare = linkshare;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public int getSold() {
        return sold;
    }

    public void setSold(int sold) {
        this.sold = sold;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPricePlay() {
        return pricePlay;
    }

    public void setPricePlay(String pricePlay) {
        this.pricePlay = pricePlay;
    }

    public int getBuy() {
        return buy;
    }

    public void setBuy(int buy) {
        this.buy = buy;
    }

    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public int getDownloadActual() {
        return downloadActual;
    }

    public void setDownloadActual(int downloadActual) {
        this.downloadActual = downloadActual;
    }

    public int getDownloadMax() {
        return downloadMax;
    }

    public void setDownloadMax(int downloadMax) {
        this.downloadMax = downloadMax;
    }

    public int getAutoDownload() {
        return autoDownload;
    }

    public void setAutoDownload(int autoDownload) {
        this.autoDownload = autoDownload;
    }

    public ArrayList<Page> getPages() {
        return pages;
    }

    public void setPages(ArrayList<Page> pages) {
        this.pages = pages;
    }

    public ArrayList<Index> getIndexes() {
        return indexes;
    }

    public void setIndexes(ArrayList<Index> indexes) {
        this.indexes = indexes;
    }
}
