package com.fr.stable;

/** A cell's place. (Borrowed: only the type; com.fr.stable owns it.) */
public class ColumnRow {
}
