package unnamed;

/**
 * A bike and its rider on a track. States: 0 riding, 2 crashing, 3 finished, 4 ended.
 */
public final class Rider {

	public int powerCount;
	public int[] powerIcons = new int[3];
	public int powerStart;
	public int slotGroup;
	public int[] slotUses = new int[12];

	private int state;
	private int flags;
	private int time;
	private int score;
	private int multiplier;
	private int pendingTrick;
	private final int[] trickCounts = new int[12];
	private final char[][] popupTexts = new char[3][];
	private final int[] popupSizes = new int[3];

	public static void resetCaches() {
	}

	public boolean acceptsInput() {
		return state == 0;
	}

	public boolean isAirborne() {
		return false;
	}

	public void setPendingTrick(int trick) {
		pendingTrick = trick;
	}

	public boolean hasPendingTrick() {
		return pendingTrick != 0;
	}

	public void clearPendingTrick() {
		pendingTrick = 0;
	}

	public int getTimeStep() {
		return 1024;
	}

	public void pressKey(int key) {
	}

	public void update(Track track) {
		time++;
	}

	public void updateIdle(Track track) {
	}

	public int getState() {
		return state;
	}

	public void forceFinish() {
		state = 3;
	}

	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public void addFlags(int flag) {
		flags |= flag;
	}

	public int getJumpDistance(boolean last) {
		return 0;
	}

	public int getJumpHeight(boolean last) {
		return 0;
	}

	public int getAirTime() {
		return 0;
	}

	public int getCrashSpeed() {
		return 0;
	}

	public int getCompletedTrick() {
		return -1;
	}

	public boolean isFinished() {
		return state >= 3;
	}

	public int distanceTo(int checkpoint) {
		return 1;
	}

	public void halt() {
		state = 3;
	}

	public int getTime() {
		return time;
	}

	public int getScore() {
		return score;
	}

	public int getMultiplier() {
		return multiplier;
	}

	public int getPopupCount() {
		return 0;
	}

	public int getPopupStart() {
		return 0;
	}

	public char[][] getPopupTexts() {
		return popupTexts;
	}

	public int[] getPopupSizes() {
		return popupSizes;
	}

	public void advancePopups() {
	}

	public int getHudFlags() {
		return 0;
	}

	public int getComboLevel() {
		return 0;
	}

	public int getComboCharge() {
		return 0;
	}

	public boolean hasCombo() {
		return false;
	}

	public int getMode() {
		return 0;
	}

	public int[] getTrickCounts() {
		return trickCounts;
	}

	public void setStartPose(int pose) {
	}
}
