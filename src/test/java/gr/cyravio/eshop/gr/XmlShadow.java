package gr.cyravio.eshop.gr;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * android.util.Xml's SAX parsing for the host (robolectric.properties names it): Android parses with the native
 * Expat library, which the JVM does not have, so the app's android.sax parsers get the JDK's namespace-aware
 * SAX parser instead, which hands them the same element names.
 */
@Implements(Xml.class)
public class XmlShadow {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        Parse(new InputSource(new StringReader(xml)), contentHandler);
    }

    @Implementation
    protected static void parse(Reader in, ContentHandler contentHandler) throws IOException, SAXException {
        Parse(new InputSource(in), contentHandler);
    }

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws IOException, SAXException {
        InputSource source = new InputSource(in);
        source.setEncoding(encoding.toString());
        Parse(source, contentHandler);
    }

    private static void Parse(InputSource source, ContentHandler contentHandler) throws SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(source);
        } catch (IOException | javax.xml.parsers.ParserConfigurationException ex) {
            throw new SAXException(ex);
        }
    }
}
