package ug.ramani.ramani;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * This adapter is used to display the main menu of the application. It
 * provides the system with the options that that the user may select from. 
 */
public class MenuArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final String[] values;
	private final Drawable[] icons;
	private final String [] captions;
	
	/**
	 * The constructor takes in the information that the user will display.
	 * 
	 * @param context - The context on which the menu was called.
	 * @param values - The names of the entries that will be clicked on.
	 * @param captions - Details about the entries that are selected
	 * @param icons - The icons that will be used to represent the entries
	 * 
	 * **/
	public MenuArrayAdapter(Context context, String[] values, String[] captions, Drawable[] icons) {
		super(context, R.layout.lv_layout, values);
		this.context = context;
		this.values = values;
		this.icons = icons;
		this.captions = captions;
	}
	
	/**
	 * This method is called once for each of the entries that one wants to 
	 * be rendered in the list. 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.lv_layout, parent, false);
		
		// retrieve the items
		TextView textView = (TextView) rowView.findViewById(R.id.tv_title);
		TextView textCap = (TextView)rowView.findViewById(R.id.tv_caption);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.iv_logo);
		
		// set up the items
				// set up list item texts and icons
				textView.setText(values[position]);
				textCap.setText(captions[position]);
				
				// set the icon
				imageView.setImageDrawable(icons[position]);
		
		return rowView;
	}
}
