package music.riff.studio;

public class AudioTicker
{
}
