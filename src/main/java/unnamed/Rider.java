package unnamed;

/**
 * A bike and its rider on a track. States: 0 riding, 2 crashing, 3 finished, 4 ended.
 *
 * The bike is two wheels (points of radius 6 px) held 24 px apart; the engine pushes it along the
 * ground under the rear wheel, the lean keys turn it, gravity pulls it and the ground polyline
 * holds the wheels up. The rider is placed on the bike from three poses (back, upright, forward)
 * and the trick being done; after a crash the rider's points fly free, held only by the segments
 * of the sprite. All positions are in 1/1024 pixels, speeds per tick of 60 ms.
 *
 * Flag 2048 (permanent, mission 6) makes landings safe: a bad angle or an unfinished trick at a
 * landing does not crash (the trick is lost); only the rider's head or body hitting the ground
 * does.
 */
public final class Rider {

	/** Event flags of one tick. */
	public static final int LANDED = 8;
	public static final int CRASHED = 16;
	/** Permanent flag: landings never crash. */
	public static final int SAFE_LANDING = 2048;

	private static final int WHEEL_RADIUS = 6 << 10;
	private static final int WHEELBASE = 24 << 10;
	private static final int GRAVITY = 400;
	private static final int CONTACT = 128;
	/** Cosine (x 1024) of the steepest landing angle against the ground: 50 degrees. */
	private static final int LANDING_COS = 658;
	/** The fastest turn: the wheels' speed across the bike, apart. */
	private static final int MAX_TURN = 3072;
	private static final int CRASH_TICKS = 25;
	private static final int JUMP_TICKS = 6;
	private static final int COMBO_DECAY = 8;
	private static final int POPUP_FRAMES = 25;

	/**
	 * Rider points 2..9 in the bike's frame (forward along the wheels, up), in 1/4 px: seat,
	 * handlebar, hip, shoulder, head, hand, knee, foot; leaning back, upright, leaning forward.
	 */
	private static final int[][] POSES = {
		{31, 47, 86, 55, 20, 60, 36, 96, 40, 120, 72, 68, 52, 44, 48, 12},
		{31, 47, 86, 55, 32, 60, 56, 96, 66, 118, 84, 64, 60, 40, 48, 12},
		{31, 47, 86, 55, 44, 64, 76, 88, 92, 104, 90, 60, 68, 40, 48, 12},
	};

	/** What each trick group moves (same layout, added): legs back, hands up, legs forward. */
	private static final int[][] TRICK_POSES = {
		{0, 0, 0, 0, 0, 0, 8, 0, 8, 0, 0, 0, -48, 24, -72, 56},
		{0, 0, 0, 0, 0, 4, 0, 4, 0, 4, -20, 68, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, -4, 0, -4, 0, 0, 0, 24, 24, 56, 32},
	};

	public final LineSprite sprite = new LineSprite(0, 0, 137, 0);

	public int powerCount;
	public int[] powerIcons = new int[3];
	public int powerStart;
	public int slotGroup;
	public int[] slotUses = new int[12];

	private Track track;
	private final int topSpeed;
	private final int engine;
	private final int brake;
	private final int airGravity;
	private final int leanForce;
	private final int unlocked;

	private final int[] wx = new int[2];
	private final int[] wy = new int[2];
	private final int[] vx = new int[2];
	private final int[] vy = new int[2];
	private final int[] nx = new int[2];
	private final int[] ny = new int[2];
	private final boolean[] contact = new boolean[2];
	private final boolean[] rolling = new boolean[2];

	/** The rider's points after a crash, and where they were a tick before. */
	private final int[] px = new int[10];
	private final int[] py = new int[10];
	private final int[] ox = new int[10];
	private final int[] oy = new int[10];
	private boolean ragdoll;

	private int state;
	private int flags;
	private int events;
	private int keys;
	private byte[] autoKeys;
	private int time;
	private int stateTicks;
	private int lean;

	private boolean air;
	private int airTicks;
	private int takeoffX;
	private int takeoffY;
	private int topY;
	private int jumpDistance;
	private int jumpHeight;
	private int airTime;
	private int crashSpeed;

