package com.fr.base;

import java.io.Serializable;

/**
 * A named template parameter.
 */
public class Parameter implements Serializable {
}
