package com.fr.web.core;

/** Ids for the nodes of one tree: 1, 2, 3... */
public class IdGenerator {

    private int id;

    public int generateId() {
        // Pre-increment, so the first call gives 1, not 0.
        return ++id;
    }
}
