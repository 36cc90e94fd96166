/*
 * Serializable holder for one post and its error, written through setters and addImg and read
 * through getters. Text fields start as empty strings and the error as null. Images are kept in
 * insertion order and read back by index.
 */
package com.solrelio.dehome.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Un post.
 */
public class Post implements Serializable {

    /** Para que el Java no se queje. */
    private static final long serialVersionUID = 7445231091563229303L;

    private String title   = "";
    private String link    = "";
    private String cover   = "";
    private String content = "";

    /**
     * Empty strings until set; they become null only if a setter is passed null.
     */
    private String nextPostUrl = "";
    private String prevPostUrl = "";

    /**
     * addImg appends, so getImg(0) is the first image added.
     */
    private List<String> imgs = new ArrayList<String>();

    /** Error del objeto. */
    private AnError error = null;


    public void setTitle(final String val) {
        title = val;
    }
    public void setLink(final String val) {
        link = val;
    }
    public void setCover(final String val) {
        cover = val;
    }
    public void setContent(final String val) {
        content = val;
    }
    public void setError(final AnError val) {
        error = val;
    }
    public void setNextPostUrl(final String val) {
        nextPostUrl = val;
    }
    public void setPrevPostUrl(final String val) {
        prevPostUrl = val;
    }

    public String getTitle()   { return title; }
    public String getLink()    { return link; }
    public String getCover()   { return cover; }
    public String getContent() { return content; }
    public AnError getError()  { return error; }

    public String getNextPostUrl()   { return nextPostUrl; }
    public String getPrevPostUrl()   { return prevPostUrl; }


    public int imgsSize() {
        return imgs.size();
    }
    public void addImg(final String val) {
        imgs.add(val);
    }
    /**
     * index must be in 0 to imgsSize()-1, otherwise ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    public String getImg(final int index) {
        return imgs.get(index);
    }

}
