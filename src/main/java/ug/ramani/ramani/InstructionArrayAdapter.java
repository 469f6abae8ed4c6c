/*
 * Adapts three parallel arrays into list rows. ArrayAdapter sizes the list from values, and
 * getView inflates the instruction_list layout per position, filling a heading, a caption and a
 * direction icon from the matching array slot.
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

public class InstructionArrayAdapter extends ArrayAdapter<String> 
{
  private final Context context;
  private final String[] values;
  private final String[] captions;
  private final Drawable[] icons;

  /**
   * values, captions and icons are read by the same index, so captions and icons must be at least
   * as long as values.
   */
  public InstructionArrayAdapter(Context context, String[] values, String[] captions, Drawable[] icons) 
  {
      super(context, R.layout.instruction_list, values);
      this.context = context;
      this.values = values;
      this.icons = icons;
      this.captions = captions;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) 
  {
      LayoutInflater inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // A fresh row is inflated on every call; convertView is not reused.
      View rowView = inflater.inflate(R.layout.instruction_list, parent, false);
      TextView heading = (TextView) rowView.findViewById(R.id.insHeading);
      TextView caption = (TextView) rowView.findViewById(R.id.insCaption);
      ImageView imageView = (ImageView) rowView.findViewById(R.id.insDirection);
      
      heading.setText(values[position]);
      caption.setText(captions[position]);

      imageView.setImageDrawable(icons[position]);

      return rowView;
  }
}
