/*
 * Public-field holder for one article as filled by Fetcher; strings default to "" so unset values
 * are empty rather than null, and error stays null unless a request failed.
 */
package com.solrelio.dehome.models;

public class Article {

    // ------------------------------------
    // Attrs
    // ------------------------------------
    public String hash       = "";
    public String title      = "";
    public String cover      = "";
    public String category   = "";
    public String content    = "";
    public String imgs       = "";
    public String source     = "";
    public String dtAdded    = "";
    public String likes      = "";
    public String views      = "";

    /** Error del objeto. */
    public AnError error = null;

}
