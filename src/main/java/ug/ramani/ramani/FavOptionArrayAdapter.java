package ug.ramani.ramani;

import android.content.Context;

/**
 * Adapter for the option lists of places, contacts and groups.
 */
public class FavOptionArrayAdapter extends PlaceArrayAdapter {

	public FavOptionArrayAdapter(Context context, String[] options) {
		super(context, options, R.drawable.list);
	}
}
