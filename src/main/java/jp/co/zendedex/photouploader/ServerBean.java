/*
 * Plain holder for one row of the destination list: the name shown to the user and the primary key
 * that identifies the stored destination.
 */
package jp.co.zendedex.photouploader;

/**
 * 送信先一覧の1行分(送信先名とプライマリキー)
 */
public class ServerBean {

    private String serverName;
    private String primaryKey;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }
}
