package com.fr.file.filetree;

/** Keeps the files whose names end with one of the suffixes (in any case). */
public class IOFileNodeFilter implements FileNodeFilter {

    private String[] suffixes;

    public IOFileNodeFilter(String[] suffixes) {
        this.suffixes = suffixes;
    }

    public boolean accept(FileNode node) {
        // Only the name is lowercased, so a suffix matches names in any case only when it is given
        // in lower case. Folders are tested by name like files.
        String name = node.getName().toLowerCase();
        for (int i = 0; i < suffixes.length; i++) {
            if (name.endsWith(suffixes[i])) {
                return true;
            }
        }
        return false;
    }
}