	private int mode;
	private int pendingTrick;
	private int trick = -1;
	private int trickTime;
	private int trickLength;
	private int completedTrick = -1;
	private final int[] trickCounts = new int[12];

	private int score;
	private boolean combo;
	private int comboLevel;
	private int comboCharge;

	private final char[][] popupTexts = new char[3][];
	private final int[] popupSizes = new int[3];
	private final int[] popupAges = new int[3];
	private int popupStart;
	private int popupCount;

	/**
	 * A bike of table 119's row bike, at rest on the ground at startX (pixels; the first start
	 * when negative), that may do the tricks whose bits are set in unlockedTricks.
	 */
	public Rider(Track track, int startX, int bike, int unlockedTricks) {
		this.track = track;
		int speed = Resources.getCell(119, bike, 3);
		int grip = Resources.getCell(119, bike, 4);
		int jump = Resources.getCell(119, bike, 5);
		int mass = Resources.getCell(119, bike, 6);
		// Speed 2 gives (12 << 9) = 6144, 6 px per tick; jump 6 below gives airGravity 400, jump
		// 12 320; mass 0 counts as 1.
		topSpeed = (10 + speed) << 9;
		engine = 400 + 40 * grip;
		brake = 300 + 20 * grip;
		airGravity = GRAVITY * (36 - jump) / 30;
		leanForce = 1200 / Math.max(1, mass);
		unlocked = unlockedTricks;
		if (startX < 0) {
			startX = track.getStartCount() > 0 ? track.getStartX(1) : 0;
		}
		int x = startX << 10;
		place(x - (WHEELBASE >> 1), 0);
		place(x + (WHEELBASE >> 1), 1);
		// Four passes settle both wheels on the ground before the first tick.
		for (int i = 0; i < 4; i++) {
			collide(0);
			collide(1);
			constrain();
		}
		vx[0] = vx[1] = vy[0] = vy[1] = 0;
		pose();
	}

	private void place(int x, int w) {
		wx[w] = x;
		wy[w] = track.groundY(x) - WHEEL_RADIUS;
		nx[w] = 0;
		ny[w] = -1024;
		contact[w] = true;
	}

	public static void resetCaches() {
	}

	/**
	 * -1 normal; 2 a running start; 4 in the air above the start point.
	 */
	public void setStartPose(int pose) {
		if (pose == 2 || pose == 4) {
			// A running start has 3/4 of topSpeed along the bike; the air start has half, 80 px
			// higher.
			int speed = pose == 2 ? topSpeed * 3 / 4 : topSpeed / 2;
			int ux = wx[1] - wx[0];
			int uy = wy[1] - wy[0];
			int len = Math.max(1, length(ux, uy));
			for (int w = 0; w < 2; w++) {
				vx[w] = (int) ((long) speed * ux / len);
				vy[w] = (int) ((long) speed * uy / len);
				if (pose == 4) {
					wy[w] -= 80 << 10;
					contact[w] = false;
				}
			}
			if (pose == 4) {
				takeOff();
			}
			pose();
		}
	}

	/**
	 * The keys of each tick (bits as in pressKey) come from keys from now on; pressKey is
	 * ignored.
	 */
	public void setAutoInput(byte[] keys) {
		autoKeys = keys;
	}

	public boolean acceptsInput() {
		return state == 0;
	}

	public boolean isAirborne() {
		return air;
	}

	/**
	 * A trick key (1024, 64, 128, 256 or 512); 0 keeps the one that waits for the next tick.
	 */
	public void setPendingTrick(int trick) {
		if (trick != 0) {
			pendingTrick = trick;
		}
	}

	public boolean hasPendingTrick() {
		return pendingTrick != 0;
	}

	public void clearPendingTrick() {
		pendingTrick = 0;
	}

	/**
	 * The ticks per 40 ms frame, in 1/1024: a tick is 60 ms.
	 */
	public int getTimeStep() {
		// 1024 * 40 / 60 = 682.7, rounded.
		return 683;
	}

	/**
	 * Holds a key for the next tick: 2 up, 4 left, 16 down, 32 right.
	 */
	public void pressKey(int key) {
		keys |= key;
	}

