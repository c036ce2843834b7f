package com.fr.stable.script;

/** A name space. (Borrowed: the formula engine owns this type.) */
public abstract class AbstractNameSpace implements NameSpace {
}
