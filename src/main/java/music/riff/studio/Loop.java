/*
 * Holds three ints set by the constructor: start, length, and a kind such as SIMPLE or PINGPONG.
 */
package music.riff.studio;

public class Loop
{
	public static final int SIMPLE = 0;
	public static final int PINGPONG = 1;

	int start = 0;
	int length = 0;
	int kind = 0;
	
	public Loop(int start, int length, int kind )
	{
		this.length = length;
		this.kind = kind;
		this.start = start;
	}
}
