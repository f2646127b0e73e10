package uk.org.bravefen.advice.content;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

 /**
  * Parses an RSS feed into a FactsheetSet, from a URL or from a string. The URL is used when both
  * are given.
  */
 public class ParseIt {
	
	 FactsheetSet fss;
	
	public ParseIt(URL url, String rssDoc) {

		try {

			/* Get a SAXParser from the SAXPArserFactory. */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// MPSHandler matches local names, which only a namespace-aware parser reports.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();

			/* Get the XMLReader of the SAXParser we created. */
			XMLReader xr = sp.getXMLReader();

			/* Do not resolve external entities where the parser supports turning them off. */
			try {
				// A parser that doesn't support a feature throws here. The exception is ignored
				// and parsing continues.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (Exception e) {
			}
			try {
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
			}
			
			/* Create a new ContentHandler for out Handler class. */
			MPSHandler mHandler = new MPSHandler();
			
			
			/* Set the ContentHandler of the XMLReader. */
			xr.setContentHandler(mHandler);

			if (url != null) {
				
				try (InputStream in = url.openStream()) {
					InputSource is = new InputSource(in);
					is.setEncoding("UTF-8");
					xr.parse(is);
				}
				
				fss = mHandler.getFactSheetSet();
	
			// this will be for already instantiated
			} else if (rssDoc != null) {
				
				// A character stream is already decoded, so the encoding set on this source
				// doesn't affect how the text is read.
				InputSource s = new InputSource( new StringReader( rssDoc ) );
				s.setEncoding("UTF-8");
				xr.parse(s);
				
				fss = mHandler.getFactSheetSet();
			
			} else {
				fss = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Null when neither input is given or when any step of parsing throws.
	 */
	public FactsheetSet getFactSheetSet(){
		return fss;
	}
 }
