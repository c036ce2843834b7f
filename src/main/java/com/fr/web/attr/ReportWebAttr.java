package com.fr.web.attr;

import java.io.Serializable;

/**
 * The web settings of a report book.
 */
public class ReportWebAttr implements Serializable {
}
