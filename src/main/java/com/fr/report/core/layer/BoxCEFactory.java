package com.fr.report.core.layer;

/**
 * Makes the result cells of an expansion (borrowed: the bare type; its members come with the
 * expansion engine).
 */
public class BoxCEFactory {
}