	public void update(Track track) {
		this.track = track;
		events = 0;
		completedTrick = -1;
		int held = keys;
		keys = 0;
		if (state != 0) {
			held = 0;
			pendingTrick = 0;
		} else {
			if (autoKeys != null) {
				// Past the recorded keys none are held; time counts only riding ticks, so it
				// indexes them.
				held = time < autoKeys.length ? autoKeys[time] : 0;
			}
			time++;
			doTrickKey();
			if (trick >= 0 && air && ++trickTime >= trickLength) {
				completeTrick();
			}
		}
		step(held);
		if (state == 2 && ++stateTicks >= CRASH_TICKS) {
			state = 4;
		}
	}

	/**
	 * One tick of rolling out once the ride is over.
	 */
	public void updateIdle(Track track) {
		this.track = track;
		step(0);
	}

	private void doTrickKey() {
		int k = pendingTrick;
		pendingTrick = 0;
		// The key is used up even when ignored: on the ground or during a trick.
		if (k == 0 || !air || trick >= 0) {
			return;
		}
		if (mode == 0) {
			// One key picks the group (1024, 64, 128 for 0, 1, 2); the next picks the slot (256,
			// 512, 64, any other 3) or goes back with 1024. Trick = group * 4 + slot, e.g. group 2
			// slot 1 is 9, lasting 6 + 2 * slot ticks.
			int group = k == 1024 ? 0 : k == 64 ? 1 : k == 128 ? 2 : -1;
			if (group >= 0) {
				slotGroup = group;
				mode = 1;
			}
		} else if (k == 1024) {
			mode = 0;
		} else {
			int slot = k == 256 ? 0 : k == 512 ? 1 : k == 64 ? 2 : 3;
			int i = (slotGroup << 2) + slot;
			// A locked trick leaves the slot choice open.
			if ((unlocked >> i & 1) != 0) {
				trick = i;
				trickTime = 0;
				trickLength = 6 + 2 * slot;
				mode = 0;
			}
		}
	}

	private void completeTrick() {
		int i = trick;
		trick = -1;
		completedTrick = i;
		trickCounts[i]++;
		slotUses[i]++;
		if (!combo) {
			combo = true;
			comboLevel = 0;
		}
		int points = Resources.getCell(108, i, 2);
		int gain = points * getMultiplier();
		score += gain;
		// The cap is 2048 minus the level, so banking never passes 2048; a 300-point trick adds
		// 278.
		comboCharge = Math.min(comboCharge + 128 + points / 2, 2048 - comboLevel);
		addPopup(gain, points < 200 ? 0 : points < 400 ? 1 : points < 800 ? 2 : 3);
		if (powerCount < 3) {
			// The last three tricks' groups; when full, the oldest is overwritten and the start
			// moves on.
			powerIcons[(powerStart + powerCount++) % 3] = i >> 2;
		} else {
			powerIcons[powerStart] = i >> 2;
			powerStart = (powerStart + 1) % 3;
		}
	}

	private void addPopup(int value, int size) {
		// With three shown, the new popup takes the oldest one's slot.
		int i = (popupStart + popupCount) % 3;
		if (popupCount == 3) {
			popupStart = (popupStart + 1) % 3;
		} else {
			popupCount++;
		}
		popupTexts[i] = ("+" + value).toCharArray();
		popupSizes[i] = size;
		popupAges[i] = 0;
	}

	private void endCombo() {
		combo = false;
		comboLevel = 0;
		comboCharge = 0;
		powerCount = 0;
		popupCount = 0;
	}

