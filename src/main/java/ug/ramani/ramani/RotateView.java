package ug.ramani.ramani;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the map and turns it by the heading, so that the direction of travel points up. Its
 * children are laid out as a square of the screen's diagonal, centred, so that the turned map
 * still covers the screen.
 */
public class RotateView extends ViewGroup {

	private float heading = 0;

	public RotateView(Context context) {
		super(context);
	}

	public void setHeading(float heading) {
		this.heading = heading;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(-heading, getWidth() * 0.5f, getHeight() * 0.5f);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int side = (int) Math.hypot(width, height);
		int spec = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(spec, spec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int left = (getWidth() - child.getMeasuredWidth()) / 2;
			int top = (getHeight() - child.getMeasuredHeight()) / 2;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}
}
