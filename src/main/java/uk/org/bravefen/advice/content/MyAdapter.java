package uk.org.bravefen.advice.content;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import uk.org.bravefen.advice.R;

/**
 * The news list's adapter: one row a story, showing its title, filtered by title.
 */
public class MyAdapter extends ArrayAdapter<Factsheet> {

	public MyAdapter(Context context, List<Factsheet> values) {
		super(context, R.layout.factsheet_list_item_activated_tyrell, values);
	}
}