	/**
	 * One tick of the bike: forces, moves, the ground, then what the move means (take-off,
	 * landing, crash).
	 */
	private void step(int held) {
		boolean riding = state == 0;
		// Lean steps 256 toward a held key, else 128 back toward 0; values stay multiples of 128,
		// so it returns to exactly 0.
		lean = MathUtil.clamp(lean + ((held & 4) != 0 ? -256 : (held & 32) != 0 ? 256
				: lean > 0 ? -128 : lean < 0 ? 128 : 0), -1024, 1024);
		int ux = wx[1] - wx[0];
		int uy = wy[1] - wy[0];
		int len = Math.max(1, length(ux, uy));
		ux = (ux << 10) / len;
		uy = (uy << 10) / len;
		for (int w = 0; w < 2; w++) {
			vy[w] += air ? airGravity : GRAVITY;
			vx[w] -= vx[w] >> 9;
			vy[w] -= vy[w] >> 9;
		}
		// Only the rear wheel drives, and only on the ground; (-ny, nx) points forward, (1024, 0)
		// on flat ground. The push falls to 0 at topSpeed and is full at rest or rolling back.
		if (contact[0] && (held & 2) != 0) {
			int tx = -ny[0];
			int ty = nx[0];
			int vt = vx[0] * tx + vy[0] * ty >> 10;
			if (vt < topSpeed) {
				int a = vt <= 0 ? engine : (int) ((long) engine * (topSpeed - vt) / topSpeed);
				for (int w = 0; w < 2; w++) {
					vx[w] += a * tx >> 10;
					vy[w] += a * ty >> 10;
				}
			}
		}
		// Once the ride is over a quarter brake stops the bike; clamping d keeps the brake from
		// reversing a wheel.
		int slow = (held & 16) != 0 ? brake : riding ? 0 : brake / 4;
		for (int w = 0; w < 2; w++) {
			if (contact[w] && slow > 0) {
				int tx = -ny[w];
				int ty = nx[w];
				int vt = vx[w] * tx + vy[w] * ty >> 10;
				int d = vt > slow ? slow : vt < -slow ? -slow : vt;
				vx[w] -= d * tx >> 10;
				vy[w] -= d * ty >> 10;
			}
		}
		// turning: the wheels move apart across the bike; nose up for left
		int turn = (vx[1] - vx[0]) * uy - (vy[1] - vy[0]) * ux >> 10;
		// Push is added to wheel 1 and taken from wheel 0, so turn changes by twice its value;
		// halving the gap keeps turn within MAX_TURN, and leanForce bounds each tick. Left gives
		// push >= 0, right push <= 0.
		int push = (held & 4) != 0 ? Math.max(0, Math.min(leanForce, MAX_TURN - turn >> 1))
				: (held & 32) != 0 ? Math.min(0, Math.max(-leanForce, -MAX_TURN - turn >> 1))
				: 0;
		if (air) {
			// the rider calms the turn and slowly levels the bike with the ground under it
			int cx = wx[0] + wx[1] >> 1;
			// The ground's rise over one wheelbase under the bike's middle; cross is the sine (x
			// 1024) between the bike and that ground.
			int gy = track.groundY(cx + (WHEELBASE >> 1)) - track.groundY(cx - (WHEELBASE >> 1));
			int glen = length(WHEELBASE, gy);
			int cross = (int) (((long) ux * gy - (long) uy * WHEELBASE) / glen);
			// In the air each tick takes off 1/32 of the turn and 1/16 of the angle to the ground.
			push -= (turn >> 5) + (cross >> 4);
		}
		vx[1] += push * uy >> 10;
		vy[1] -= push * ux >> 10;
		vx[0] -= push * uy >> 10;
		vy[0] += push * ux >> 10;
		for (int w = 0; w < 2; w++) {
			wx[w] += vx[w];
			wy[w] += vy[w];
			rolling[w] = contact[w];
			contact[w] = false;
		}
		for (int i = 0; i < 3; i++) {
			collide(0);
			collide(1);
			constrain();
		}
		if (ragdoll) {
			moveBody();
		}
		boolean wasAir = air;
		air = !contact[0] && !contact[1];
		if (air && !wasAir) {
			takeOff();
		} else if (air) {
			airTicks++;
			topY = Math.min(topY, getCenterY());
		} else if (wasAir) {
			land();
		}
		pose();
		// Point 6 (head) within 3 px or point 5 (shoulder) within 1 px of the ground crashes a
		// rider who is still riding.
		if (state == 0 && (touches(6, 3 << 10) || touches(5, 1 << 10))) {
			crash();
		}
		// On the ground the level falls 8 per tick, so a full 2048 lasts 256 ticks.
		if (!air && combo) {
			comboLevel -= COMBO_DECAY;
			if (comboLevel <= 0) {
				endCombo();
			}
		}
	}

