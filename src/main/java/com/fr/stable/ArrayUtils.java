package com.fr.stable;

/** Array helpers of commons-lang, under the server's name. */
public class ArrayUtils extends org.apache.commons.lang3.ArrayUtils {
}
