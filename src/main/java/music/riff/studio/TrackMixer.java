/*
 * Loads drum and instrument sounds from raw WAV resources once, then mixes active drum hits and
 * instrument notes into a static 16-bit mono buffer, one tick per call to mix. startDrum and
 * startInstrumentNote queue voices in mixdrums and mixinstruments. mix advances each voice by its
 * step per output sample, drops voices that have finished, clips the sum into buffer and sets
 * bufferReadyPlay. startPlayer opens a streaming AudioTrack and hands it to an AudioTicker thread,
 * and stopPlayer stops that thread and releases the track.
 */
package music.riff.studio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

public class TrackMixer
{
	static final int RATE = 44100;
	// the grid's lowest note (hi 0): the C two octaves below middle C
	static final double LOWEST_C = 65.406;
	// every instrument sample sustains from 0.1 s for 0.1 s, a whole number of its periods
	static final int SUSTAIN = RATE / 10;

	public static Vector<SampledDrum> drums = new Vector<SampledDrum>();
	public static Vector<SampledInstrument> instruments = new Vector<SampledInstrument>();
	public static Vector<MixDrum> mixdrums = new Vector<MixDrum>();
	public static Vector<MixedInstrument> mixinstruments = new Vector<MixedInstrument>();

	/**
	 * Integer division makes a tick 44100 / 8 = 5512 output samples, which is also the buffer's
	 * length.
	 */
	public static double tickSize = RATE / 8;
	public static short[] buffer = new short[(int) tickSize];
	public static boolean bufferReadyPlay = false;

	private static AudioTicker ticker = null;

	public static void init(Context context)
	{
		// A second call returns here because the drum list is already filled.
		if (drums.size() > 0)
		{
			return;
		}
		String[] titles = {"Kick", "Snare", "Clap", "Open hat", "Closed hat", "Crash", "Tom"};
		int[] drumSounds = {R.raw.kick, R.raw.snare, R.raw.clap, R.raw.openhat, R.raw.closedhat, R.raw.crash, R.raw.tom};
		for (int i = 0; i < titles.length; i++)
		{
			drums.add(new SampledDrum(titles[i], readWave(context, drumSounds[i]), RATE, 0.8));
		}
		// slap bass, finger bass, distortion guitar, deaf distortion, organ, piano, steel guitar
		int[] sounds = {R.raw.synthbass, R.raw.bass, R.raw.distortion, R.raw.mute, R.raw.sax, R.raw.piano, R.raw.steelguitar};
		double[] pitches = {110, 110, 220, 220, 220, 220, 220};
		int[] loops = {Loop.SIMPLE, Loop.SIMPLE, Loop.SIMPLE, Loop.SIMPLE, Loop.PINGPONG, Loop.SIMPLE, Loop.SIMPLE};
		for (int i = 0; i < sounds.length; i++)
		{
			// Each instrument loops from sample 4410 over 4410 samples and plays at half loudness.
			instruments.add(new SampledInstrument(readWave(context, sounds[i]), pitches[i], 0.5, new Loop(SUSTAIN, SUSTAIN, loops[i])));
		}
	}

