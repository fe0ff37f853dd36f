/*
 * Holds one instrument's sample data, base frequency, loudness and a list of notes for each step.
 * The steps list grows on demand, so any non-negative step can be read or written without setting
 * it up first.
 */
package music.riff.studio;

import java.util.Vector;

public class SampledInstrument
{
	double loudness = 1.0;
	Vector<Vector<NT>> steps = new Vector<Vector<NT>>();
	
	public Loop loop = null;
	
	public short[] audioData = null;
	double baseFrequency = 0;

	public SampledInstrument(short[] audio, double fr, double loud, Loop loop)
	{
		this.loop = loop;
		loudness = loud;
		audioData = audio;
		baseFrequency = fr;
	}
	
	public void clearNotes()
	{
		steps.removeAllElements();
	}

	public Vector<NT> notes(int step)
	{
		// Pads with empty vectors up to the given step, so even reads such as len() grow the list.
		for (int i = steps.size(); i <= step; i++)
		{
			steps.add(new Vector<NT>());
		}
		return steps.get(step);
	}

	public int len(int step, int hi)
	{
		Vector<NT> h = notes(step);
		for (int i = 0; i < h.size(); i++)
		{
			// The first note with a matching hi wins; addNote does not reject duplicates, and
			// dropNote removes one at a time.
			if (h.get(i).hi == hi)
			{
				return h.get(i).len;
			}
		}
		return 0;
	}

	public void addNote(int step, int hi, int len, int gdiff, int glen)
	{
		NT nt = new NT();
		nt.hi = hi;
		nt.len = len;
		nt.glissandoDiff = gdiff;
		nt.glissandoLen = glen;
		
		Vector<NT> h = notes(step);
		h.add(nt);
	}

	public void dropNote(int step, int hi)
	{
		Vector<NT> h = notes(step);
		for (int i = 0; i < h.size(); i++)
		{
			if (h.get(i).hi == hi)
			{
				h.remove(h.get(i));
				break;
			}
		}
	}

}
