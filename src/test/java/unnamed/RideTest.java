/*
 * Rides missions through the shared game and checks their outcomes: ranks by time, score or
 * tricks, crashes, the pause actions, missions opened by stars, demos, the trick list, bike choice
 * and training info. Tests run in name order starting from the main menu, so a_z runs between a_
 * and b_. g_ compares against the time stored by a_, so the order matters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RideTest {

	private static RideScreen screen;
	/**
	 * Time of the first ride on the default bike, kept for g_, which expects the second bike to
	 * beat it.
	 */
	private static int firstBikeTime;

	@BeforeClass
	public static void toTheMainMenu() throws Exception {
		screen = Device.start();
		Device.mainMenu();
	}

	/**
	 * Reads a cell of the mission's row in table 122; columns 4 to 6 serve the tests as the three
	 * rank thresholds.
	 */
	private static int cell(int mission, int column) {
		return Resources.getCell(122, mission, column);
	}

	@Test
	public void a_aTimeMissionIsRiddenToItsResultAndItsStars() throws Exception {
		Device.startMission(5);
		Device.rideHoldingUp();
		// Menu 15 stands once the ride is over, as the crash test also expects.
		assertEquals(15, screen.getSelectedIndex());
		int time = screen.currentBike.getTime();
		// Time missions rank by the lowest threshold met: with thresholds 1000, 1500 and 2000, a
		// time of 1400 ranks 2.
		int rank = time <= cell(5, 4) ? 3 : time <= cell(5, 5) ? 2 : time <= cell(5, 6) ? 1 : 0;
		firstBikeTime = time;
		assertTrue(rank > 0);
		assertEquals(rank, screen.rank);
		// Row 1 of the statistics then holds the stars the rank gives, from column 2 of table 84.
		assertEquals(Resources.getCell(84, rank, 2), Resources.getCell(109, 1, 4));
		// The time is multiplied by 60 before formatClock: 1391 gives 83460 ms, which shows as
		// 1:23.46.
		assertTrue(Texts.get(152).endsWith(Texts.formatClock(time * 60)));
	}

	@Test
	public void b_scoreMissionsRankByScoreAndTrickMissionsByTheTricksDone() throws Exception {
		Device.startMission(6);
		// Holds UP until the bike is airborne, then FIRE and LEFT in the air must complete trick 0
		// once.
		screen.keyPressed(Device.UP);
		for (int i = 0; i < 3000 && !screen.currentBike.isAirborne(); i++) {
			Device.frame();
		}
		Device.press(Device.FIRE);
		Device.press(Device.LEFT);
		Device.frames(20);
		assertEquals("the trick done in the air counts, its popup painted over the score", 1, screen.currentBike.getTrickCounts()[0]);
		Device.rideHoldingUp();
		int score = screen.currentBike.getScore();
		// Score missions rank the other way round, by the highest threshold the score reaches.
		int rank = score >= cell(6, 4) ? 3 : score >= cell(6, 5) ? 2 : score >= cell(6, 6) ? 1 : 0;
		assertTrue(score > 0);
		assertEquals(rank, screen.rank);
		Device.startMission(7);
		Device.rideHoldingUp();
		// Mission 7 ranks by tricks, so a score past its lowest threshold still ranks 0 when no
		// trick was done.
		assertTrue(screen.currentBike.getScore() >= cell(7, 6));
		assertEquals("no trick was done", 0, screen.rank);
	}

	@Test
	public void a_zACrashEndsTheRunUnranked() throws Exception {
		int crashes = Resources.getCell(109, 6, 4);
		Device.startMission(12);
		screen.keyPressed(Device.RIGHT);
		// Rides holding RIGHT until action 12 is enabled; then the banner element (resource 75)
		// shows a text found in column 0 of table 125, and that row's column 5 must be set.
		for (int i = 0; i < 3000 && !screen.isActionEnabled(12); i++) {
			Device.frame();
		}
		int shown = Resources.indexOf(125, 0, screen.getCurrentMenu().findByResourceId(75).getTextId());
		assertTrue("the banner shows an achievement just reached", Resources.getCell(125, shown, 5) != 0);
		Device.runWhile(9, 3000);
		screen.keyReleased(Device.RIGHT);
		Device.frames(40);
		// Bike state 4 and rank 0 end the run, and row 6 of the statistics grows by one.
		assertEquals(4, screen.currentBike.getState());
		assertEquals(15, screen.getSelectedIndex());
		assertEquals(0, screen.rank);
		assertEquals(crashes + 1, Resources.getCell(109, 6, 4));
	}

	@Test
	public void c_pauseResumesRestartsAndQuitsToTheMissions() throws Exception {
		Device.startMission(5);
		Device.frames(20);
		// BACK pauses (state 11, menu 17) and the bike's time stands over 20 frames; FIRE resumes.
		// In the pause menu the second entry goes back to the briefing and the third to the
		// group's missions.
		Device.press(Device.BACK);
		assertEquals(11, screen.currentState);
		assertEquals(17, screen.getSelectedIndex());
		int time = screen.currentBike.getTime();
		Device.frames(20);
		assertEquals("time stands while paused", time, screen.currentBike.getTime());
		Device.press(Device.FIRE);
		assertEquals(9, screen.currentState);
		Device.press(Device.BACK);
		Device.press(Device.DOWN);
		Device.press(Device.FIRE);
		assertTrue("restart goes back to the briefing", Device.runUntil(8, 13));
		screen.handleAction(26);
		Device.frames(60);
		Device.press(Device.BACK);
		Device.press(Device.DOWN);
		Device.press(Device.DOWN);
		Device.press(Device.FIRE);
		assertTrue("quit goes to the missions of the group", Device.runUntil(8, 20));
	}

	@Test
	public void d_starsOpenTheMissionsThatNeedThem() throws Exception {
		int mission = 30;
		// The stars mission 30 needs come from table 123, at the row named in the mission's column
		// 14; the loop counts each command 56 with 3 as three stars, until command 19 for the
		// mission becomes enabled.
		int needed = Resources.getCell(123, cell(mission, 14), 3);
		assertFalse(screen.isActionEnabled(Command.make(19, mission)));
		for (int stars = Resources.getCell(109, 1, 4); stars < needed; stars += 3) {
			assertFalse(screen.isActionEnabled(Command.make(19, mission)));
			screen.handleAction(Command.make(56, 3));
		}
		assertTrue(screen.isActionEnabled(Command.make(19, mission)));
	}

	@Test
	public void e_aDemoRidesByItselfAndComesBackToTheMenuAfterTheRide() throws Exception {
		Device.startMission(5);
		Device.rideHoldingUp();
		Device.press(Device.BACK);
		// After a ride, BACK leads to menu 33, where action 30 runs a demo in state 10; the bike
		// must move forward on its own, and row 14 of the statistics grows by one.
		assertTrue(Device.runUntil(8, 33));
		int watched = Resources.getCell(109, 14, 4);
		screen.handleAction(30);
		assertEquals(10, screen.currentState);
		int x = screen.currentBike.getX();
		Device.runWhile(10, 3000);
		assertTrue("the demo rode", screen.currentBike.getX() > x + 1000);
		assertTrue(Device.runUntil(8, 33));
		assertEquals(watched + 1, Resources.getCell(109, 14, 4));
	}

	@Test
	public void f_theTrickListShowsTheUnlockedTricks() throws Exception {
		screen.handleAction(Command.make(18, 31));
		assertTrue(Device.runUntil(8, 31));
		GuiElement list = screen.getCurrentMenu().findByResourceId(35);
		int tricks = 0, rows = 0;
		// Expects at least 4 of the 12 tricks but not all unlocked, and as many list children for
		// which isFocused holds.
		for (int i = 0; i < 12; i++) {
			tricks += screen.isTrickUnlocked(i) ? 1 : 0;
		}
		for (int i = 0; i < list.getChildCount(); i++) {
			rows += list.getChild(i).isFocused() ? 1 : 0;
		}
		assertTrue(tricks >= 4 && tricks < 12);
		assertEquals(tricks, rows);
	}

	@Test
	public void g_theBikeChosenInTheBriefingIsTheOneRiddenNext() throws Exception {
		screen.handleAction(Command.make(28, 5));
		assertTrue(Device.runUntil(8, 13));
		// In the briefing, DOWN and FIRE open the bikes (menu 12); DOWN and FIRE there pick the
		// second bike and return to the briefing.
		Device.press(Device.DOWN);
		Device.press(Device.FIRE);
		assertTrue("choose bike opens the bikes", Device.runUntil(8, 12));
		Device.press(Device.DOWN);
		Device.press(Device.FIRE);
		assertTrue(Device.runUntil(8, 13));
		Device.startRide();
		Device.rideHoldingUp();
		assertTrue("the second bike is the faster", screen.currentBike.getTime() < firstBikeTime);
	}

	@Test
	public void h_trainingMissionsShowTheirInfoFirst() throws Exception {
		// Training mission 0 opens menu 29 first, where text 331 reads as the mission's column 15
		// text and resource 15 shows the text id in column 12.
		screen.handleAction(Command.make(28, 0));
		assertTrue(Device.runUntil(8, 29));
		assertEquals(Texts.get(cell(0, 15)), Texts.get(331));
		assertEquals(cell(0, 12), screen.getCurrentMenu().findByResourceId(15).getTextId());
	}
}
