package de.torsazo.util;

import android.content.Context;

import de.torsazo.beans.LtoHtml;
import de.torsazo.exceptions.LtoNewsParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.ccil.cowan.tagsoup.Parser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Singleton that turns paginated article HTML into one LtoHtml, embedded in the asset template.
 * Every method works on the DocumentBuilder, XPath and TransformerFactory held in the static
 * fields.
 */
@SuppressWarnings("hiding")
public class LtoHtmlParser {

    // XPath Ausdrücke
    public static final String XPATH_PAGE_INDEX = "//span[@class='rte_pagination_index']";
    public static final String XPATH_DATE = "//p[@class='date']";
    public static final String XPATH_H1 = "//div[@class='news_single_view']/h1";
    public static final String XPATH_H2 = "//div[@class='news_single_view']/h2";
    public static final String XPATH_TEASERTEXT = "//div[@class='news_single_view']/div[@class='teasertext']";
    public static final String XPATH_NEWSTEXT = "//div[@class='news_single_view']/div[@class='newstext']";
    /**
     * Matches the layout createPageOne produces. The template's news_single_view div holds the
     * placeholder, which is replaced by div.content, and the newstext div sits inside that.
     */
    public static final String XPATH_NEWSTEXT_OFFLINE = "//div[@class='news_single_view']/div[@class='content']/div[@class='newstext']";

    private static DocumentBuilder _documentBuilder;
    private static XPath _xPathCreator;
    private static TransformerFactory _transformerFactory;

    private static LtoHtmlParser _ltoParser;

