package com.fr.stable.script;

/** Base of the name spaces. */
public abstract class AbstractNameSpace implements NameSpace {
}