	private void takeOff() {
		air = true;
		airTicks = 1;
		takeoffX = getCenterX();
		takeoffY = topY = getCenterY();
	}

	private void land() {
		mode = 0;
		if (state != 0) {
			return;
		}
		// the bike against the ground from wheel to wheel, or under either wheel: the best
		int cx = getCenterX();
		// After at most 3 air ticks the landing counts as flat. Otherwise the best of three fits
		// counts: a wheelbase of ground under the middle, or 2 px around either wheel.
		int cos = airTicks <= 3 ? 1024 : Math.max(slopeCos(cx - (WHEELBASE >> 1), cx + (WHEELBASE >> 1)),
				Math.max(slopeCos(wx[0] - 1024, wx[0] + 1024), slopeCos(wx[1] - 1024, wx[1] + 1024)));
		if ((flags & SAFE_LANDING) == 0 && (cos < LANDING_COS || trick >= 0)) {
			crash();
			return;
		}
		trick = -1;
		// Only jumps of at least 6 ticks count. Positions are in 1/1024 px and a metre is 10 px,
		// hence / 10240: 150 px gives 15 m and 150 points. The height runs from the top to the
		// lower of take-off and landing, since y grows downward.
		if (airTicks >= JUMP_TICKS) {
			int y = Math.max(takeoffY, getCenterY());
			jumpDistance = Math.abs(getCenterX() - takeoffX) / 10240;
			jumpHeight = (y - topY) / 10240;
			airTime = airTicks * 60;
			events |= LANDED;
			int points = jumpDistance * 10;
			score += points;
			if (combo && points > 0) {
				addPopup(points, -1);
			}
		}
		if (combo) {
			// Landing banks the charge into the level, up to 2048, a multiplier of 3.
			comboLevel = Math.min(2048, comboLevel + comboCharge);
			comboCharge = 0;
		}
	}

	/**
	 * The cosine (x 1024) between the bike and the ground from x0 to x1.
	 */
	private int slopeCos(int x0, int x1) {
		int gx = x1 - x0;
		int gy = track.groundY(x1) - track.groundY(x0);
		int ux = wx[1] - wx[0];
		int uy = wy[1] - wy[0];
		// Times 1024 the product passes the int range, hence long.
		return (int) (((long) ux * gx + (long) uy * gy) * 1024
				/ ((long) Math.max(1, length(ux, uy)) * Math.max(1, length(gx, gy))));
	}

	private void crash() {
		state = 2;
		stateTicks = 0;
		events |= CRASHED;
		int cvx = vx[0] + vx[1] >> 1;
		int cvy = vy[0] + vy[1] >> 1;
		crashSpeed = length(cvx, cvy) >> 10;
		trick = -1;
		mode = 0;
		endCombo();
		ragdoll = true;
		Point p = Point.obtain();
		// Points 4..9 come free; their last position is set back by the bike's mean speed, so the
		// body flies on with the bike's momentum. Points 2 and 3 stay on the bike.
		for (int i = 4; i < 10; i++) {
			sprite.getPoint(i, p);
			px[i] = p.x;
			py[i] = p.y;
			ox[i] = p.x - cvx;
			oy[i] = p.y - cvy;
		}
		Point.release();
	}

	/**
	 * True when the rider's point i is within margin of the ground.
	 */
	private boolean touches(int i, int margin) {
		Point p = Point.obtain();
		sprite.getPoint(i, p);
		boolean hit = p.y + margin > track.groundY(p.x);
		Point.release();
		return hit;
	}

