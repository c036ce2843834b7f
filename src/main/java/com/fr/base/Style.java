package com.fr.base;

import java.io.Serializable;

/**
 * A cell's look; immutable.
 */
public class Style implements Serializable {

    public static final Style DEFAULT_STYLE = new Style();
}
