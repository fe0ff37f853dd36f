/*
 * Holds four public ints; hi starts at -1 and the others at 0.
 */
package music.riff.studio;

public class NT
{
	public int hi = -1;
	public int len = 0;

	public int glissandoDiff = 0;
	public int glissandoLen = 0;
}