	/**
	 * Pushes wheel w out of the ground; notes its contact and the ground's normal there.
	 */
	private void collide(int w) {
		int cx = wx[w];
		int cy = wy[w];
		int last = track.getPointCount() - 1;
		int from = track.findSegment(cx - WHEEL_RADIUS - (8 << 10));
		int to = track.findSegment(cx + WHEEL_RADIUS + (8 << 10));
		long best = Long.MAX_VALUE;
		int bx = 0;
		int by = 0;
		for (int i = from; i <= to; i++) {
			// An index before the first point or at the last one becomes a flat stretch 8192 px (1
			// << 23) past that end, so the ground goes on beyond the track.
			int a = Math.max(i, 0);
			int b = Math.min(i + 1, last);
			int ax = track.getPointX(a) << 10;
			int ay = track.getPointY(a) << 10;
			int ex = track.getPointX(b) << 10;
			int ey = track.getPointY(b) << 10;
			if (i < 0) {
				ax -= 1 << 23;
			} else if (i >= last) {
				ex += 1 << 23;
			}
			long dx = ex - ax;
			long dy = ey - ay;
			long dd = dx * dx + dy * dy;
			long t = ((long) (cx - ax) * dx + (long) (cy - ay) * dy);
			int qx = ax;
			int qy = ay;
			if (t >= dd) {
				qx = ex;
				qy = ey;
			} else if (t > 0) {
				qx = ax + (int) (dx * t / dd);
				qy = ay + (int) (dy * t / dd);
			}
			long ddx = cx - qx;
			long ddy = cy - qy;
			long d2 = ddx * ddx + ddy * ddy;
			if (d2 < best) {
				best = d2;
				bx = qx;
				by = qy;
			}
		}
		// A centre below groundY gets the normal toward its nearest point, so it is set out on the
		// far side of that point, above the ground.
		boolean inside = cy > track.groundY(cx);
		int dist = (int) Math.sqrt((double) best);
		// Within 128 (1/8 px) beyond the radius a wheel counts as touching but is not moved; only
		// a wheel nearer than its radius, or below the ground line, is pushed out.
		if (!inside && dist >= WHEEL_RADIUS + CONTACT) {
			return;
		}
		contact[w] = true;
		if (!inside && dist >= WHEEL_RADIUS) {
			return;
		}
		int mx;
		int my;
		// A centre right on the ground has no direction; it goes straight up.
		if (dist == 0) {
			mx = 0;
			my = -1024;
		} else if (inside) {
			mx = (int) ((long) (bx - cx) * 1024 / dist);
			my = (int) ((long) (by - cy) * 1024 / dist);
		} else {
			mx = (int) ((long) (cx - bx) * 1024 / dist);
			my = (int) ((long) (cy - by) * 1024 / dist);
		}
		nx[w] = mx;
		ny[w] = my;
		// WHEEL_RADIUS >> 10 is 6, so the unit normal times 6 puts the centre exactly 6 px from
		// the nearest ground point.
		wx[w] = bx + (mx * (WHEEL_RADIUS >> 10));
		wy[w] = by + (my * (WHEEL_RADIUS >> 10));
		// Only speed into the ground is removed, so a wheel never bounces.
		int vn = vx[w] * mx + vy[w] * my >> 10;
		if (vn < 0) {
			int before = length(vx[w], vy[w]);
			vx[w] -= vn * mx >> 10;
			vy[w] -= vn * my >> 10;
			// A wheel that touched last tick and hits at over 1 px per tick gets back three
			// quarters of the speed the hit took: before 8192 and after 4096 give keep 7168.
			if (rolling[w] && vn < -1024) {
				// a rolling wheel meeting a steeper slope keeps most of its speed
				int after = Math.max(1, length(vx[w], vy[w]));
				int keep = before - (before - after >> 2);
				vx[w] = (int) ((long) vx[w] * keep / after);
				vy[w] = (int) ((long) vy[w] * keep / after);
			}
		}
	}

	/**
	 * Keeps the wheels WHEELBASE apart and drops their speed along the bike.
	 */
	private void constrain() {
		int dx = wx[1] - wx[0];
		int dy = wy[1] - wy[0];
		int len = Math.max(1, length(dx, dy));
		int ux = (int) ((long) dx * 1024 / len);
		int uy = (int) ((long) dy * 1024 / len);
		// The shift binds weaker than the minus: each wheel takes half of len - WHEELBASE, so at
		// 25 px apart both move 0.5 px inward.
		int half = len - WHEELBASE >> 1;
		wx[0] += half * ux >> 10;
		wy[0] += half * uy >> 10;
		wx[1] -= half * ux >> 10;
		wy[1] -= half * uy >> 10;
		// Half the wheels' relative speed along the bike goes to each, removing the stretch and
		// keeping their common motion.
		int rv = ((vx[1] - vx[0]) * ux + (vy[1] - vy[0]) * uy >> 10) >> 1;
		vx[0] += rv * ux >> 10;
		vy[0] += rv * uy >> 10;
		vx[1] -= rv * ux >> 10;
		vy[1] -= rv * uy >> 10;
	}

