/*
 * Parses XML from a file or a string once, in the constructor, and answers XPath queries as
 * strings against the root element. With manipulateDom the whole Document is kept and queried
 * through its current document element; otherwise only the root Element is kept. Parse and query
 * failures become CoreException. close drops the XPath and root references, after which queries
 * fail.
 */
package core.support;

import core.CoreException;

import java.io.File;
import java.io.FileReader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import core.util.FileUtils;

public class XmlReader {
	private String rootName;
	private Element rootElement;
	private XPath xpath;
	private FileReader fileReader;
	private StringReader stringReader;
	private String content;
	private Document document;
	/**
	 * Set once by the constructor; parse and evaluate both branch on it.
	 */
	private boolean useDom;

	/**
	 * Every public constructor runs this first, so the XPath object exists before parsing.
	 */
	private XmlReader() {
		setRootName("");
		setXpath(XPathFactory.newInstance().newXPath());
	}

	public XmlReader(File file) {
		this(file, false);
	}

	public XmlReader(File file, boolean manipulateDom) {
		this();
		setUseDom(manipulateDom);
		loadFile(file);
	}

	public XmlReader(String content) {
		this(content, false);
	}

	public XmlReader(String content, boolean manipulateDom) {
		this();
		setUseDom(manipulateDom);
		parse(content);
	}

	// Privativo
	private void loadFile(File file) {
		// The bytes are decoded with the platform's default charset.
		String content = new String(FileUtils.readBytes(file));
		parse(content);
	}

	private void parse(String content) {
		try {
			// Both branches parse the same string with the same builder. Only the DOM branch keeps a
			// Document; the other keeps the root Element that evaluate() queries.
			InputSource inputSource = new InputSource(new StringReader(content));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			try {
				// Turning off external entities stops the parser from loading entity content from
				// outside the given text; a parser that rejects these features still parses.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException oEx) {
				// Parser não suporta estes recursos
			}
			if (isUseDom()) {
				setDocument(factory.newDocumentBuilder().parse(inputSource));
				setRootName(getDocument().getDocumentElement().getTagName());
			} else {
				Node nodeElement = (Node) getXpath().evaluate("/*", factory.newDocumentBuilder().parse(inputSource), XPathConstants.NODE);
				setRootName(nodeElement.getNodeName());
				setRootElement((Element) nodeElement);
			}
			// Content is stored only after a successful parse; toString returns it.
			setContent(content);
		} catch (Exception oEx) {
			// Prints the stack trace, then rethrows with the cause's message and trace.
			oEx.printStackTrace();
			throw new CoreException(oEx.getMessage(), oEx.getStackTrace());
		}
	}

	/**
	 * Returns the string value of the expression, taken from the root Element in either mode. Any
	 * failure becomes a CoreException.
	 */
	public String evaluate(String expression) {
		try {
			if (isUseDom()) {
				return (String) getXpath().compile(expression).evaluate(getDocument().getDocumentElement(), XPathConstants.STRING);
			} else {
				return getXpath().evaluate(expression, getRootElement());
			}
		} catch (Exception oEx) {
			throw new CoreException(oEx.getMessage(), oEx.getStackTrace());
		}
	}

	/**
	 * Wraps the expression in count() and parses the result; with two item children under the
	 * root, count("item") gives 2.
	 */
	public int count(String nodeName) {
		return Integer.parseInt(evaluate("count(" + nodeName + ")"));
	}

	@Override
	public String toString() {
		return getContent() == null ? super.toString() : getContent();
	}

	// C/G/S
	private void setRootName(String rootName) {
		this.rootName = rootName;
	}

	private Element getRootElement() {
		return rootElement;
	}

	private void setRootElement(Element rootElement) {
		this.rootElement = rootElement;
	}

	private XPath getXpath() {
		return xpath;
	}

	private void setXpath(XPath xpath) {
		this.xpath = xpath;
	}

	private FileReader getFileReader() {
		return fileReader;
	}

	private void setFileReader(FileReader fileReader) {
		this.fileReader = fileReader;
	}

	/**
	 * Ignores errors from closing the readers. Afterwards xpath is null, so evaluate throws
	 * CoreException.
	 */
	public void close() {
		if (getFileReader() != null) {
			try {
				getFileReader().close();
			} catch (Exception oEx) {

			}
			setFileReader(null);
		}
		if (getStringReader() != null) {
			try {
				getStringReader().close();
			} catch (Exception oEx) {

			}
			setStringReader(null);
		}
		setXpath(null);
		setRootElement(null);
		setRootName(null);
	}

	/**
	 * Runs close when the object is collected and swallows any error.
	 */
	@Override
	protected void finalize() {
		try {
			close();
		} catch (Exception e1) {

		}
		try {
			try {
				super.finalize();
			} catch (Throwable e2) {
				e2.printStackTrace();
			}
		} catch (Exception e) {

		}
	}

	private StringReader getStringReader() {
		return stringReader;
	}

	private void setStringReader(StringReader stringReader) {
		this.stringReader = stringReader;
	}

	private String getContent() {
		return content;
	}

	private void setContent(String content) {
		this.content = content;
	}

	private boolean isUseDom() {
		return useDom;
	}

	private void setUseDom(boolean manipulateDom) {
		this.useDom = manipulateDom;
	}

	private Document getDocument() {
		return document;
	}

	private void setDocument(Document document) {
		this.document = document;
	}
}
