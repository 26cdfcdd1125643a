package cz.alrino.android.tvprogram.host;

import android.util.Xml;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The host's part of android.util.Xml.parse: a device parses with its native expat library, which
 * Robolectric's native runtime lacks; the JDK's namespace-aware SAX parser does the same work here.
 */
@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	protected static void parse(Reader in, ContentHandler contentHandler) throws IOException, SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			reader.parse(new InputSource(in));
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}
}
