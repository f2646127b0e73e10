/*
 * Supplies the rows of a ListView of case-report categories in one of two modes, specialities or
 * themes, which is fixed in the constructor. The mode picks the row layout, the colour of a
 * trailing filler row, how many rows get a title and which icon each position shows. The count is
 * one more than the list, so the last row is a blank spacer. Its height is derived from
 * SpecialitiesListFragment.fragmentHeight and the height of the first visible row. Icons are
 * mapped by position alone, so the list order must match the fixed order of the switch cases.
 */
package uk.org.bravefen.advice.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import uk.org.bravefen.advice.R;
import uk.org.bravefen.advice.reports.SpecialitiesListFragment;

public class MyCategoryAdapter extends BaseAdapter {
	
	/**
	 * Categories behind the rows, in display order; the constructor keeps the caller's list rather
	 * than copying it.
	 */
	List<CaseReportCategory> arrayList, mOriginalValues;
	LayoutInflater inflater;
	/**
	 * Height in pixels of the trailing spacer row; it is 0 until getView first derives it.
	 */
	int dummyHeight = 0;
	/**
	 * Stays true until a spacer height has been derived from a measured row, so that measurement
	 * happens only once.
	 */
	private boolean firstLoad;
	int reportType;
	/**
	 * Colour for the spacer row's tile, resolved once in the constructor.
	 */
	int dummyBg;
	/**
	 * Values for reportType: SPECIALITIES gives titles to 18 rows and a blue spacer, THEMES gives
	 * titles to 10 rows and an orange spacer.
	 */
	public static int SPECIALITIES = 0;
	public static int THEMES = 1;
		
	public MyCategoryAdapter(final Context context, List<CaseReportCategory> arrayList, final int reportType) {
		this.arrayList = arrayList;
		this.inflater = LayoutInflater.from(context);
		this.reportType = reportType;
		firstLoad = true;
		
		// Any reportType other than SPECIALITIES gets the orange spacer colour.
		if (reportType == SPECIALITIES) {
			dummyBg = context.getResources().getColor(R.color.mps_dark_blue);
		} else {
			dummyBg = context.getResources().getColor(R.color.mps_dark_orange);	
		}
	}

	@Override
	public int getCount() {
		// For example, 18 specialities give 19 rows, and the last one is the spacer.
		return arrayList.size()+1; //+1 for dummy row
	}

