/*
 * Robolectric tests for TrackMixer's playback and mixing. One test plays through the activity's
 * buttons and menu and captures the first chunk written to an AudioTrack through a
 * ShadowAudioTrack listener. The others call startDrum or startInstrumentNote and mix directly and
 * check the samples mixed into the static buffer. start shrinks tickSize and buffer to 1000
 * samples, so each mix fills exactly that many.
 */
package music.riff.studio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class TrackMixerTest
{
	ActivityController<EditRiffActivity> controller;
	EditRiffActivity a;
	/**
	 * Volatile because the listener runs on the playback thread while the test thread polls these.
	 */
	volatile int writes;
	volatile short[] firstWrite;
	ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
		if (writes++ == 0)
		{
			firstWrite = new short[data.length / 2];
			// Only the first write is kept, decoded from little-endian bytes into 16-bit samples.
			ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(firstWrite);
		}
	};

	@Before
	public void start()
	{
		controller = Robolectric.buildActivity(EditRiffActivity.class).setup();
		a = controller.get();
		a.clearRiff();
		TrackMixer.tickSize = 1000;
		// The buffer length must match tickSize, since a mix fills tickSize samples.
		TrackMixer.buffer = new short[1000];
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	@After
	public void stop()
	{
		ShadowAudioTrack.removeAudioDataListener(listener);
		controller.pause().stop().destroy();
	}

	void awaitSound() throws InterruptedException
	{
		// Waits at most about five seconds (500 × 10 ms) for the first write.
		for (int i = 0; i < 500 && writes == 0; i++)
		{
			Thread.sleep(10);
		}
		assertTrue(writes > 0);
	}

	void assertStops(Runnable stop) throws InterruptedException
	{
		stop.run();
		int count = writes;
		// No write may arrive during 50 ms after stopping; writes is then reset so the next
		// awaitSound waits for new sound.
		Thread.sleep(50);
		assertEquals(count, writes);
		writes = 0;
	}

	@Test
	public void playWritesTheRiffToTheTrackUntilStop() throws Exception
	{
		TrackMixer.drums.get(0).step(0, true);
		a.buttonPlay.performClick();
		awaitSound();
		short[] kick = TrackMixer.drums.get(0).audioData;
		assertEquals(5512, firstWrite.length);
		for (int i = 0; i < firstWrite.length; i += 97)
		{
			// Every 97th sample is the kick scaled by the 0.8 gain and truncated to short.
			assertEquals((short) (kick[i] * 0.8), firstWrite[i]);
		}
		assertStops(() -> a.buttonStop.performClick());

		shadowOf(a).clickMenuItem(EditRiffActivity.menuPlay);
		awaitSound();
		assertStops(() -> shadowOf(a).clickMenuItem(EditRiffActivity.menuStop));

		controller.pause().stop();
		// A second activity built after the first was stopped must still be able to play.
		controller = Robolectric.buildActivity(EditRiffActivity.class).setup();
		a = controller.get();
		a.buttonPlay.performClick();
		awaitSound();
		assertStops(() -> a.buttonStop.performClick());
	}

	@Test
	public void anEmptyStepIsSilence()
	{
		a.playStep(3);
		assertArrayEquals(new short[1000], TrackMixer.buffer);
		// An empty step still marks the buffer ready, so silence is written rather than skipped.
		assertTrue(TrackMixer.bufferReadyPlay);
	}

	@Test
	public void notesPlayAtTheirPitchAndGlissandoEndsAtItsTarget()
	{
		SampledInstrument bass = TrackMixer.instruments.get(1);
		NT octave = new NT();
		octave.hi = 21;
		octave.len = 1;
		octave.glissandoDiff = 12;
		octave.glissandoLen = 2;
		// hi 21 is an octave above 9, so the note starts at step 2.0; a glissando of 12 over 2
		// ticks slides it to step 1.0.
		TrackMixer.startInstrumentNote(bass, octave);
		MixedInstrument sliding = TrackMixer.mixinstruments.get(0);
		// the sample is an A at 110 Hz: the A of the grid's first octave (hi 9) plays it as it is, an octave up twice as fast
		assertEquals(2.0, sliding.step, 1e-3);
		TrackMixer.mix();
		// Each mix moves step halfway: 2.0, then 1.5, then 1.0.
		assertEquals(1.5, sliding.step, 1e-3);
		TrackMixer.mix();
		assertEquals(1.0, sliding.step, 1e-3);
		TrackMixer.mix();
		assertNotEquals(0, TrackMixer.buffer[500]);
		TrackMixer.mix();
		assertTrue(TrackMixer.mixinstruments.isEmpty());
		// The fourth mix drops the finished note, leaving the buffer silent.
		assertArrayEquals(new short[1000], TrackMixer.buffer);
	}

	@Test
	public void aLongNoteGoesOnThroughItsLoop()
	{
		short[] ramp = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		NT note = new NT();
		note.hi = 0;
		note.len = 1;
		TrackMixer.tickSize = 14;
		TrackMixer.buffer = new short[14];
		// hi 0 at LOWEST_C plays one input sample per output sample; Loop(4, 3) covers indices 4
		// to 6, which SIMPLE repeats forward.
		TrackMixer.startInstrumentNote(new SampledInstrument(ramp, TrackMixer.LOWEST_C, 1, new Loop(4, 3, Loop.SIMPLE)), note);
		TrackMixer.mix();
		assertArrayEquals(new short[] {0, 1, 2, 3, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4}, TrackMixer.buffer);
		TrackMixer.startInstrumentNote(new SampledInstrument(ramp, TrackMixer.LOWEST_C, 1, new Loop(4, 3, Loop.PINGPONG)), note);
		TrackMixer.mix();
		// PINGPONG reverses at each end, repeating the end sample: 6, 6, 5, 4, 4, 5, 6, 6.
		assertArrayEquals(new short[] {0, 1, 2, 3, 4, 5, 6, 6, 5, 4, 4, 5, 6, 6}, TrackMixer.buffer);
		TrackMixer.startInstrumentNote(new SampledInstrument(ramp, TrackMixer.LOWEST_C, 1, null), note);
		TrackMixer.mix();
		// Without a loop the sample plays once and the rest is zero.
		assertArrayEquals(new short[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 0, 0, 0}, TrackMixer.buffer);
	}

	@Test
	public void drumsSumAndClipAndEndWithTheirSample()
	{
		SampledDrum kick = TrackMixer.drums.get(0);
		TrackMixer.startDrum(kick);
		TrackMixer.startDrum(kick);
		TrackMixer.mix();
		boolean clipped = false;
		for (int i = 0; i < 1000; i++)
		{
			double sum = 2 * kick.audioData[i] * 0.8;
			clipped |= sum > Short.MAX_VALUE;
			// Two kicks at 0.8 gain sum per sample and are clamped to the short range; at least
			// one sample must clip.
			assertEquals((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum)), TrackMixer.buffer[i]);
		}
		assertTrue(clipped);
		for (int i = 1000; i < kick.audioData.length; i += 1000)
		{
			// Mixes enough ticks to cover the kick's length, after which both drum copies are
			// removed.
			TrackMixer.mix();
		}
		assertTrue(TrackMixer.mixdrums.isEmpty());
	}
}
