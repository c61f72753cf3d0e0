package unnamed;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The tests share one running game, so they run in the order of its life: the first start, then
 * rides, then the progress, which ends with the exit.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({StartFlowTest.class, ConditionsTest.class, RiderTest.class, RideTest.class, ProgressTest.class})
public class GameTests {
}
