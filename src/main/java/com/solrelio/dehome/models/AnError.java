package com.solrelio.dehome.models;

import java.io.Serializable;

/**
 * Error.
 */
public class AnError implements Serializable {
    private static final long serialVersionUID = -1726187988974725276L;

    // ------------------------------------
    // Attrs
    // ------------------------------------
    public int    code    = 0;
    public String message = "";


    /**
     * Constructor.
     */
    public AnError() { }

    /**
     * Constructor.
     *
     * @param cod Codigo de error
     * @param msg Mensaje de error
     */
    public AnError(final int cod, final String msg) {
        code    = cod;
        message = msg;
    }

}
