package com.fr.base.core;

import java.io.Serializable;

/**
 * A key with its value.
 */
public class KV implements Serializable {

    private final String key;
    private final Object value;

    public KV(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
