/*
 * A publication's identity: cd, ep and name from the publish element, plus a database row id. cd
 * is also copied into each issue read inside that element.
 */
package com.maven.mavenflip.model;

public class Publish {

    private int dbId;
    private String cd = "";
    private String ep = "";
    private String name = "";

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public String getCd() {
        return cd;
    }

    public void setCd(String cd) {
        this.cd = cd;
    }

    public String getEp() {
        return ep;
    }

    public void setEp(String ep) {
        this.ep = ep;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
