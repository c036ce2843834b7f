package com.fr.js;

public class JavaScriptXMLUtils {
}
