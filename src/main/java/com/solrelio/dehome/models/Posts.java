/*
 * Serializable container that keeps posts and pages in two separate lists plus an optional error.
 * Items are appended with addPost and addPage and read back by position, with getPostsSize and
 * getPagesSize as the bounds.
 */
package com.solrelio.dehome.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Lista de posts y paginas.
 */
public class Posts implements Serializable {

    /** Para que el Java no se queje. */
    private static final long serialVersionUID = -1762094944903300660L;

    /** Error del objeto. */
    private AnError error = null;

    /** Posts. */
    private List<Post> posts = new ArrayList<Post>();

    /** Pages. */
    private List<Page> pages = new ArrayList<Page>();

    public AnError getError() {
        return error;
    }
    public void setError(final AnError val) {
        error = val;
    }

    public void addPost(final Post val) {
        posts.add(val);
    }
    public void addPage(final Page val) {
        pages.add(val);
    }

    /**
     * index must be in 0 to getPostsSize()-1, otherwise ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    public Post getPost(final int index) {
        return posts.get(index);
    }
    public Page getPage(final int index) {
        return pages.get(index);
    }

    public int getPostsSize() {
        return posts.size();
    }
    public int getPagesSize() {
        return pages.size();
    }

}
