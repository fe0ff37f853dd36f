/*
 * A scrollable, pinch-aware view. One-finger drags move a content offset (shiftX, shiftY). A
 * release that moved less than tapDiff on both axes counts as a tap and is reported in content
 * coordinates. A two-finger gesture that ends with the finger spacing changed by more than 10
 * pixels fires away or closer. Drawing is handed to the draw task together with the canvas. Every
 * callback is a Task that callers set, and any left null is simply skipped.
 */
package music.riff.studio;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

public class BigCanvas extends View
{
//-------------------------------- 	Constructors

	public BigCanvas(Context context)
	{
		super(context);
	}
	
	public BigCanvas(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public BigCanvas(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

//-------------------------------- 	Associated data

	private int realWidth = 0;
	private int realHeight = 0;

	private int lastEventX = 0;
	private int lastEventY = 0;

	public int shiftX = 0;
	public int shiftY = 0;
	private int prevShiftX = 0;
	private int prevShiftY = 0;
	/**
	 * Pixel threshold: if the total offset change stays below this on both axes, the release is
	 * treated as a tap rather than a drag.
	 */
	private int tapDiff = 8;

	private int innerWidth = 200;
	private int innerHeight = 200;

	private Task drag = null;
	public Task closer = null;
	public Task away = null;
	private Task tap = null;
	private Task draw = null;

//-------------------------------- 	Aux
	
	public void innerSize(int w, int h)
	{
		innerWidth = w;
		innerHeight = h;
		invalidate();
	}
	
	public void realSize(int w, int h)
	{
		realWidth = w;
		realHeight = h;
		invalidate();
	}
	
	public void tap(Task nn)
	{
		tap = nn;
	}

	public void draw(Task nn)
	{
		draw = nn;
	}

	public void drag(Task nn)
	{
		drag = nn;
	}

	public int shiftX()
	{
		return shiftX;
	}

	public int shiftY()
	{
		return shiftY;
	}

	/**
	 * Unlike the release path in onTouchEvent, this sets the offset without clamping it to the
	 * allowed range.
	 */
	public void shift(int xx, int yy)
	{
		shiftX = xx;
		shiftY = yy;
		super.invalidate();
	}

//-------------------------------- 	Multi touch
	
	final int NONE = 0;
	final int MOVE = 1;
	final int ZOOM = 2;
	int dragMode = NONE;
	
	private float preSpacing;
	private float lastSpacing;
	
	/**
	 * Euclidean distance between two pointers; for example, (0,0) and (3,4) give 5.
	 */
	float spacing(float x0, float y0, float x1, float y1)
	{
		float x = x0 - x1;
		float y = y0 - y1;
		return FloatMath.sqrt(x * x + y * y);
	}
	
//-------------------------------- 	Listeners

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
		{
			// The offset at touch-down is kept so ACTION_UP can judge tap versus drag from the
			// whole travel, not just the last step.
			prevShiftX = shiftX;
			prevShiftY = shiftY;
			lastEventX = (int) event.getX();
			lastEventY = (int) event.getY();
			dragMode = MOVE;
		}
		else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE)
		{
			if (event.getPointerCount() > 1)
			{
				// The first two-pointer move records the starting spacing, and later moves only
				// update lastSpacing, so the comparison at release spans the whole pinch.
				if (dragMode != ZOOM)
				{
					preSpacing = spacing(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
					lastSpacing = preSpacing;
				}
				else
				{
					lastSpacing = spacing(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
				}
				dragMode = ZOOM;
			}
			
			// Once ZOOM is set it stays until ACTION_UP, so moves made after the pinch do not pan.
			if (dragMode == MOVE)
			{
				shiftX = (int) (shiftX + event.getX() - lastEventX);
				shiftY = (int) (shiftY + event.getY() - lastEventY);
				lastEventX = (int) event.getX();
				lastEventY = (int) event.getY();
				if (drag != null)
				{
					drag.execute();
				}
			}
		}
		else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
		{
			if (dragMode == MOVE)
			{
				shiftX = (int) (shiftX + event.getX() - lastEventX);
				shiftY = (int) (shiftY + event.getY() - lastEventY);
				// Example: prevShiftX 0, finger moved 5 px, so |0-5| < 8 and it is a tap. The
				// offset is restored, and the tap point is the event position minus the offset.
				if (Math.abs(prevShiftX - shiftX) < tapDiff && Math.abs(prevShiftY - shiftY) < tapDiff)
				{
					shiftX = prevShiftX;
					shiftY = prevShiftY;
					if (tap != null)
					{
						tap.execute((int)(- shiftX + event.getX()),(int)( - shiftY + event.getY()));
					}
				}
				else
				{
					// Clamps the offset to [realWidth - innerWidth, 0]; for example, 300 and 500
					// allow shiftX in [-200, 0]. If the lower bound is positive, the later > 0
					// check wins and the result is 0.
					if (shiftX < realWidth - innerWidth)
					{
						shiftX = realWidth - innerWidth;
					}
					if (shiftY < realHeight - innerHeight)
					{
						shiftY = realHeight - innerHeight;
					}
					if (shiftX > 0)
					{
						shiftX = 0;
					}
					if (shiftY > 0)
					{
						shiftY = 0;
					}
					if (drag != null)
					{
						drag.execute();
					}
				}
			}
			else
			{
				// A 10-pixel dead zone keeps small finger jitter from firing either zoom callback.
				if (preSpacing > lastSpacing + 10)
				{
					// away
					if (away != null)
					{
						away.execute();
					}
				}
				if (preSpacing + 10 < lastSpacing)
				{
					// closer
					if (closer != null)
					{
						closer.execute();
					}
				}
			}
			dragMode = NONE;
		}
		// Returning true keeps this view receiving the rest of the gesture's events.
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (draw != null)
		{
			draw.execute(canvas);
		}
	}

}
