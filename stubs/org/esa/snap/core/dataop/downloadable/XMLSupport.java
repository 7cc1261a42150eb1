package org.esa.snap.core.dataop.downloadable;

import java.io.IOException;
import java.io.InputStream;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Stand-in for the host platform's XML support: parses a document with jdom2.
 */
public class XMLSupport {

    private XMLSupport() {
    }

    public static Document LoadXML(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            return new SAXBuilder().build(in);
        } catch (JDOMException e) {
            throw new IOException("Unable to parse XML: " + e.getMessage(), e);
        }
    }
}
