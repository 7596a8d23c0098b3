/*
 * Holds one selected photo's file path and comment; setListData sets both together, and the
 * getters only read them.
 */
package jp.co.zendedex.photouploader;

/**
 * 選択された画像1件分(画像パスとコメント)
 */
public class ListData {

    private String imagePath;
    private String comment;

    public void setListData(String imagePath, String comment) {
        this.imagePath = imagePath;
        this.comment = comment;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getComment() {
        return comment;
    }
}
