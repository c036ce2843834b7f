package com.fr.base.headerfooter;

/** One element of a page header or footer. */
public abstract class HFElement {
}