	/**
	 * The rider's points after a crash: they fly, fall and slide, held by the sprite's segments
	 * between them.
	 */
	private void moveBody() {
		for (int i = 4; i < 10; i++) {
			int mx = px[i] - ox[i];
			int my = py[i] - oy[i] + GRAVITY;
			ox[i] = px[i];
			oy[i] = py[i];
			px[i] += mx;
			py[i] += my;
		}
		int[] seg = sprite.segmentTable;
		for (int k = 0; k < 3; k++) {
			// Each segment is six ints: two point indices, then its length in pixels. Only links
			// between free points (4..9) hold, so the body leaves the bike.
			for (int s = 0; s < seg.length; s += 6) {
				int a = seg[s];
				int b = seg[s + 1];
				if (a >= 4 && b >= 4) {
					int dx = px[b] - px[a];
					int dy = py[b] - py[a];
					int len = Math.max(1, length(dx, dy));
					// half is 512 times the relative length error, so each end moves half of it.
					int half = (int) ((long) (len - (seg[s + 2] << 10)) * 512 / len);
					px[a] += dx * half >> 10;
					py[a] += dy * half >> 10;
					px[b] -= dx * half >> 10;
					py[b] -= dy * half >> 10;
				}
			}
			for (int i = 4; i < 10; i++) {
				// The head (6) stays 3 px above the ground and the others 1 px, the margins that
				// crash a rider in step; a point on the ground loses its vertical speed and a
				// quarter of its horizontal one.
				int g = track.groundY(px[i]) - (i == 6 ? 3 << 10 : 1 << 10);
				if (py[i] > g) {
					py[i] = g;
					oy[i] = g;
					ox[i] = px[i] - (px[i] - ox[i]) * 3 / 4;
				}
			}
		}
	}

	/**
	 * Sets the sprite's points from the bike, the lean and the trick.
	 */
	private void pose() {
		sprite.setPoint(0, wx[0], wy[0]);
		sprite.setPoint(1, wx[1], wy[1]);
		int dx = wx[1] - wx[0];
		int dy = wy[1] - wy[0];
		int len = Math.max(1, length(dx, dy));
		int ux = (int) ((long) dx * 1024 / len);
		int uy = (int) ((long) dy * 1024 / len);
		// Lean -1024..0 blends the back pose into the upright one with f = lean + 1024, and
		// 0..1024 the upright one into the forward one; lean -512 is halfway between back and
		// upright.
		int[] from = POSES[lean < 0 ? 0 : 1];
		int[] to = POSES[lean < 0 ? 1 : 2];
		int f = lean < 0 ? lean + 1024 : lean;
		int[] extra = null;
		int amount = 0;
		if (trick >= 0) {
			extra = TRICK_POSES[trick >> 2];
			// The trick pose grows by a third each tick from its start and shrinks the same way
			// over its last ticks; slot 0 moves 768/1024 of the offset, slot 3 1023/1024.
			int edge = Math.min(trickTime + 1, trickLength - trickTime);
			amount = Math.min(1024, edge * 341) * (768 + 85 * (trick & 3)) >> 10;
		}
		for (int i = 2; i < 10; i++) {
			if (ragdoll && i >= 4) {
				sprite.setPoint(i, px[i], py[i]);
				continue;
			}
			int k = (i - 2) << 1;
			// POSES are in 1/4 px, so << 8 gives 1/1024 px; (to - from) * f >> 2 is the same scale
			// times f / 1024.
			int a = (from[k] << 8) + ((to[k] - from[k]) * f >> 2);
			int b = (from[k + 1] << 8) + ((to[k + 1] - from[k + 1]) * f >> 2);
			if (extra != null) {
				a += extra[k] * amount >> 2;
				b += extra[k + 1] * amount >> 2;
			}
			// b counts upward: across the bike, up is (uy, -ux)
			sprite.setPoint(i, wx[0] + (int) ((long) a * ux + (long) b * uy >> 10),
					wy[0] + (int) ((long) a * uy - (long) b * ux >> 10));
		}
	}

