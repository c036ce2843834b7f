package com.fr.js;

public class NameJavaScriptGroup {
}