    /**
     * Assigns the static fields, so every caller of getInstance shares the same builder and XPath
     * objects.
     */
    private LtoHtmlParser() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Instance to Create XPATH objects.
        _xPathCreator = XPathFactory.newInstance().newXPath();
        // Instance to Create Transfomer.
        _transformerFactory = TransformerFactory.newInstance();
        // Create Builder for Documents
        _documentBuilder = factory.newDocumentBuilder();
    }

    /**
     * Creates the instance on first use. Later calls return the same object.
     */
    public static LtoHtmlParser getInstance() throws ParserConfigurationException {
        if (_ltoParser == null) {
            _ltoParser = new LtoHtmlParser();
        }
        return _ltoParser;
    }

    /**
     * Ermittelt die Anzahl der Seiten für eine HTML-Datei.
     * 
     * @param html Der HTML-Quelltext der ersten Seite des Dokumentes als
     *            {@link String}.
     * 
     * @return Die Anzahl der Seite für einen Artikel, 0 wenn keine
     *         Paginierung gefunden wurde.
     */
    public int getPageCount(String html) throws SAXNotSupportedException, SAXNotRecognizedException,
            TransformerException, XPathExpressionException, LtoNewsParseException {

        // Parsen mit Tagsoup!
        Document doc = parseTagSoup(new InputSource(new StringReader(html)),
                _documentBuilder.newDocument());
        // Reset Document Builder
        _documentBuilder.reset();
        // Bereite XPATH Ausdruck vor.
        _xPathCreator.reset();
        Node node = (Node) _xPathCreator.compile(XPATH_PAGE_INDEX).evaluate(doc, XPathConstants.NODE);

        if (node != null) {
            // find out page count as String.
            String pageIndex = node.getTextContent();
            // Delete numbers before '/'
            String lastPage = pageIndex.substring(pageIndex.lastIndexOf("/") + 1, pageIndex.length());
            // Takes the text after the last slash, so "1/3" gives 3. Text without a slash is
            // parsed whole, because lastIndexOf returns -1 and +1 gives 0. "1 / 3" leaves " 3",
            // which parseInt rejects.
            try {
                // return number of the page
                return Integer.parseInt(lastPage);
            } catch (NumberFormatException nfe) {
                // The NumberFormatException is not kept as the cause.
                throw new LtoNewsParseException("Parse String to int faild.");
            }
        }
        // returns 0 if no "rte_pagination_index" was found
        return 0;
    }

    /**
     * Nutzt die {@code createPageOne(String html)} Methode ohne die
     * Paginierungstags herauszufiltern.
     * 
     * @param html Der HTML-Quelltext der ersten Seite des Dokumentes als
     *            {@link String}.
     * @param context Context für die Activity.
     * @return Ein {@link LtoHtml} Objekt.
     */
    public LtoHtml createPageOne(String html, Context context) throws XPathExpressionException,
            ParserConfigurationException, IOException, SAXException, TransformerException,
            LtoNewsParseException {
        // With delete false, pagination boxes inside newstext stay in the output.
        return createPageOne(html, context, false);
    }

    /**
     * Entfernt <code>HTML</code> Tags und erzeugt ein <code>Dokument</code> aus
     * den Resultaten. Ebenso wird das <code>Template</code> geladen und
     * entfernt die Paginierungstags.
     * 
     * @param html Der HTML-Quelltext der ersten Seite des Dokumentes als
     *            {@link String}.
     * 
     * @param delete boolean wert zum Filtern der Paginierungstags.
     * 
     * @return Ein {@link LtoHtml} Objekt.
     * 
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws SAXException
     * @throws NullPointerException
     * @throws XPathExpressionException
     * 
     * @see {@link LtoHtmlParser#loadTemplate(Context)}
     * 
     */
    public LtoHtml createPageOne(String html, Context context, boolean delete)
            throws XPathExpressionException, ParserConfigurationException, IOException,
            SAXException, TransformerException, LtoNewsParseException {

        // Template laden
        Document t = loadTemplate(context);

        // Rohdaten html als dom basic document.
        Document document_html = parseTagSoup(new InputSource(new StringReader(html)),
                _documentBuilder.newDocument());
        // Rohdaten html als dom bereinigtes document.
        _documentBuilder.reset();
        // Empty target document that receives the nodes moved out of document_html.
        Document document_content = _documentBuilder.newDocument();
        // Reset Document builder
        _documentBuilder.reset();

        // HTML Container
        Element divContent = document_content.createElement("div");
        // The class "content" is the middle step XPATH_NEWSTEXT_OFFLINE expects between
        // news_single_view and newstext.
        divContent.setAttribute("class", "content");
        document_content.appendChild(divContent);

        LtoHtml htmlObj = new LtoHtml();

        // Datum suchen, entfernen und ins LtoHtml Objekt setzten.
        _xPathCreator.reset();
        // Date, h1, h2 and teaser must all exist. A missing one makes evaluate return null and the
        // getTextContent call throw NullPointerException.
        Node node = (Node) _xPathCreator.compile(XPATH_DATE).evaluate(document_html,
                XPathConstants.NODE);
        String date = node.getTextContent();
        htmlObj.setDocDate(date);
        // adoptNode detaches the node from document_html, so it is moved, not copied. The order of
        // the appends fixes the output order: date, h1, h2, teaser, newstext.
        divContent.appendChild(document_content.adoptNode(node));

        // Titel(h1) suchen, entfernen und in das LtoHtml Objekt setzten.
        _xPathCreator.reset();
        node = (Node) _xPathCreator.compile(XPATH_H1).evaluate(document_html, XPathConstants.NODE);
        String h1 = node.getTextContent();
        htmlObj.setTitle(h1);
        divContent.appendChild(document_content.adoptNode(node));

        // Dachzeile(h2) suchen, entfernen und in das LtoHtml Objekt setzten.
        _xPathCreator.reset();
        node = (Node) _xPathCreator.compile(XPATH_H2).evaluate(document_html, XPathConstants.NODE);
        String dachzeile = node.getTextContent();
        htmlObj.setSubtitle(dachzeile);
        divContent.appendChild(document_content.adoptNode(node));

        // Teasertext entfernen und in das LtoHtml Objekt setzten.
        _xPathCreator.reset();
        node = (Node) _xPathCreator.compile(XPATH_TEASERTEXT).evaluate(document_html,
                XPathConstants.NODE);
        String teaser = node.getTextContent();
        htmlObj.setTeaser(teaser);
        divContent.appendChild(document_content.adoptNode(node));

        // Newscontent(div) suchen und entferne andere dokumente
        _xPathCreator.reset();
        node = (Node) _xPathCreator.compile(XPATH_NEWSTEXT).evaluate(document_html,
                XPathConstants.NODE);
        // Only with delete set are the children copied one by one so pagination boxes can be left
        // behind.
        if (delete) {
            // Falls das Delete Flag gesetzt ist werde die Paginierungstags
            // herausgefiltert.
            Element divContentNewsText = document_content.createElement("div");
            divContentNewsText.setAttribute("class", "newstext");
            NodeList nl = node.getChildNodes();
            // nl is live, so moving a child shrinks it and i-- re-reads the same index. Example
            // with [p, box, p]: i=0 moves p and the list is [box, p]. The box is skipped, so i=1
            // moves the second p and leaves [box].
            for (int i = 0; i < nl.getLength(); i++) {
                // Aktueller Node.
                Node curNode = nl.item(i);
                if (!evilNode(curNode)) {
                    // Wenn nicht ein bösen Node ist...
                    document_content.adoptNode(curNode);
                    divContentNewsText.appendChild(curNode);
                    // Node wurde aus der Liste entfernt, Index bleibt stehen.
                    i--;
                }
            }
            divContent.appendChild(divContentNewsText);
            // In document einhängen.
        } else {
            // Moves the whole newstext div, pagination boxes included.
            divContent.appendChild(document_content.adoptNode(node));
        }

        // output
        // Stammelement einhängen
        Node divContentAdopt = t.adoptNode(divContent);
        // Platzhalternode.
        Node placeholderNode = t.getElementsByTagName("platzhalter").item(0);
        // return the parent node and replace the placeholder node with the new
        // divContentAdopt.
        placeholderNode.getParentNode().replaceChild(divContentAdopt, placeholderNode);
        // output as html
        html = nodetoString(t, "UTF-8");

        // The title is inserted as it is, $ and backslash included.
        htmlObj.setHtml(html.replace("%%title%%", htmlObj.getTitle()));
        return htmlObj;

    }

    /**
     * Iteriere über alle Inhalte in der div "newstext" und erzeuge ein Objekt
     * fertig, zur Präsentation für Webview.
     * 
     * @param pages Eine {@link List} mit der Rohdaten der <code>HTML</code>
     *            Seiten
     * @param divPage1 Ein {@link LtoHtml} Objekt der Seite 1.
     * 
     * @return {@link LtoHtml} Objekt mit allen <code>newstext</code> div´s .
     * 
     * @throws NullPointerException
     * @throws TransformerException
     * @throws SAXNotRecognizedException
     * @throws SAXNotSupportedException
     */
    public LtoHtml createPageN(List<String> pages, LtoHtml divPage1, Context context)
            throws SAXNotSupportedException, SAXNotRecognizedException, TransformerException,
            XPathExpressionException, LtoNewsParseException {

        // Rohdaten der ersten Seite als dom basic document.
        Document document_content = parseTagSoup(
                new InputSource(new StringReader(divPage1.getHtml())),
                _documentBuilder.newDocument());

        _documentBuilder.reset();

        // Guck mal ob der Newstext div schon da ist.
        _xPathCreator.reset();
        // Must find the newstext div built by createPageOne. Content from all later pages is
        // appended to it in list order.
        Node node_html = (Node) _xPathCreator.compile(XPATH_NEWSTEXT_OFFLINE).evaluate(
                document_content, XPathConstants.NODE);

        // An empty list returns page one re-serialized, with no content added.
        for (String html : pages) {
            // Rohdaten html als dom basic document.
            Document document_html = parseTagSoup(new InputSource(new StringReader(html)),
                    _documentBuilder.newDocument());
            // Reset Document Builder
            _documentBuilder.reset();

            // Newscontent(div) suchen und entferne andere dokumente
            _xPathCreator.reset();
            Node node_page = (Node) _xPathCreator.compile(XPATH_NEWSTEXT).evaluate(document_html,
                    XPathConstants.NODE);
            // Every page must contain newstext. One page without it fails the whole merge.
            if (node_page != null) {
                NodeList nodeList = node_page.getChildNodes();
                // Same live list as in createPageOne: moved nodes drop out, so the index only
                // advances past pagination boxes.
                for (int i = 0; i < nodeList.getLength(); i++) {

                    Node curNode = nodeList.item(i);
                    if (!evilNode(curNode)) {
                        // Wenn nicht ein böser Node ist...
                        document_content.adoptNode(curNode);
                        node_html.appendChild(curNode);
                        // Node wurde aus der Liste entfernt, Index bleibt stehen.
                        i--;
                    }
                }
            } else {
                // Falls der Node nicht gefunden wurde.
                throw new LtoNewsParseException("Content XPATH_NEWSTEXT expected.");
            }

        }
        // output as html
        String html = nodetoString(document_content, "UTF-8");
        // divPage1 itself is changed and returned.
        divPage1.setHtml(html);
        return divPage1;
    }

    /**
     * Über die <code>div</code> Eigenschaften ermittelt übp die Methode die
     * Paginierungstags, um diese zu filtern.
     * 
     * @param node Der Node der verwendet werden soll.
     * 
     * @return true wenn Node nicht erlaubt.
     */
    private boolean evilNode(Node node) {
        // check if node is a div.
        if ("div".equals(node.getNodeName())) {
            // get attributes
            NamedNodeMap attribute_list = node.getAttributes();
            for (int x = 0; x < attribute_list.getLength(); x++) {

                Node n = attribute_list.item(x);

                // The class value must equal "rte_pagination_box" exactly. A div with further
                // classes in the same attribute is kept.
                if ("class".equals(n.getNodeName())
                        && "rte_pagination_box".equals(n.getTextContent())) {
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * Luade html Template aus assets heraus.
     * 
     * @return <code>Document</code> des Templates.
     */
    private Document loadTemplate(Context context) throws IOException,
            ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException,
            TransformerException {
        // The template must contain a platzhalter element, which createPageOne replaces with the
        // article content.
        InputStream input = context.getAssets().open("html/template.html");
        InputSource inputSource = new InputSource(input);
        // Create New TagsoupParser.
        Parser tagSoupParser = new Parser();
        // Auschalten der überflüssigen Tags.
        tagSoupParser.setFeature("http://www.ccil.org/~cowan/tagsoup/features/bogons-empty", false);
        // With namespaces off, elements carry no namespace, so unprefixed names such as
        // platzhalter and the //div expressions match them.
        tagSoupParser.setFeature("http://xml.org/sax/features/namespaces", false);
        // Create new Dokument.
        Document templateDoc = _documentBuilder.newDocument();
        // Bereinigt die Document.
        SAXSource source = new SAXSource(tagSoupParser, inputSource);
        DOMResult result = new DOMResult(templateDoc);
        // Transformiere mit Transformer .
        Transformer transformer = _transformerFactory.newTransformer();
        // An identity transform drives the TagSoup parse and writes the result into templateDoc.
        transformer.transform(source, result);
        input.close();
        // Reset Document builder
        _documentBuilder.reset();
        return (Document) result.getNode();
    }

    /**
     * Parst den HTML Inhalt in ein gültiges Dokument.
     * 
     * @param inSource Die HTML-Quelle als {@link InputSource}.
     * @param document Das Ziel-<code>Document</code>.
     * 
     * @return HTML als {@link Document}
     * 
     * @throws TransformerFactoryConfigurationError
     * @throws TransformerException
     */
    private Document parseTagSoup(InputSource inSource, Document document)
            throws TransformerFactoryConfigurationError, TransformerException,
            SAXNotRecognizedException, SAXNotSupportedException {

        // Create New TagsoupParser.
        Parser tagSoupParser = new Parser();
        // With bogons-empty off, unknown elements such as platzhalter are not forced to be empty.
        tagSoupParser.setFeature("http://www.ccil.org/~cowan/tagsoup/features/bogons-empty", false);
        tagSoupParser.setFeature("http://xml.org/sax/features/namespaces", false);

        // Bereinigt die Document.
        SAXSource source = new SAXSource(tagSoupParser, inSource);
        // Writes into the document the caller passes; callers hand in a fresh one from the shared
        // builder.
        DOMResult result = new DOMResult(document);
        // Transformiere mit Transformer .
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.transform(source, result);
        return (Document) result.getNode();
    }

    /**
     * Wandelt ein <code>Document</code> in einen <code>String</code> um.
     * 
     * @param document <code>Document</code> das in <code>String</code> umgewandelt
     *            werden soll.
     * 
     * @return Ergebnis das <code>Document</code> als <code>String</code>.
     * 
     * @throws TransformerException
     */
    private String nodetoString(Document document, String encoding) throws TransformerException {
        // Gets a new factory on each call rather than using _transformerFactory.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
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
     * Entfernt alle <code><img ...></code> Tags aus einen
     * <code>String</code>.
     * 
     * @param html Der <code>String</code> indem sich das Tag befinden
     *            können.
     * 
     * @return Der <code>String</code> ohne, <code><img ...></code>
     *         Tags.
     */
    @SuppressWarnings("unused")
    private String deleteImg(String html) {
        return html.replaceAll("(?s)<img.+?/>|<img.+?>", "");
    }

}
