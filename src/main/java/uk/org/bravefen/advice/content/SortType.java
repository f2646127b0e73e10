/*
 * Package-private integer codes selecting alphabetical or date sorting.
 */
package uk.org.bravefen.advice.content;

public class SortType {

	static final int ALPHA = 0;
	static final int DATE = 1;
}
