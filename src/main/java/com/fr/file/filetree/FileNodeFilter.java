package com.fr.file.filetree;

/** Which file nodes a listing keeps. */
public interface FileNodeFilter {

    /**
     * True keeps the node in the listing.
     */
    boolean accept(FileNode node);
}
