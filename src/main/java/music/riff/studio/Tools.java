/*
 * Static helpers that wrap AlertDialog for messages, yes-confirmations, text editing, menus and
 * single-choice lists, plus logging and integer reading from Properties. Each dialog method
 * returns as soon as the dialog is shown, and results come back later through Task callbacks run
 * from button or item clicks.
 */
package music.riff.studio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.Properties;

public class Tools
{
	private static String logTag = ">bitRiffer<";
	public static String applicationTitle = "Music Riff Studio";

//---------------------------------------------------------------------------

	public static void inform(String s, Context myContext)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(myContext).create();
		alertDialog.setMessage(s);
		alertDialog.setTitle(applicationTitle);
		alertDialog.show();
	}

	public static void approve(String s, final Task task, Context myContext)
	{
		// Only a positive button is set, so cancelling or pressing back just closes the dialog
		// without running the task.
		AlertDialog alertDialog = new AlertDialog.Builder(myContext).setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				if (task != null)
				{
					task.execute();
				}
			}
		}).create();
		alertDialog.setMessage(s);
		alertDialog.setTitle(applicationTitle);
		alertDialog.setCancelable(true);
		alertDialog.show();
	}

	public static void log(String s)
	{
		if (s == null)
		{
			s = "null";
		}
		Log.v(logTag, s);
	}

	public static void log(Throwable t)
	{
		// Logs only the message, not the stack trace.
		Log.v(logTag, t.getMessage());
	}

	public static int read(Properties p, String name, int defValue)
	{
		int n = defValue;
		try
		{
			// A missing property makes getProperty return null, and parseInt then throws, so the
			// default is returned and the failure is logged. For example, "12" gives 12, while
			// "abc" gives defValue.
			n = Integer.parseInt(p.getProperty(name));
		}
		catch (Throwable t)
		{
			Tools.log(t);
		}
		return n;
	}
//---------------------------------------------------------------------------

	public static void change(String title, String value, final Task task, Context myContext)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
		builder.setTitle(title);
		// The layout must contain an EditText with id editDialogText, or the cast and setText
		// below fail.
		View layout = LayoutInflater.from(myContext).inflate(R.layout.dialog_text_change, null);
		builder.setView(layout);
		final EditText edtxt = (EditText) layout.findViewById(R.id.editDialogText);
		edtxt.setText(value);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				if (task != null)
				{
					// The text is read when OK is pressed, so it carries the user's edits, not the
					// initial value.
					task.execute(edtxt.getText().toString());
				}
			}
		});
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
//---------------------------------------------------------------------------

	public static void menu(String title, final Task[] data, Context myContext)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
		builder.setTitle(title);
		String[] items = new String[data.length];
		for (int i = 0; i < data.length; i++)
		{
			// Labels come from each task's title, and tapping item i runs data[i].execute() with
			// no argument.
			items[i] = data[i].title;
		}
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				data[item].execute();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
//---------------------------------------------------------------------------

	public static void choose(String title, int selection, String[] data, final Task positive, final Task neutral, final Task negative, Context myContext)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
		builder.setTitle(title);
		// The listeners below write and read selItem.nn, starting from the given selection,
		// because a captured local variable cannot be reassigned.
		final NN selItem = new NN(selection);
		// With no neutral or negative task, tapping an item dismisses the dialog and reports it at
		// once. Otherwise a tap only records the choice, and a button reports it.
		if (neutral == null && negative == null)
		{
			builder.setSingleChoiceItems(data, selection, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					dialog.dismiss();
					if (positive != null)
					{
						positive.execute(item);
					}
				}
			});
		}
		else
		{
			builder.setSingleChoiceItems(data, selection, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					selItem.nn = item;
				}
			});
			// Each button is labelled with its task's title and passes it the last recorded
			// selection.
			if (positive != null)
			{
				builder.setPositiveButton(positive.title, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
					{
						positive.execute(selItem.nn);
					}
				});
			}
			if (neutral != null)
			{
				builder.setNeutralButton(neutral.title, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
					{
						neutral.execute(selItem.nn);
					}
				});
			}
			if (negative != null)
			{
				builder.setNegativeButton(negative.title, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
					{
						negative.execute(selItem.nn);
					}
				});
			}
		}
		// Returns right after showing the dialog; the choice arrives later through the tasks.
		AlertDialog alert = builder.create();
		alert.show();
	}

}
