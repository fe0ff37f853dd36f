package music.riff.studio;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// The player's thread: each tick runs the activity's step, which mixes TrackMixer.buffer, and writes that to the track
public class AudioTicker extends Thread
{
	Task task;
	AudioTrack track;
	volatile boolean playing = true;

	public AudioTicker(Task task, AudioTrack track)
	{
		this.task = task;
		this.track = track;
	}

	@Override
	public void run()
	{
		byte[] pcm = new byte[TrackMixer.buffer.length * 2];
		while (playing)
		{
			task.execute();
			if (TrackMixer.bufferReadyPlay)
			{
				TrackMixer.bufferReadyPlay = false;
				ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(TrackMixer.buffer);
				track.write(pcm, 0, pcm.length);
			}
		}
	}
}