	// the 16-bit samples of a raw WAV sound
	static short[] readWave(Context context, int id)
	{
		try
		{
			InputStream in = context.getResources().openRawResource(id);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int n = in.read(chunk); n != -1; n = in.read(chunk))
			{
				bytes.write(chunk, 0, n);
			}
			in.close();
			ByteBuffer wav = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
			// Skips the 12-byte RIFF header, then walks the chunks, each of which is an id and a
			// little-endian size followed by its body.
			int at = 12;
			while (wav.getInt(at) != 0x61746164) // "data"
			{
				// Jumps over the 8-byte chunk header plus the chunk's body.
				at += 8 + wav.getInt(at + 4);
			}
			// The data chunk's size is in bytes, so halving it gives the count of 16-bit samples.
			short[] audio = new short[wav.getInt(at + 4) / 2];
			wav.position(at + 8);
			wav.asShortBuffer().get(audio);
			return audio;
		}
		catch (Exception e)
		{
			throw new RuntimeException("Can't read sound " + id, e);
		}
	}

	public static void startDrum(SampledDrum drum)
	{
		MixDrum md = new MixDrum();
		md.drum = drum;
		// A drum whose baseFrequency equals RATE advances one sample per output sample.
		md.step = drum.baseFrequency / RATE;
		mixdrums.add(md);
	}

	static double pitchStep(SampledInstrument ins, int hi)
	{
		// Example: hi 12 on a 220 Hz sample gives 65.406 * 2 / 220 ≈ 0.595 samples per output
		// sample.
		return LOWEST_C * Math.pow(2, hi / 12.0) / ins.baseFrequency;
	}

	public static void startInstrumentNote(SampledInstrument ins, NT note)
	{
		MixedInstrument mi = new MixedInstrument();
		mi.ins = ins;
		mi.note = note;
		mi.loudness = ins.loudness;
		mi.step = pitchStep(ins, note.hi);
		mi.finalStep = pitchStep(ins, note.hi - note.glissandoDiff);
		mi.lengthOfGlissando = note.glissandoLen * tickSize;
		// Lengths are in output samples. For example, glissandoLen 2 and len 4 give 11024 + 22048
		// = 33072.
		mi.lengthOfNote = mi.lengthOfGlissando + note.len * tickSize;
		// Spreads the change in step evenly over the glissando; a zero-length glissando gets no
		// slide, which avoids dividing by zero.
		mi.glissandoStepSlide = note.glissandoLen > 0 ? (mi.finalStep - mi.step) / mi.lengthOfGlissando : 0;
		mixinstruments.add(mi);
	}

	// where a position past the loop's end plays: over the loop again, by its kind; -1 past the sample's end
	static int sampleAt(SampledInstrument ins, double position)
	{
		int at = (int) position;
		Loop loop = ins.loop;
		if (loop == null || loop.length <= 0 || at < loop.start + loop.length)
		{
			return at < ins.audioData.length ? at : -1;
		}
		// Example with start 4410 and length 4410 at position 9000: SIMPLE gives 4410 + 180 =
		// 4590, and PINGPONG reads backwards and gives 4410 + 4229 = 8639.
		int off = (at - loop.start) % (loop.kind == Loop.PINGPONG ? 2 * loop.length : loop.length);
		return loop.start + (off < loop.length ? off : 2 * loop.length - 1 - off);
	}

	public static void mix()
	{
		double[] sum = new double[buffer.length];
		// Walks backwards so that remove(d) doesn't shift voices that haven't been visited yet.
		for (int d = mixdrums.size() - 1; d >= 0; d--)
		{
			MixDrum md = mixdrums.get(d);
			short[] audio = md.drum.audioData;
			// A drum stops adding sound once its position passes the end of its data.
			for (int i = 0; i < sum.length && md.position < audio.length; i++)
			{
				sum[i] += audio[(int) md.position] * md.drum.loudness;
				md.position += md.step;
			}
			if (md.position >= audio.length)
			{
				mixdrums.remove(d);
			}
		}
		for (int n = mixinstruments.size() - 1; n >= 0; n--)
		{
			MixedInstrument mi = mixinstruments.get(n);
			int at = sampleAt(mi.ins, mi.positionInSample);
			// An at of -1 means the note ran past the end of the sample.
			for (int i = 0; i < sum.length && at >= 0 && mi.positionInNote < mi.lengthOfNote; i++)
			{
				sum[i] += mi.ins.audioData[at] * mi.loudness;
				mi.positionInSample += mi.step;
				mi.positionInNote++;
				// Step ramps during the glissando, then stays at finalStep.
				mi.step = mi.positionInNote < mi.lengthOfGlissando ? mi.step + mi.glissandoStepSlide : mi.finalStep;
				at = sampleAt(mi.ins, mi.positionInSample);
			}
			if (at < 0 || mi.positionInNote >= mi.lengthOfNote)
			{
				mixinstruments.remove(n);
			}
		}
		for (int i = 0; i < sum.length; i++)
		{
			// Clamping before the cast keeps a loud sum from wrapping around to the opposite sign.
			buffer[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum[i]));
		}
		// Set only after the whole buffer has been written.
		bufferReadyPlay = true;
	}

	public static void startPlayer(Task task, Context context)
	{
		// Stops any earlier ticker first, so only one track is ever open.
		stopPlayer(context);
		// The track buffer holds at least one tick: 5512 samples of 2 bytes each, 11024 bytes.
		int size = Math.max(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), buffer.length * 2);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		track.play();
		ticker = new AudioTicker(task, track);
		ticker.start();
	}

	public static void stopPlayer(Context context)
	{
		if (ticker == null)
		{
			return;
		}
		// join waits for the ticker thread to finish before its track is stopped and released.
		ticker.playing = false;
		try
		{
			ticker.join();
		}
		catch (InterruptedException e)
		{
			Tools.log(e);
		}
		ticker.track.stop();
		ticker.track.release();
		ticker = null;
	}

	public static void shutdown(Context context)
	{
		stopPlayer(context);
		// Drops any voices still sounding, so the next playback starts silent.
		mixdrums.removeAllElements();
		mixinstruments.removeAllElements();
	}
}
