package ug.ramani.ramani;

import android.content.Context;

/**
 * Adapter for the list of tracked devices.
 */
public class DeviceArrayAdapter extends PlaceArrayAdapter {

	public DeviceArrayAdapter(Context context, String[] devices) {
		super(context, devices, R.drawable.car);
	}
}
