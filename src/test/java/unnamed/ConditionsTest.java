/*
 * Checks that an element whose enable condition fails is disabled, and that moving between
 * siblings skips it and wraps round the list; the conditions object passes only odd conditions.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConditionsTest {

	/**
	 * Sets the enable condition before applyState, so the state applied reflects that condition.
	 */
	private static GuiElement entry(Conditions c, int enable) {
		GuiElement e = new GuiElement();
		e.decodeFlags(87, 24);
		e.setEnabledCond(enable);
		e.applyState(c);
		return e;
	}

	@Test
	public void conditionsEnableElementsAndFocusSkipsTheDisabledOnes() throws Exception {
		Conditions odd = new Conditions() {
			public boolean test(int condition) {
				return condition % 2 == 1;
			}
		};
		GuiElement root = new GuiElement();
		GuiElement list = new GuiElement();
		root.addChild(list);
		GuiElement a = entry(odd, 1), b = entry(odd, 2), c = entry(odd, 3);
		list.addChild(a);
		list.addChild(b);
		list.addChild(c);
		assertTrue(a.isEnabled());
		assertFalse(b.isEnabled());
		// With odd conditions, a (1) and c (3) are enabled and b (2) is not: from a the next
		// sibling skips b to c, and from c it wraps back to a.
		assertSame(c, list.nextSibling(a, 40, true));
		assertSame(a, list.nextSibling(c, 40, true));
		assertSame(c, list.prevSibling(a, 40, true));
	}
}
