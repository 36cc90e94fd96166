package com.solrelio.dehome.models;

import java.util.ArrayList;

/**
 * Lista de articulos.
 */
public class Articles extends ArrayList<Article> {

    /** Paginas totales. */
    public int pages = 0;

    /** Error del objeto. */
    public AnError error = null;

    /** Para que el Java no se queje. */
    private static final long serialVersionUID = 5778869652623596793L;
}
