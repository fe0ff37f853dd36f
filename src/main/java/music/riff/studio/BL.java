/*
 * Mutable boolean flag that SampledDrum keeps once per step index.
 */
package music.riff.studio;

public class BL
{
	public boolean exists = false;
}
