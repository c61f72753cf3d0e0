/*
 * Drives a Rider on track 200 without the screen: it drops a rider above the first start, asks for
 * tricks through setPendingTrick and steps update until the landing. The tests check that a
 * finished trick scores and counts, that one still running at the landing gives state 2, and that
 * a locked trick does not start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RiderTest {

	private final Track track = new Track(200);

	/** A rider dropped in the air above the first start, with these tricks open. */
	private Rider dropped(int tricks) {
		Rider r = new Rider(track, track.getStartX(1), 0, tricks);
		r.setStartPose(4);
		return r;
	}

	/** Ticks with no key until the rider is on the ground again or down. */
	private int fall(Rider r) {
		int ticks = 0;
		while (r.isAirborne() && r.getState() == 0 && ticks < 200) {
			r.update(track);
			ticks++;
		}
		return ticks;
	}

	@Test
	public void aTrickDoneInTheAirScoresAndCounts() {
		Rider r = dropped(0xfff);
		// Two pending inputs one update apart complete trick 0; the first alone already puts the
		// rider in mode 1.
		r.setPendingTrick(1024);
		r.update(track);
		assertEquals(1, r.getMode());
		r.setPendingTrick(256);
		r.update(track);
		int done = -1;
		for (int i = 0; i < 20 && done < 0; i++) {
			r.update(track);
			done = r.getCompletedTrick();
		}
		assertEquals(0, done);
		assertEquals(1, r.getTrickCounts()[0]);
		assertEquals(Resources.getCell(108, 0, 2), r.getScore());
		fall(r);
		assertEquals("a clean landing", 0, r.getState());
		assertTrue(r.hasCombo());
		assertTrue(r.getMultiplier() > 0);
		assertTrue(r.getPopupCount() > 0);
	}

	@Test
	public void aTrickStillRunningAtTheLandingCrashes() {
		int landing = fall(dropped(0));
		Rider r = dropped(0xfff);
		// Starts the trick four updates before a plain drop lands, so it is still running at the
		// landing.
		for (int i = 0; i < landing - 4; i++) {
			r.update(track);
		}
		r.setPendingTrick(128);
		r.update(track);
		r.setPendingTrick(128);
		r.update(track);
		fall(r);
		assertEquals(2, r.getState());
		assertEquals(0, r.getTrickCounts()[11]);
	}

	@Test
	public void aLockedTrickDoesNotStart() {
		Rider r = dropped(1);
		r.setPendingTrick(1024);
		r.update(track);
		r.setPendingTrick(512);
		r.update(track);
		fall(r);
		assertEquals("no trick runs at the landing", 0, r.getState());
		for (int i = 0; i < 12; i++) {
			assertEquals(0, r.getTrickCounts()[i]);
		}
	}
}
