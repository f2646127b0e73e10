/*
 * Robolectric tests of FactsheetDataSource on the app's database. describe turns rows into "id
 * title" strings, so ids and order are checked in one comparison.
 */
package uk.org.bravefen.advice;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.org.bravefen.advice.content.Factsheet;

@RunWith(RobolectricTestRunner.class)
public class FactsheetDataSourceTest {

	private FactsheetDataSource data;

	@Before
	public void open() {
		data = new FactsheetDataSource(RuntimeEnvironment.getApplication());
		data.open();
	}

	@After
	public void close() {
		data.close();
	}

	private static List<String> describe(List<Factsheet> rows) {
		List<String> described = new ArrayList<String>();
		for (Factsheet row : rows) {
			described.add(row.getId() + " " + row.getTitle());
		}
		return described;
	}

	@Test
	public void rowsComeInIdOrderATitleKeepsOnlyItsOwnRowAndIdsRestartAfterDeleteAll() {
		data.createFactsheet("Old one", "d", "p", "l");
		// The old row had _id 1, and the recreated table hands out 1 again.
		data.deleteAllFactsheets();
		data.createFactsheet("Retaining medical records", "d", "p", "l");
		data.createFactsheet("Consent to treatment", "d", "p", "l");
		data.createFactsheet("Medical records", "d", "p", "l");

		assertEquals(Arrays.asList("1 Retaining medical records", "2 Consent to treatment", "3 Medical records"),
				describe(data.getAllFactsheets(null)));
		// Only an equal title matches: "Retaining medical records" contains the words but is not
		// kept.
		assertEquals(Arrays.asList("3 Medical records"), describe(data.getAllFactsheets("Medical records")));
	}

	@Test
	public void deletingACategorysReportsKeepsTheOtherCategories() {
		data.createReport("Awareness", "d", "p", "l", "Anaesthetics");
		data.createReport("A consent dispute", "d", "p", "l", "Consent");
		// Delete keeps the table, so the highest id is still 2 and the next Anaesthetics row gets
		// 3.
		data.deleteAllReports("Anaesthetics");
		data.createReport("Airway check", "d", "p", "l", "Anaesthetics");

		assertEquals(Arrays.asList("3 Airway check"), describe(data.getAllReports("Anaesthetics", null, false)));
		// "%" matches every category, giving both rows in _id order.
		assertEquals(Arrays.asList("2 A consent dispute", "3 Airway check"), describe(data.getAllReports("%", null, true)));
		data.createNews("Airway check", "d", "p", "l");
		// getAllContent puts news rows before reports, and a null category keeps every report.
		// Each id comes from its own table.
		assertEquals(Arrays.asList("1 Airway check", "3 Airway check"), describe(data.getAllContent("Airway check", null, false)));
	}
}
