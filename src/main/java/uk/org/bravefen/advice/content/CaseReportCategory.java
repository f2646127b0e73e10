package uk.org.bravefen.advice.content;

/**
 * A category of the specialities and themes tabs: its title and the DN of its feed.
 */
public class CaseReportCategory {

	private String title;
	private String link;

	public String getTitle() {
		return title;
	}

	public void setTitle(String newTitle) {
		this.title = newTitle;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String newLink) {
		this.link = newLink;
	}
}
