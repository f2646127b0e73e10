/*
 * Holds the text metadata of a whole parsed feed as getter/setter pairs, and every field stays
 * null until it is set. It is Serializable because its owning FactsheetSet is written to cache
 * files with ObjectOutputStream.
 */
package uk.org.bravefen.advice.content;

import java.io.Serializable;

public class FactsheetDetails implements Serializable{

	/**
	 * A fixed version lets cache files written earlier deserialize. Changing it makes those files
	 * fail with InvalidClassException, which GetAboutUs.getSaveFile catches and treats as no
	 * archive.
	 */
	private static final long serialVersionUID = 1L;

	private String title = null;
	private String description = null;
	private String link = null;
	private String pubDate = null;
	private String generator = null;
	private String category = null;
	private String iTunesKeywords = null;



	// Define getters and setters

	public String getTitle(){
		return title;
	}

	public void setTitle(String newTitle){
		this.title = newTitle;
	}

	public String getDescription(){
		return description;
	}

	public void setDescription(String newDescription){
		this.description = newDescription;
	}

	public String getLink(){
		return link;
	}

	public void setLink(String newLink){
		this.link = newLink;
	}

	public String getPubDate(){
		return pubDate;
	}

	public void setPubDate(String newPubDate){
		this.pubDate = newPubDate;
	}

	public String getGenerator(){
		return generator;
	}

	public void setGenerator(String newGenerator){
		this.generator = newGenerator;
	}

	public String getCategory(){
		return category;
	}

	public void setCategory(String newCategory){
		this.category = newCategory;
	}

	public String getITunesKeywords(){
		return iTunesKeywords;
	}

	public void setITunesKeywords(String newITunesKeywords){
		this.iTunesKeywords = newITunesKeywords;
	}
}
