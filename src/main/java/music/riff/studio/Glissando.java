/*
 * Declares an empty public class with no fields or methods.
 */
package music.riff.studio;

public class Glissando
{
}
