/*
 * Pairs a SampledDrum with a double position and a step defaulting to 0.7.
 */
package music.riff.studio;

public class MixDrum
{
  SampledDrum drum = null;
  double position = 0;
  double step = 0.7;
}
