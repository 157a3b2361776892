/*
 * Stand-in for the Android platform's SAX parser factory, used where Robolectric hosts the app on
 * a plain JVM. Android's parser reports each element's local name; the JVM's default one does so
 * only when it is namespace aware, so this factory hands out namespace-aware parsers of the JVM's
 * own implementation. Registered in src/test/resources/META-INF/services.
 */
package androidhost;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class AndroidSAXParserFactory extends SAXParserFactory {

	private final SAXParserFactory jvmFactory = SAXParserFactory.newDefaultInstance();

	public AndroidSAXParserFactory() {
		setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, org.xml.sax.SAXException {
		jvmFactory.setNamespaceAware(isNamespaceAware());
		// Validation is passed on to the JVM factory, so a validating parser can be built here,
		// unlike Android's own factory, which throws ParserConfigurationException when validation
		// is requested.
		jvmFactory.setValidating(isValidating());
		return jvmFactory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		jvmFactory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return jvmFactory.getFeature(name);
	}
}
