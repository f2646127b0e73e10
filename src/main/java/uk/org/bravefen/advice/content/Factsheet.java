/*
 * Plain holder for one item. Id, title, description, publication date and link can be set and
 * read, while guid, category and iTunes keywords can only be set. It is Serializable, so it can
 * travel in an Intent or Bundle.
 */
package uk.org.bravefen.advice.content;

import java.io.Serializable;

/**
 * One feed item, or one stored row of the factsheets, news or reports table.
 */
public class Factsheet implements Serializable {

	/**
	 * Kept fixed so serialized copies stay readable across compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * It is 0 until set. For stored rows it is the _id column.
	 */
	private long id;
	private String title = null;
	private String description = null;
	private String pubDate = null;
	private String link = null;
	private String guid = null;
	private String category = null;
	private String iTunesKeywords = null;

	public long getId() {
		return id;
	}

	public void setId(long newId) {
		this.id = newId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String newTitle) {
		this.title = newTitle;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String newDescription) {
		this.description = newDescription;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String newPubDate) {
		this.pubDate = newPubDate;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String newLink) {
		this.link = newLink;
	}

	public void setGuid(String newGuid) {
		this.guid = newGuid;
	}

	public void setCategory(String newCategory) {
		this.category = newCategory;
	}

	public void setITunesKeywords(String newITunesKeywords) {
		this.iTunesKeywords = newITunesKeywords;
	}

	/**
	 * The lists' ArrayAdapters show and filter each row by this text.
	 */
	@Override
	public String toString() {
		// Null for an item whose title was never set.
		return title;
	}
}
