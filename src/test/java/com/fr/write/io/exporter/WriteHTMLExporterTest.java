package com.fr.write.io.exporter;

import com.fr.general.RegistEditionException;
import org.junit.Test;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class WriteHTMLExporterTest {

    @Test
    public void offlinePackageIsRefusedWithoutLicence() throws Exception {
        // No licence covers the offline package: the export refuses before it reads the request
        // or the template, and writes nothing.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // A null request and -1 arguments: the refusal must come before any of them is used,
            // since any other exception fails the test.
            new WriteHTMLExporter().export(out, null, "demo/hello.cpt", -1, -1);
            fail("exported without a licence");
        } catch (RegistEditionException e) {
            // The refusal must come before anything reaches the stream.
            assertEquals(0, out.size());
        }
    }
}
