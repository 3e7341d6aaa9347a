/*
 * Extends Publish with the service addresses and two flags read from a publish element, and the
 * list of issues found inside it. Every address starts empty and each flag starts false.
 * CatalogXmlReader sets a flag true only when the attribute's trimmed text is exactly "true".
 */
package com.maven.mavenflip.model;

import java.util.ArrayList;

/**
 * A publication as the publisher's document gives it: its service addresses and its editions.
 */
public class PublishIssue extends Publish {

    /**
     * Each address holds the trimmed attribute of the same name, e.g. cadastroUrl from
     * cadastroUrl, and stays empty when the attribute is missing; nothing here checks or parses
     * it.
     */
    private String installUrl = "";
    private String postItUrl = "";
    private String pushUrl = "";
    private String registerUrl = "";
    private String cadastroUrl = "";
    private String permissionUrl = "";
    private String forgetUrl = "";
    private String urlForgetUsername = "";
    private String contactUrl = "";
    /**
     * A value such as "TRUE" or "1" leaves this false, because the reader compares against "true"
     * exactly.
     */
    private boolean allowRegister;
    private boolean allowForget;
    /**
     * There is no setter, so the list is created once and filled through getEditions. Each issue
     * in it is the same object that CatalogXmlReader also adds to its flat issues list.
     */
    private ArrayList<Issue> editions = new ArrayList<>();

    public String getInstallUrl() {
        return installUrl;
    }

    public void setInstallUrl(String installUrl) {
        this.installUrl = installUrl;
    }

    public String getPostItUrl() {
        return postItUrl;
    }

    public void setPostItUrl(String postItUrl) {
        this.postItUrl = postItUrl;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }

    public String getRegisterUrl() {
        return registerUrl;
    }

    public void setRegisterUrl(String registerUrl) {
        this.registerUrl = registerUrl;
    }

    public String getCadastroUrl() {
        return cadastroUrl;
    }

    public void setCadastroUrl(String cadastroUrl) {
        this.cadastroUrl = cadastroUrl;
    }

    public String getPermissionUrl() {
        return permissionUrl;
    }

    public void setPermissionUrl(String permissionUrl) {
        this.permissionUrl = permissionUrl;
    }

    public String getForgetUrl() {
        return forgetUrl;
    }

    public void setForgetUrl(String forgetUrl) {
        this.forgetUrl = forgetUrl;
    }

    public String getUrlForgetUsername() {
        return urlForgetUsername;
    }

    public void setUrlForgetUsername(String urlForgetUsername) {
        this.urlForgetUsername = urlForgetUsername;
    }

    public String getContactUrl() {
        return contactUrl;
    }

    public void setContactUrl(String contactUrl) {
        this.contactUrl = contactUrl;
    }

    public boolean getAllowRegister() {
        return allowRegister;
    }

    public void setAllowRegister(boolean allowRegister) {
        this.allowRegister = allowRegister;
    }

    public boolean getAllowForget() {
        return allowForget;
    }

    public void setAllowForget(boolean allowForget) {
        this.allowForget = allowForget;
    }

    public ArrayList<Issue> getEditions() {
        return editions;
    }
}
