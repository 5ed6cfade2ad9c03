package de.torsazo.util;

import android.content.Context;

import de.torsazo.beans.LtoHtml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.ccil.cowan.tagsoup.Parser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Builds an LtoHtml from the server XML and wraps its body text in the asset template.
 */
public class LtoXmlParser {

	/**
	 * Parst die vom Server bezogene Rohdaten und gibt sie als LtoHtml zurück.
	 * 
	 * @param xml Rohdaten als XML.
	 * @return Rückgabe als LtoHtml.
	 */
	public LtoHtml parse(String xml) {
		LtoHtml news = new LtoHtml();
		// Download time in milliseconds, set before parsing.
		news.setInDate(System.currentTimeMillis());

		Document doc = getDomElement(xml);
		// Fields are read only from the children of the top-level nodes, that is, the root
		// element's direct children. Fields whose elements are absent stay unset.
		NodeList nl = doc.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			NodeList children = node.getChildNodes();

			for (int j = 0; j < children.getLength(); j++) {
				Node childNode = children.item(j);

				// Each field takes the element's text, text and CDATA together. An empty element
				// gives "".
				if (childNode.getNodeName().equals("content"))
					news.setHtml(childNode.getTextContent());
				else if (childNode.getNodeName().equals("dachzeile"))
					news.setSubtitle(childNode.getTextContent());
				else if (childNode.getNodeName().equals("ueberschrift"))
					news.setTitle(childNode.getTextContent());
				else if (childNode.getNodeName().equals("voedatum"))
					news.setDocDate(childNode.getTextContent());
				else if (childNode.getNodeName().equals("teasertext"))
					news.setTeaser(childNode.getTextContent());

			}
		}

		return news;
	}

	/**
	 * Extrahiert aus dem String ein DOM Element.
	 * 
	 * @param xml Der zu parsende xml String.
	 * @return Document als DOM Element.
	 */
	public Document getDomElement(String xml) {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Coalescing merges text and CDATA sections into one text node.
		dbf.setCoalescing(true);
		// Parsers that reject these features still parse; the exception is ignored.
		try {
			// Keine externen Entities auflösen.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// Parser unterstützt die Features nicht.
		}
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			// A null input gives an empty document, which appendTemplate and loadTemplate use as a
			// blank container.
			if (xml != null) {
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(xml));
				doc = db.parse(is);
			} else {
				doc = db.newDocument();
			}
		} catch (ParserConfigurationException e) {
			// Any configuration, parse or read failure returns null instead of throwing.
			return null;
		} catch (SAXException e) {
			return null;
		} catch (IOException e) {
			return null;
		}

		return doc;
	}

	/**
	 * Hängt je nach LtoHtml Attribute ein Template an den Body an.
	 * 
	 * @param news Das LtoHtml Objekt dessen HTML Quellcode ergänzt werden soll.
	 * @param context Context.
	 */
	public void appendTemplate(LtoHtml news, Context context) {
		// Every exception is swallowed. Since setHtml runs only at the end, a failure leaves news
		// with its previous HTML.
		try {

			Document template = loadTemplate(context);
			Document container = getDomElement(null);

			Element div = container.createElement("div");

			Element date = container.createElement("p");
			date.setAttribute("class", "date");
			date.setTextContent(news.getDocDate());
			div.appendChild(container.adoptNode(date));

			Element h1 = container.createElement("h1");
			h1.setTextContent(news.getTitle());
			div.appendChild(container.adoptNode(h1));

			Element h2 = container.createElement("h2");
			h2.setTextContent(news.getSubtitle());
			div.appendChild(container.adoptNode(h2));

			Element teaser = container.createElement("div");
			teaser.setAttribute("class", "news_single_view teasertext");
			teaser.setTextContent(news.getTeaser());
			div.appendChild(container.adoptNode(teaser));

			Element newstext = container.createElement("div");
			newstext.setAttribute("class", "news_single_view newstext");
			// The body is inserted into the serialized string afterwards, so markup in getHtml()
			// is not escaped as text.
			Element placeholder = container.createElement("bodytextplaceholder");
			newstext.appendChild(container.adoptNode(placeholder));
			div.appendChild(container.adoptNode(newstext));

			Node divContentAdopt = template.adoptNode(div);
			Node placeholderNode = template.getElementsByTagName("platzhalter")
					.item(0);
			placeholderNode.getParentNode().replaceChild(divContentAdopt,
					placeholderNode);

			String html = nodetoString(template, "UTF-8");
			html = html.replace("%%title%%", news.getTitle());
			// Title and body are inserted as they are, $ and backslash included.
			html = html.replace(
					"<bodytextplaceholder></bodytextplaceholder>",
					news.getHtml());

			news.setHtml(html);

		} catch (Exception e) {}
	}

	/**
	 * Wandelt ein <code>Document</code> in einen <code>String</code> um.
	 * 
	 * @param document <code>Document</code> das in <code>String</code>
	 *            umgewandelt werden soll.
	 * 
	 * @return Ergebnis das <code>Document</code> als <code>String</code>.
	 * 
	 * @throws TransformerException
	 */
	private String nodetoString(Document document, String encoding)
			throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance()
				.newTransformer();
		// remove Tags "<?xml ....?>"
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		// set Dokument as Source
		Source source = new DOMSource(document);
		StringWriter stringWriter = new StringWriter();
		// write to String
		// transformModus != textmodus !.
		transformer.transform(source, new StreamResult(stringWriter));
		// return String
		return stringWriter.getBuffer().toString();
	}

	/**
	 * Lädt das html Template aus assets heraus.
	 * 
	 * @return <code>Document</code> des Templates.
	 */
	private Document loadTemplate(Context context) throws IOException,
			ParserConfigurationException, SAXNotRecognizedException,
			SAXNotSupportedException, TransformerException {
		InputStream input = context.getAssets().open("html/template.html");
		InputSource inputSource = new InputSource(input);
		// Create New TagsoupParser.
		Parser tagSoupParser = new Parser();
		// Auschalten der überflüssigen Tags.
		tagSoupParser.setFeature(
				"http://www.ccil.org/~cowan/tagsoup/features/bogons-empty",
				false);
		tagSoupParser.setFeature("http://xml.org/sax/features/namespaces",
				false);
		// Empty document that receives the parsed template.
		Document templateDoc = getDomElement(null);
		// Bereinigt die Document.
		SAXSource source = new SAXSource(tagSoupParser, inputSource);
		DOMResult result = new DOMResult(templateDoc);
		// Transformiere mit Transformer .
		Transformer transformer = TransformerFactory.newInstance()
				.newTransformer();
		transformer.transform(source, result);
		input.close();
		return (Document) result.getNode();
	}
}
