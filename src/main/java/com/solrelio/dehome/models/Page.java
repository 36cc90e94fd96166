/*
 * Serializable pair of a page title and its url, both null until assigned.
 */
package com.solrelio.dehome.models;

import java.io.Serializable;

/**
 * Una pagina.
 */
public class Page implements Serializable {

    private static final long serialVersionUID = 6200537383877040461L;

    public String title;
    public String url;

}
