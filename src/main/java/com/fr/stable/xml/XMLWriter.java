package com.fr.stable.xml;

/** What writes itself as XML. */
public interface XMLWriter {
	/**
	 * Elements opened here must be ended here, because end always closes the innermost open
	 * element.
	 */
	void writeXML(XMLPrintWriter writer);
}
