/*
 * Holds a catalog category: its id and name from the category element, plus a local database row
 * id.
 */
package com.maven.mavenflip.model;

public class Category {

    private int dbId;
    private int id;
    private String name = "";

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
