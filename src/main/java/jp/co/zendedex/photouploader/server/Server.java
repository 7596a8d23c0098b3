/*
 * Mutable record of one destination: its name, URL, credentials, volume and primary key, plus
 * itemID, linkTitle and a registMode flag. Callers fill it through setters. The no-argument
 * setPrimaryKey makes a new random UUID string. The one-argument form stores whatever key the
 * caller passes.
 */
package jp.co.zendedex.photouploader.server;

import java.util.UUID;

/**
 * 送信先情報
 */
public class Server {

    private String serverName;
    private String serverUrl;
    private String userName;
    private String userPassword;
    private String volume;
    private String primaryKey;
    private String itemID;
    private String linkTitle;
    /**
     * Starts false in every new instance; only setRegistMode changes it.
     */
    private boolean registMode = false;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * 新しいプライマリキーを採番する(送信先一覧の並び順はカンマ区切りで保存されるため、カンマを含まない)
     */
    public void setPrimaryKey() {
        // Each call replaces any key set before. Calling it on a server that is already stored
        // therefore gives it a different identity from its stored copy.
        this.primaryKey = UUID.randomUUID().toString();
    }

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    public void setLinkTitle(String linkTitle) {
        this.linkTitle = linkTitle;
    }

    public boolean isRegistMode() {
        return registMode;
    }

    public void setRegistMode(boolean registMode) {
        this.registMode = registMode;
    }
}
