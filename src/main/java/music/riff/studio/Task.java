/*
 * Base class with a title and execute overloads that do nothing, taking no argument, a String, one
 * or two ints, or a Canvas.
 */
package music.riff.studio;

import android.graphics.Canvas;

public class Task
{
	public String title ="";
	public Task()
	{
		super();
	}
	public Task(String t)
	{
		super();
		title = t;
	}

	public void execute()
	{
	}

	public void execute(String nn)
	{
	}

	public void execute(int nn)
	{
	}

	public void execute(int nn, int mm)
	{
	}

	public void execute(Canvas nn)
	{
	}

}
