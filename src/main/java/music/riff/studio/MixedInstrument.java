/*
 * Groups a SampledInstrument and an NT note with mutable playback state: loudness, a double sample
 * position, step and final step values, and glissando slide counters.
 */
package music.riff.studio;

public class MixedInstrument
{
  SampledInstrument ins = null;
  public double loudness;
  public NT note = null;
  double positionInSample = 0;
  double step = 0.7;
  double finalStep = 0.7;
  boolean finalLock = false;
  
  public double lengthOfNote = 100;
  public double lengthOfGlissando = 100;
  public int positionInNote = 0;
  public double glissandoStepSlide = 0;
  public double glissandoSlideCounter = 0;
  public double glissandoSlideBound = 0;
}