	private static int length(int x, int y) {
		return (int) Math.sqrt((double) x * x + (double) y * y);
	}

	private int getCenterX() {
		return wx[0] + wx[1] >> 1;
	}

	private int getCenterY() {
		return wy[0] + wy[1] >> 1;
	}

	/**
	 * The bike's middle, in pixels.
	 */
	public int getX() {
		return getCenterX() >> 10;
	}

	public int getY() {
		return getCenterY() >> 10;
	}

	public int getState() {
		return state;
	}

	public void forceFinish() {
		state = 3;
	}

	public boolean hasFlag(int flag) {
		return ((flags | events) & flag) != 0;
	}

	/**
	 * Adds permanent flags: 2048 safe landings.
	 */
	public void addFlags(int flag) {
		flags |= flag;
	}

	/**
	 * The length in metres (10 px) of the last landed jump, or of the jump going on.
	 */
	public int getJumpDistance(boolean last) {
		return last ? jumpDistance : air ? Math.abs(getCenterX() - takeoffX) / 10240 : 0;
	}

	/**
	 * The height in metres of the last landed jump over its lower end, or of the jump going on
	 * over its take-off.
	 */
	public int getJumpHeight(boolean last) {
		return last ? jumpHeight : air ? (takeoffY - topY) / 10240 : 0;
	}

	/**
	 * The air time of the last landed jump, in milliseconds.
	 */
	public int getAirTime() {
		return airTime;
	}

	/**
	 * The speed at the crash, in whole pixels per tick.
	 */
	public int getCrashSpeed() {
		return crashSpeed;
	}

	/**
	 * The trick completed in this tick, or -1.
	 */
	public int getCompletedTrick() {
		return completedTrick;
	}

	public boolean isFinished() {
		return state >= 3;
	}

	/**
	 * The pixels from the bike to the ground point checkpoint, negative once past it; positive
	 * when there is none (-1).
	 */
	public int distanceTo(int checkpoint) {
		if (checkpoint < 0) {
			return Integer.MAX_VALUE;
		}
		return track.getPointX(checkpoint) - getX();
	}

	/**
	 * The finish line is crossed: the ride is over unless the rider is already down.
	 */
	public void halt() {
		if (state == 0) {
			state = 3;
			mode = 0;
		}
	}

	/**
	 * The ticks ridden.
	 */
	public int getTime() {
		return time;
	}

	public int getScore() {
		return score;
	}

	/**
	 * 1 + combo level / 1024 while a combo lasts, else 0.
	 */
	public int getMultiplier() {
		return combo ? 1 + (comboLevel >> 10) : 0;
	}

	public int getPopupCount() {
		return popupCount;
	}

	public int getPopupStart() {
		return popupStart;
	}

	public char[][] getPopupTexts() {
		return popupTexts;
	}

	public int[] getPopupSizes() {
		return popupSizes;
	}

	/**
	 * One painted frame: the oldest popup goes after about a second.
	 */
	public void advancePopups() {
		for (int i = 0; i < popupCount; i++) {
			popupAges[(popupStart + i) % 3]++;
		}
		// At most one popup goes per frame; 25 frames of 40 ms is a second.
		if (popupCount > 0 && popupAges[popupStart] >= POPUP_FRAMES) {
			popupStart = (popupStart + 1) % 3;
			popupCount--;
		}
	}

	/**
	 * Bit 1: show the combo bars.
	 */
	public int getHudFlags() {
		return state == 0 ? 1 : 0;
	}

	public int getComboLevel() {
		return comboLevel;
	}

	public int getComboCharge() {
		return comboCharge;
	}

	public boolean hasCombo() {
		return combo;
	}

	/**
	 * 1 while the slot of a trick group (slotGroup) is being chosen, else 0.
	 */
	public int getMode() {
		return mode;
	}

	public int[] getTrickCounts() {
		return trickCounts;
	}
}
