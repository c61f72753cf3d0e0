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
	public void holdingUpRidesToTheFinish() {
		Rider r = new Rider(track, track.getStartX(1), 0, 0);
		int finish = track.getFinishPoint(1);
		int ticks = 0;
		while (r.distanceTo(finish) >= 0 && ticks < 3000) {
			r.pressKey(2);
			r.update(track);
			assertEquals("still riding at tick " + ticks, 0, r.getState());
			ticks++;
		}
		assertTrue("past the finish", r.distanceTo(finish) < 0);
		r.halt();
		assertTrue(r.isFinished());
	}

	@Test
	public void leaningForwardAllTheWayDownCrashesThenEnds() {
		Rider r = dropped(0);
		int ticks = 0;
		while (r.getState() == 0 && ticks < 200) {
			r.pressKey(32);
			r.update(track);
			ticks++;
		}
		assertEquals(2, r.getState());
		assertTrue("crash flag in the crash tick", r.hasFlag(16));
		r.update(track);
		assertTrue("crash flag only for a tick", !r.hasFlag(16));
		for (int i = 0; i < 40; i++) {
			r.update(track);
		}
		assertEquals(4, r.getState());
	}

	@Test
	public void aTrickDoneInTheAirScoresAndCounts() {
		Rider r = dropped(0xfff);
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

	@Test
	public void theDemosRideTheirTracksToTheFinish() {
		for (int group = 1; group <= 5; group++) {
			Track t = new Track(200 + group);
			for (int bike = 0; bike < 4; bike++) {
				Rider r = new Rider(t, t.getStartX(1), bike, 0);
				r.setAutoInput(Resources.loadData(700 + group));
				int ticks = 0;
				while (r.distanceTo(t.getFinishPoint(1)) >= 0 && ticks++ < 1000) {
					r.pressKey(16);
					r.update(t);
				}
				assertEquals("demo " + group + ", bike " + bike, 0, r.getState());
				assertTrue("demo " + group + ", bike " + bike, ticks < 1000);
			}
		}
	}
}
