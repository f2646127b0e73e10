package uk.org.bravefen.advice.content;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds a FactsheetSet from an RSS feed. Channel-level elements fill one
 * FactsheetDetails, and each item element appends a new Factsheet whose fields are filled by the
 * following tags.
 */
public class MPSHandler extends DefaultHandler {
	
	// rss feed object
	private FactsheetSet myFactSheetSet = null;
	
	// flags for the differnet feed types
	private boolean in_channel = false;
	private boolean in_item = false;
	
	// flags for channel data
	private boolean in_title = false;
	private boolean in_description = false;
	private boolean in_link = false;
	private boolean in_pubDate = false;
	private boolean in_generator = false;
	private boolean in_category = false;
	private boolean in_iTunesKeywords = false;
	
	// flags for item data
	private boolean in_I_title = false;
	private boolean in_I_description = false;
	private boolean in_I_link = false;
	private boolean in_I_guid = false;
	private boolean in_I_pubDate = false;
	private boolean in_I_category = false;
	private boolean in_I_iTunesKeywords = false;
	
	/**
	 * Text is collected here between tags, because characters() can deliver one element's text in
	 * several chunks. It is read and emptied only in endElement.
	 */
	private StringBuffer stringBuffer;
	
	
	public FactsheetSet getFactSheetSet() {
		return myFactSheetSet;
	}
	
	@Override
	public void startDocument() throws SAXException {

		// we will create a new object to populate
		myFactSheetSet = new FactsheetSet();
		
		// inits
		stringBuffer = new StringBuffer();		
	}
	
	@Override
	public void endDocument() throws SAXException {

	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		// Text before a start tag, such as indentation, belongs to no value.
		stringBuffer.setLength(0);

		// channel?
		if (localName.equals("channel")) {
			
			// The details object must exist before any channel child ends, since endElement writes
			// channel fields into it.
			myFactSheetSet.setFactSheetDetails(new FactsheetDetails()); // create a place for details
			in_channel = true;

		// is it an item?
		} else if (localName.equals("item")) {
			
			// we add a new factsheet
			myFactSheetSet.getFactSheet().add(new Factsheet()); 
			in_item = true;
			// Clearing in_channel at the first item sends later title, link and similar tags to
			// the item flags. in_channel is never set again, so channel tags after an item set no
			// flag.
			in_channel = false;
		
		// generator
		} else if (localName.equals("generator")) {
			
			// generator is always stored as channel data, whatever the current section.
			in_generator = true;
					
		// guid
		} else if (localName.equals("guid")) {
			
			// guid is always stored on the last factsheet, whatever the current section.
			in_I_guid = true;
			
		// title can be in channel of item
		} else if (localName.equals("title")) {
			
			if (in_channel) in_title = true;
			else if (in_item) in_I_title = true;
		
		// description can be in channel of item
		} else if (localName.equals("description")) {
			
			if (in_channel) in_description = true;
			else if (in_item) in_I_description = true;
			
			
		// link can be in channel of item
		} else if (localName.equals("link")) {
			
			if (in_channel) in_link = true;
			else if (in_item) in_I_link = true;
			
			
		// pubDate can be in channel of item
		} else if (localName.equals("pubDate")) {
			
			if (in_channel) in_pubDate = true;
			else if (in_item) in_I_pubDate = true;
			
			
		//category can be in channel of item
		} else if (localName.equals("category")) {
			
			if (in_channel) in_category = true;
			else if (in_item) in_I_category = true;
			
			
		// iTunesKeywords
		} else if (localName.equals("itunes:keywords")) {
			
			if (in_channel) in_iTunesKeywords = true;
			else if (in_item) in_I_iTunesKeywords = true;
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

		// we have all the required data from the characters method.
		// based on channel and item flags we need to assign the string to its position in the factSheet object
		String result = stringBuffer.toString();
		// The buffer is cleared at every start and end tag, so a value holds only the text since its
		// own start tag.
		stringBuffer.setLength(0); // reset
		
		// End of element.  Set the appropriate in_xxx flag as always 
		if (localName.equals("item")) {
			in_item = false;
		
		} else if (in_generator) {
			myFactSheetSet.getFactSheetDetails().setGenerator(result);
			in_generator = false;
		
		} else if (in_title) {
			myFactSheetSet.getFactSheetDetails().setTitle(result);
			in_title = false;
		
		} else if (in_description) {
			myFactSheetSet.getFactSheetDetails().setDescription(result);
			in_description = false;
	
		} else if (in_link) {
			myFactSheetSet.getFactSheetDetails().setLink(result);
			in_link = false;
			
		} else if (in_pubDate) {
			myFactSheetSet.getFactSheetDetails().setPubDate(result);
			in_pubDate = false;
		
		} else if (in_category) {
			myFactSheetSet.getFactSheetDetails().setCategory(result);
			in_category = false;
	
		} else if (in_iTunesKeywords) {
			myFactSheetSet.getFactSheetDetails().setITunesKeywords(result);
			in_iTunesKeywords = false;
			
		} else if (in_I_guid) {
			myFactSheetSet.getLastFactSheet().setGuid(result);
			in_I_guid = false;
			
		} else if (in_I_title) {
			myFactSheetSet.getLastFactSheet().setTitle(result);
			in_I_title = false;
			
		} else if (in_I_description) {
			myFactSheetSet.getLastFactSheet().setDescription(result);
			in_I_description = false;
			
		} else if (in_I_link) {
			myFactSheetSet.getLastFactSheet().setLink(result);
			in_I_link = false;
			
		} else if (in_I_pubDate) {
			myFactSheetSet.getLastFactSheet().setPubDate(result);
			in_I_pubDate = false;
			
		} else if (in_I_category) {
			myFactSheetSet.getLastFactSheet().setCategory(result);
			in_I_category = false;
			
		} else if (in_I_iTunesKeywords) {
			myFactSheetSet.getLastFactSheet().setITunesKeywords(result);
			in_I_iTunesKeywords = false;
		}
	}
	
	/**
	 * May be called several times for one text node, so chunks are appended rather than assigned.
	 */
	public void characters(char ch[], int start, int length) {
		stringBuffer.append(new String(ch, start, length));
	}
}
