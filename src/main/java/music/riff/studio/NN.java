/*
 * Package-private wrapper around a single int set by its constructor.
 */
package music.riff.studio;

class NN
{
	int nn = 0;

	public NN(int n)
	{
		nn = n;
	}
}