	@Override
	public CaseReportCategory getItem(int position) {
		return arrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The cast requires the adapter to be attached to a ListView; its count and first child
		// are read below.
		ListView mParent = (ListView) parent;
		ViewHolder holder = new ViewHolder();
		
		// A fresh row is inflated on every call instead of reusing convertView, and its holder is
		// attached as the tag.
		if (reportType == SPECIALITIES) {
			convertView = inflater.inflate(R.layout.specialities_list_item_activated_tyrell, null);
		} else if (reportType == THEMES) {
			convertView = inflater.inflate(R.layout.themes_list_item_activated_tyrell, null);
		}
		
		holder.icon = ((ImageView) convertView .findViewById(R.id.category_icon));
		holder.title = ((TextView) convertView.findViewById(R.id.category_title));
		holder.bg = ((LinearLayout) convertView.findViewById(R.id.list_item_bg));
		convertView.setTag(holder);
		
		if (reportType == SPECIALITIES) {

			// Only the first 18 positions get a title; an index past the list's end throws inside
			// the try, which is caught and printed, so the row keeps the layout's own text.
			if (position < 18) {
				try {
					holder.title.setText(arrayList.get(position).getTitle());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (reportType == THEMES) { 

			if (position < 10) {
				try {
					holder.title.setText(arrayList.get(position).getTitle());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		
		try {
            
            // dynamically assigned 
            if (firstLoad) {
    			// The spacer height is the fragment height minus half the first visible row, e.g.
    			// 1200 - 200/2 = 1100. While fragmentHeight is -1, a fallback of 1000 is used and
    			// firstLoad stays true, so the next call tries again. If no row is laid out yet,
    			// getChildAt returns null; the exception is caught and firstLoad stays true.
    			if (SpecialitiesListFragment.fragmentHeight != -1) {
    				int viewHeight = mParent.getChildAt(0).getHeight();
    				dummyHeight = (SpecialitiesListFragment.fragmentHeight - (viewHeight/2));
    				firstLoad = false;     			
              
        		} else {
        			dummyHeight = 1000;
    				
        		}
            }
            
            
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//If it's last position create dummy view
		if(position == mParent.getCount() - 1){

			// The last position becomes the spacer: a new row whose background layout is
			// dummyHeight tall, whose tile takes dummyBg and whose icon and title are hidden; this
			// view replaces the one built above.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dummyHeight);
			
			ViewHolder mHolder = new ViewHolder(); 
			
			if (reportType == SPECIALITIES) {
				convertView = inflater.inflate(R.layout.specialities_list_item_activated_tyrell, null);
			} else if (reportType == THEMES) {
				convertView = inflater.inflate(R.layout.themes_list_item_activated_tyrell, null);
			}
			
			mHolder.icon = ((ImageView) convertView .findViewById(R.id.category_icon));
			mHolder.title = ((TextView) convertView.findViewById(R.id.category_title));
			mHolder.tile = ((RelativeLayout) convertView.findViewById(R.id.list_tile));
			mHolder.bg = ((LinearLayout) convertView.findViewById(R.id.list_item_bg));
			mHolder.bg.setLayoutParams(params);
			
			mHolder.tile.setBackgroundColor(dummyBg);
			mHolder.icon.setVisibility(View.GONE);
			mHolder.title.setVisibility(View.GONE);
				 
		} 

		// The icon depends only on the position, so arrayList must be in the same order as these
		// cases; positions with no case keep the layout's default image.
		if (reportType == SPECIALITIES) {
			
			switch (position) {
			case 0:
				holder.icon.setImageResource(R.drawable.anaesthetics);
				break;
			case 1:
				holder.icon.setImageResource(R.drawable.cosmetic_surgery);
				break;
			case 2:
				holder.icon.setImageResource(R.drawable.dermatology);
				break;
			case 3:
				holder.icon.setImageResource(R.drawable.emergency_medicine);
				break;
			case 4:
				holder.icon.setImageResource(R.drawable.ent);
				break;
			case 5:
				holder.icon.setImageResource(R.drawable.general_medicine);
				break;
			case 6:
				holder.icon.setImageResource(R.drawable.general_practice);
				break;
			case 7:
				holder.icon.setImageResource(R.drawable.general_surgery);
				break;
			case 8:
				holder.icon.setImageResource(R.drawable.haematology);
				break;
			case 9:
				holder.icon.setImageResource(R.drawable.neurology);
				break;
			case 10:
				holder.icon.setImageResource(R.drawable.neurosurgery);
				break;
			case 11:
				holder.icon.setImageResource(R.drawable.ob_gyn);
				break;
			case 12:
				holder.icon.setImageResource(R.drawable.opthalmology);
				break;
			case 13:
				holder.icon.setImageResource(R.drawable.orthopaedics);
				break;
			case 14:
				holder.icon.setImageResource(R.drawable.paediatrics);
				break;
			case 15:
				holder.icon.setImageResource(R.drawable.psychology);
				break;
			case 16:
				holder.icon.setImageResource(R.drawable.radiology);
				break;
			case 17:
				holder.icon.setImageResource(R.drawable.urology);
				break;
			}
		} else if (reportType == THEMES) {
			
			switch (position) {
			case 0:
				holder.icon.setImageResource(R.drawable.communication);
				break;
			case 1:
				holder.icon.setImageResource(R.drawable.consent);
				break;
			case 2:
				holder.icon.setImageResource(R.drawable.diagnosis);
				break;
			case 3:
				holder.icon.setImageResource(R.drawable.equipment);
				break;
			case 4:
				holder.icon.setImageResource(R.drawable.investigations);
				break;
			case 5:
				holder.icon.setImageResource(R.drawable.medical_records);
				break;
			case 6:
				holder.icon.setImageResource(R.drawable.prescribing);
				break;
			case 7:
				holder.icon.setImageResource(R.drawable.professionalism);
				break;
			case 8:
				holder.icon.setImageResource(R.drawable.successful_defence);
				break;
			case 9:
				holder.icon.setImageResource(R.drawable.system_errors);
				break;
				
			}
		}
		
		
		return convertView;
	}

	/**
	 * Child views of one row, looked up once after inflation; tile is filled only for the spacer
	 * row.
	 */
	private class ViewHolder {
		
		ImageView icon;
		TextView title;
		LinearLayout bg;
		RelativeLayout tile;
	}
}
