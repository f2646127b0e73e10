package uk.org.bravefen.advice.content;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import uk.org.bravefen.advice.R;

/**
 * The reports list's adapter. A row's id is the report's place in the list as it was when the
 * adapter was made (the category's _id order), which ReportsDetailFragment indexes, so a sort or
 * a filter doesn't send a tap to another report.
 */
public class ReportsAdapter extends ArrayAdapter<Factsheet> {

	private List<Factsheet> storedOrder;

	public ReportsAdapter(Context context, List<Factsheet> values) {
		super(context, R.layout.factsheet_list_item_activated_tyrell, values);
		storedOrder = new ArrayList<Factsheet>(values);
	}

	@Override
	public long getItemId(int position) {
		return storedOrder.indexOf(getItem(position));
	}
}
