package com.fr.file.filetree;

/**
 * A file or folder of the server's folder, by its env path (e.g. "reportlets/demo/a.cpt").
 */
public class FileNode {

    private String envPath;
    private boolean directory;

    public FileNode(String envPath, boolean directory) {
        this.envPath = envPath;
        this.directory = directory;
    }

    public String getEnvPath() {
        return envPath;
    }

    public boolean isDirectory() {
        return directory;
    }

    /** The last part of the env path. */
    public String getName() {
        // "reportlets/demo/a.cpt" gives "a.cpt". A path without a slash gives itself, and a
        // trailing slash gives "".
        return envPath.substring(envPath.lastIndexOf('/') + 1);
    }
}
