package com.fr.stable;

/** A cell's position: its column and row. */
public class ColumnRow {
}
