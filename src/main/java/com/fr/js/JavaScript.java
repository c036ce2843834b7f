package com.fr.js;

import java.io.Serializable;

import com.fr.stable.ParameterProvider;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;

/**
 * An action of a hyperlink (a script, a link to another report...). Each kind is a subclass; in
 * XML it is an element whose "class" attribute names the subclass, holding what writeXML writes.
 */
public abstract class JavaScript implements XMLReadable, Cloneable, Serializable {
	/** The parameters the action passes on. */
	public abstract ParameterProvider[] getParameters();

	/** Writes the content of this action's element. */
	public abstract void writeXML(XMLPrintWriter writer);

	/**
	 * Object.clone: a shallow copy; a subclass's mutable fields stay shared unless it overrides
	 * this.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
