/*
 * Parses an XML response from a stream into a ContentValues map keyed by element name. readInfo
 * builds a DOM with a lazily created, cached DocumentBuilder. It then passes each requested tag
 * through read and getNodeText, storing the text of the first matching element or null. The
 * document and the result map are instance fields that each call overwrites, so concurrent calls
 * on one parser would corrupt each other's state.
 */
package app.ifree.purchase;

import android.content.ContentValues;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * 
 * A parser of the data received from the Web Server
 */
public class DataParser implements IPurchasing {

	// ---------------------------------------------------------------------------------------------
	private ContentValues info;
	private Document document;
	private DocumentBuilder builder;
	/**
	 * Default tag set for the one-argument readInfo; a response missing any of these still parses,
	 * with that key mapped to null.
	 */
	private static final String[] TAGS = new String[] {TAG_PRICE, TAG_BODY, TAG_ID, TAG_PHONE, TAG_ERROR, TAG_COUNTRY, TAG_NO_SIM};

	// ---------------------------------------------------------------------------------------------
	/**
	 * Reads data from the stream
	 * 
	 * @param is stream to read
	 * @return data received from the stream
	 */
	public ContentValues readInfo(InputStream is){
		return readInfo(is, TAGS);
	}

	/**
	 * Reads the given tags from the stream
	 * 
	 * @param is stream to read
	 * @param tags names of the elements to read
	 * @return data received from the stream
	 */
	public ContentValues readInfo(InputStream is, String... tags){
		// Cleared first so that a failed call leaves no map from an earlier call in the field.
		this.info = null;
		
		boolean success = false;
		try{
			document = getBuilder().parse(is);
			info = new ContentValues();
			for(String s : tags ){
				read(s);
			}
			success = true;
		}catch(Exception ex){
			HackedLog.e(LOG_TAG, "DataParser.ReadInfo #1", ex);
		}finally{
			// The stream is closed here after both success and failure, so callers always get it
			// back closed.
			if (is != null)
				try{
					is.close();
				}catch(IOException ex){
					HackedLog.e(LOG_TAG, "DataParser.ReadInfo #2", ex);
				}
		}
		// Null on any failure, including a null builder or malformed XML; otherwise every
		// requested tag is a key, e.g. tags phone and error on <r><phone>123</phone></r> give
		// phone=123 and error=null.
		return (success) ? info : null;

	}// end ReadInfo ()
	
	// ---------------------------------------------------------------------------------------------
	private DocumentBuilder getBuilder(){
		// Built once per parser; if configuration fails, builder stays null, the next call
		// retries, and the null causes readInfo's parse call to throw and be caught.
		if (builder == null){
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try{
				builder = factory.newDocumentBuilder();
				builder.setErrorHandler(new ErrorHandler(){
					public void warning(SAXParseException exception) throws SAXException{
						HackedLog.e(LOG_TAG, "----- SAX Warning -----", exception);
					}

					public void error(SAXParseException exception) throws SAXException{
						HackedLog.e(LOG_TAG, "----- SAX Error -----", exception);
					}

					public void fatalError(SAXParseException exception) throws SAXException{
						HackedLog.e(LOG_TAG, "----- SAX Fatal error -----", exception);
					}
				});
				// never load external entities referenced by the received XML
				builder.setEntityResolver(new EntityResolver(){
					public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException{
						return new InputSource(new StringReader(""));
					}
				});
			}catch(ParserConfigurationException pce){
				HackedLog.e(LOG_TAG, "GetBuilder> ", pce);
			}
		}
		return builder;

	}// end GetBuilder ()

	// ---------------------------------------------------------------------------------------------
	private void read(String name){

		// Only the first element with this name counts; item(0) is null when none exists, and the
		// key is still stored with a null value.
		NodeList list = document.getElementsByTagName(name);
		Node node = list.item(0);

		info.put(name, getNodeText(node, name));

	}// end Read ()

	// ---------------------------------------------------------------------------------------------
	private String getNodeText(Node node, String nodeName){

		String ret = null;
		try{
			// Reads only the first child: a missing node or a node without children throws and is
			// logged, while an element as first child gives null without a warning.
			ret = node.getChildNodes().item(0).getNodeValue();
		}catch(Exception ex){
			if (node == null){
				HackedLog.w(LOG_TAG, "DataParser.getNodeText> Node <" + nodeName + "> not found");
			}else{
				HackedLog.w(LOG_TAG, "DataParser.getNodeText> Node <" + nodeName + "> does not contain any text");
			}
		}
		return ret;

	}// end GetNodeText ()

	// ---------------------------------------------------------------------------------------------

}
