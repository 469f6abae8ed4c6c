/*
 * Builds each row of a list from three parallel lists read at the same position: heading text,
 * caption text and an icon. Only the headings go to ArrayAdapter, so the row count follows that
 * list. The captions and icons lists must be at least as long, or getView throws.
 */
package ug.ramani.ramani;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for the custom list items on the route instructions screen
 */
public class MasterlistArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final ArrayList<String> values;
	private final ArrayList<Drawable> icons;
	private final ArrayList<String> captions;
	
	public MasterlistArrayAdapter(Context context, ArrayList<String> values, ArrayList<String> captions, ArrayList<Drawable> icons) {
		super(context, R.layout.instruction_list, values);
		this.context = context;
		this.values = values;
		this.icons = icons;
		this.captions = captions;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is not reused, so every call inflates a fresh row; passing false leaves
		// attaching the row to the list.
		View rowView = inflater.inflate(R.layout.instruction_list, parent, false);
		
		// retrieve the items
		TextView textView = (TextView) rowView.findViewById(R.id.insHeading);
		TextView textCap = (TextView)rowView.findViewById(R.id.insCaption);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.insDirection);
		
		// set up the items
				// set up list item texts and icons
				textView.setText(values.get(position));
				// An IndexOutOfBoundsException is thrown here when captions is shorter than
				// values.
				textCap.setText(captions.get(position));
				
				// set the icon
				imageView.setImageDrawable(icons.get(position));
		
		return rowView;
	}
}
