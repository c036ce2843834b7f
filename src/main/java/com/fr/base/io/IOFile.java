package com.fr.base.io;

/** A template read from a file of the server's folder (a report book or a form). */
public interface IOFile {
}
