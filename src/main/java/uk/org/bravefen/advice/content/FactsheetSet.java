/*
 * Pairs the feed-level details with the ordered list of parsed Factsheet items, and is serialized
 * whole into cache files.
 */
package uk.org.bravefen.advice.content;

import java.io.Serializable;
import java.util.ArrayList;

public class FactsheetSet implements Serializable {
	
	private static final long serialVersionUID = 1L;

	//Define private variables

	private FactsheetDetails myFactSheetDetails = null;
	private ArrayList<Factsheet> myFactSheets;
	
	
	public FactsheetSet() {
		myFactSheets = new ArrayList<Factsheet>();
	}
	
	public FactsheetDetails getFactSheetDetails () {
		return myFactSheetDetails;
	}
	
	public void setFactSheetDetails (FactsheetDetails mySheetDetails) {
		this.myFactSheetDetails = mySheetDetails;
	}
	
	/**
	 * Returns the internal list itself, not a copy, so changes a caller makes show up in this set.
	 */
	public ArrayList<Factsheet> getFactSheet() {
		return myFactSheets;
	}
	
	public Factsheet getLastFactSheet () {
		// Throws IndexOutOfBoundsException on an empty list, since size()-1 is then -1.
		return myFactSheets.get(myFactSheets.size()-1);
	}

}
