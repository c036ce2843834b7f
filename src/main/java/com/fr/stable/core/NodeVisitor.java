package com.fr.stable.core;

/** Handed along while a page is written out, for the nodes met on the way. */
public class NodeVisitor {
}
