/*
 * Turns an array of names into list rows: each row inflates the instruction_list layout, shows one
 * name as its heading, hides the caption and shows the icon chosen at construction, which the
 * two-argument constructor sets to the pin.
 */
package ug.ramani.ramani;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Adapter for the lists of names shown in dialogs (places, options, devices): one row per name,
 * each with the same icon.
 */
public class PlaceArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final String[] values;
	private final int icon;

	public PlaceArrayAdapter(Context context, String[] values) {
		this(context, values, R.drawable.pin);
	}

	public PlaceArrayAdapter(Context context, String[] values, int icon) {
		// The array handed to ArrayAdapter sets the row count, so each position passed to getView
		// indexes values.
		super(context, R.layout.instruction_list, values);
		this.context = context;
		this.values = values;
		this.icon = icon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.instruction_list, parent, false);
		TextView heading = (TextView) rowView.findViewById(R.id.insHeading);
		heading.setText(values[position]);
		// Rows carry only a name, so the caption view is hidden rather than left empty.
		rowView.findViewById(R.id.insCaption).setVisibility(View.GONE);
		((ImageView) rowView.findViewById(R.id.insDirection)).setImageResource(icon);
		return rowView;
	}
}
