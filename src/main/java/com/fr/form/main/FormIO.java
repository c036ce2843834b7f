package com.fr.form.main;

import com.fr.base.Env;
import com.fr.stable.xml.XMLableReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Reads form files of the server's reportlets folder.
 */
public class FormIO {
    private FormIO() {
    }

    /** The form of the file at the path, inside the folder "reportlets" of the env. */
    public static Form readForm(Env env, String path) throws Exception {
        Form form = new Form();
        // The path is joined under "reportlets/" inside the env's web report folder and read as
        // UTF-8.
        InputStream in = new FileInputStream(new File(env.getWebReportPath(), "reportlets/" + path));
        try {
            XMLableReader.createXMLableReader(in, "UTF-8").readXMLObject(form);
        } finally {
            // The stream is closed even when parsing fails.
            in.close();
        }
        return form;
    }
}
