package com.fr.report.block;

/**
 * The result of one block of a sheet made of several blocks.
 */
public interface ResultBlock {
}
