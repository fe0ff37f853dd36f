/*
 * Stores a drum's title, audio samples, base frequency and loudness, plus a growable vector of
 * on/off step flags read and written by index.
 */
package music.riff.studio;

import java.util.Vector;

public class SampledDrum
{
	private Vector<BL> steps = new Vector<BL>();

	double loudness = 1.0;

	public String title = null;

	public short[] audioData = null;
	double baseFrequency = 0;

	public SampledDrum(String intitle, short[] audio, double fr, double loud)
	{
		title = intitle;
		audioData = audio;
		baseFrequency = fr;
		loudness = loud;
	}

	public boolean step(int nn)
	{
		// Pads steps with false flags up to index nn, so an index never set reads false; a
		// negative nn throws.
		for (int i = steps.size(); i <= nn; i++)
		{
			steps.add(new BL());
		}
		return steps.get(nn).exists;
	}

	public void step(int nn, boolean press)
	{
		// Same padding as the reader, so writing past the end first extends the vector.
		for (int i = steps.size(); i <= nn; i++)
		{
			steps.add(new BL());
		}
		steps.get(nn).exists = press;
	}

}
