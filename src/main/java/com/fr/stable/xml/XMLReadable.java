package com.fr.stable.xml;

public interface XMLReadable {

    void readXML(XMLableReader reader);
}
