/*
 * Runs a table-driven menu system on top of Screen. selectItem builds each menu's GuiElement tree
 * from resource tables for menus, items and soft keys, restores any remembered focus and starts a
 * transition. paint moves transitionProgress toward TRANSITION_ONE while drawing the old and new
 * menus, and onTick turns key state into focus moves and actions. Actions are ints decoded by
 * handleAction; item clicks, focus and blur, soft keys, menu entry and exit and setting toggles
 * all pass through it. An 8-slot settings array, loaded once in initialize, holds options such as
 * sounds and language and is written back under storeId.
 */
package unnamed;

public abstract class MenuScreen extends Screen {
	/**
	 * Slots in the 8-entry settings array; language should be read through getLanguage, because
	 * getSetting logs a warning for that slot.
	 */
	public static final int
		  SETTING_UI_SOUNDS = 4
		, SETTING_LANGUAGE = 6
		, SETTING_FORCE_EDGE = 7
	;
	
	/**
	 * Values for transitionType that paint switches on; each selectItem call resets the type to
	 * DEFAULT_TRANSITION.
	 */
	private static final int
		  TRANSITION_SCROLL = 1
		, TRANSITION_SHOW = 2
		, TRANSITION_POPUP_SCROLL = 3
		, TRANSITION_POPUP_HIDE = 4
	;

	private static final int
		  DEFAULT_TRANSITION = TRANSITION_SCROLL
		, DEFAULT_TRANSITION_SPEED = 10
	;

	/**
	 * Bits that hasFlag tests against column 6 of a menu's row. Strong focus remembers the focused
	 * item across visits, weak focus moves focus to the cursor's findLargestChild result, and lazy
	 * render stops action 9 from polling.
	 */
	private static final int
		  ITEM_FLAG_STRONG_FOCUS = 1<<0
		, ITEM_FLAG_WEAK_FOCUS = 1<<1
		, ITEM_FLAG_LAZY_RENDER = 1<<2
	;

	/**
	 * Full transition progress. Progress is a 10-bit fraction, so scaling by it ends with a shift
	 * right by 10.
	 */
	public static final int TRANSITION_ONE = 1024;

	private static final int
		  LANGUAGE_INVALID = -1
	;

	private int transitionType;
	private int transitionSpeed;
	public int transitionProgress;
	/**
	 * 0 when no transition is running; otherwise the sign gives the scroll direction, 1 from
	 * setSelectedIndex and -1 from clearSelection.
	 */
	private int transitionDirection;

	public GuiElement currentMenu;
	/**
	 * The menu being transitioned away from; it is kept only until the transition completes.
	 */
	private GuiElement previousMenu;

	private GuiElement focusedItem;

	private GuiElement leftSoftKey;
	private GuiElement rightSoftKey;

	public Rect viewport = new Rect();
	public Rect screenBounds = new Rect();

	private boolean waiting;

	public int menuDataId = -1;
	public int selectedIndex = -1;
	public int previousIndex = -1;
	/**
	 * Both arrays are indexed by menu row, allocated on the first selectItem and filled with -1.
	 * menuParents holds the menu to return to, and menuFocus the item id to focus again.
	 */
	public byte[] menuParents;
	private byte[] menuFocus;

	public int visualOptionsId = -1;

	/**
	 * May hold the negative search result left by initialize; isActionEnabled enables action type
	 * 6 while it is negative.
	 */
	public int language = MenuScreen.LANGUAGE_INVALID;
	public String[] appInfo;

	public int storeId, sessionId;
	private boolean changingItem;
	private boolean repaintNeeded;

	public MenuScreen(int menuDataId) {
		setMenuDataId(menuDataId);
	}

	public void loadAppInfo() {
		Resources.load(0);
		
		appInfo = new String[2];
		// Concatenating "" turns a missing property into the text "null", so both entries are
		// non-null when toUpperCase runs.
		appInfo[0] = getAppProperty("MIDlet-Name") + "";
		appInfo[1] = getAppProperty("MIDlet-Version") + "";
		appInfo[0] = appInfo[0].toUpperCase();
		
		Platform.init(85);
	}
	
	//For settings.
	private int[] settings;
	private boolean initialized;

	public void initialize() {
		super.initialize();
		// The body runs once. initialized is set only at the end, so setLanguage below doesn't yet
		// write to settings, and updateView skips applyVisualOptions.
		if (!initialized) {
			onInit();
			settings = Resources.loadInts(storeId);
			// Missing settings, or status 1, get a fresh 8-slot array if none exists, with the
			// language slot set to -1. A stored array of the wrong length is deleted, replaced by
			// defaults and marked dirty so it is written back.
			if (settings == null || Resources.getStatus() == 1) {
				resetLanguage(true);
			} else if (settings.length != 8) {
				Resources.deleteRecord(storeId);
				settings = null;
				resetLanguage(true);
				Resources.markDirty(storeId);
			}
			language = settings[SETTING_LANGUAGE];
			int found = new ItemIndex().findLanguage(midlet, Platform.getLocale(), language, true);
			setLanguage(found);
			if (found < 0) {
				//Map a negative search result back to a valid index...
				found = -(found + 1);
			}
			// For example, a result of -3 becomes index 2 here, while the language field itself
			// keeps -3.
			Platform.setLanguage(found);
			updateView();
			// Sounds follow the stored UI sounds slot, where 0 means off.
			setSoundEnabled(getSetting(SETTING_UI_SOUNDS) != 0);
			initialized = true;
		}
	}

	public void setSize(int width, int height) {
		// screenBounds always starts as a copy of the full viewport. Soft keys are laid out before
		// the menu, because the menu's layout depends on the scroller alignment they set.
		viewport.set(0, 0, width, height);
		screenBounds.setTo(viewport);
		if (currentMenu != null) {
			layoutSoftKeys(currentMenu);
			currentMenu.layoutWithin(screenBounds, this);
		}
	}

	public void updateView() {
		// Visual option texts are applied only after initialize has finished; the relayout through
		// action 23 runs either way.
		if (initialized) {
			applyVisualOptions();
		}
		handleAction(23);
	}

	/**
	 * Returns the menu's element that holds the soft keys; callers check for null.
	 */
	protected abstract GuiElement getScroller(GuiElement menu);

	/**
	 * Returns the element within the menu that an item is added to.
	 */
	protected abstract GuiElement getContainer(GuiElement menu, GuiElement item);

	/**
	 * Style row for the soft key on one side, 0 left and 1 right.
	 */
	protected abstract int getSoftKeyStyle(int side);

	public final void setMenuDataId(int menuId) {
		menuDataId = menuId;
	}

	public void paint(Painter g) {
		// Nothing is drawn until a menu has been selected.
		if (selectedIndex >= 0) {
			repaintNeeded |= true;
			if (repaintNeeded) {
				repaintNeeded = false;
				//Do transition...
				g.save();
				// TRANSITION_SCROLL eases out: each paint adds the remaining distance divided by
				// speed/4, plus 1 so the end is always reached. With speed 10 progress runs 0,
				// 513, 769, 897 and so on. Other types step linearly by 1024/speed, which is 102
				// for speed 10, and reach TRANSITION_ONE on the 11th paint.
				final boolean doSilkScrolling = (transitionType == TRANSITION_SCROLL);
				final int speed = transitionSpeed;
				if (doSilkScrolling) {
					transitionProgress += (TRANSITION_ONE - transitionProgress) / Math.max(1, speed >> 2);
					transitionProgress++;
				} else {
					transitionProgress += (TRANSITION_ONE / Math.max(1, speed));
				}
				
				if (transitionProgress >= TRANSITION_ONE) {
					transitionProgress = TRANSITION_ONE;
					
					// When the transition ends, the menu being left gets onScrollStart and the
					// action in column 4 of its row. previousMenu is cleared first, so this
					// happens once per transition.
					if (previousMenu != null) {
						previousMenu = null;
						onScrollStart(previousIndex, transitionDirection);
						handleAction(Resources.getCell(Resources.getValue(menuDataId, 0), previousIndex, 4));
					}
					transitionDirection = 0;
				}

				// Render...
				if (transitionDirection != 0) {
					// Keeps repainting while the transition runs.
					repaintNeeded = true;
					if (transitionType == TRANSITION_SCROLL) {
						// The old menu is shifted left by width*progress*direction/1024 and the
						// new one sits a full width further. For width 240, direction 1 and
						// progress 512, the old menu is at -120 and the new at 120; at
						// TRANSITION_ONE the new menu lands at 0.
						g.translate(-(screenBounds.getWidth() * transitionProgress * transitionDirection >> 10), 0);
						if (previousMenu != null) {
							GuiElement p;
							if ((p = getScroller(previousMenu)) != null) {
								// The old menu's scroller holds its soft keys, so hiding it keeps
								// them from being drawn beside the new ones.
								p.setVisible(false);
							}
							onPaintMenu(g, previousMenu, previousIndex);
							previousMenu.paint(g);
						}
						g.translate(screenBounds.getWidth() * transitionDirection, 0);
					} else if (transitionType == TRANSITION_SHOW) {
						if (previousMenu != null) {
							g.toggleOverlay();
							GuiElement p;
							if ((p = getScroller(previousMenu)) != null) {
								p.setVisible(false);
							}
							onPaintMenu(g, previousMenu, previousIndex);
							previousMenu.paint(g);
						}
						g.toggleOverlay();
					} else if (transitionType == TRANSITION_POPUP_SCROLL) {
						//Normal scroll behind popup.
						g.translate(-(screenBounds.getWidth() * transitionProgress * transitionDirection >> 10), 0);
						if (previousMenu != null) {
							g.toggleOverlay();
							GuiElement p;
							if ((p = getScroller(previousMenu)) != null) {
								p.setVisible(false);
							}
							onPaintMenu(g, previousMenu, previousIndex);
							previousMenu.paint(g);
							g.toggleOverlay();
						}
						g.translate(screenBounds.getWidth() * transitionDirection, 0);
					} else if (transitionType == TRANSITION_POPUP_HIDE) {
						//Popup hide transition.
						GuiElement p;
						if ((p = getScroller(previousMenu)) != null) {
							p.setVisible(false);
						}
						onPaintMenu(g, previousMenu, previousIndex);
						previousMenu.paint(g);
					}
				}
				if (currentMenu != null) {
					// The menu is laid out again only when applyState returns true.
					if (currentMenu.applyState(this)) {
						currentMenu.layoutWithin(screenBounds, this);
					}
					//Move the cursor onto the focused item and paint the focus...
					if (focusedItem != null) {
						GuiElement item;
						// The scrollable child is the cursor element. It is moved onto the focused
						// item before painting so that both stay in step.
						if ((item = currentMenu.findByFlags(GuiElement.IS_SCROLL)) != null) {
							item.scrollToChild(focusedItem);
						}
						// The focus rectangle is painted before the menu, so the menu draws over
						// it.
						paintFocus(g, focusedItem);
					}
					onPaintMenu(g, currentMenu, selectedIndex);
					currentMenu.paint(g);
				}
				g.restore();
			}
		}
	}

	/**
	 * Fills the focused item's bounds with opaque red; subclasses can override this to change the
	 * highlight.
	 */
	protected void paintFocus(Painter g, GuiElement item) {
		final Rect b = item.getBounds();
		g.setColor(0xFFFF0000);
		g.fillRect(b.left, b.top, b.getWidth(), b.getHeight());
	}

	public void onScrollStart(int fromMenu, int direction) {
		//Do nothing.
	}

	protected void onPaintMenu(Painter g, GuiElement scroller, int index) {
		//Override me!
	}

	public void onTick() {
		// Input is processed only while a menu is selected.
		if (selectedIndex >= 0) {
			updateMenuInput();
		}
	}

	public void onItemAdded(GuiElement item) {
		//Override me!
	}
	
	public void unfocusItem(GuiElement item) {
		handleAction(item.getBlurAction());
	}
	
	public void focusItem(GuiElement item) {
		// Disabled items and the item already in focus are ignored. The old item's blur action
		// runs before the new item's focus action.
		if (item.isEnabled()&& item != focusedItem) {
			if (focusedItem != null) {
				unfocusItem(focusedItem);
			}
			handleAction(item.getFocusAction());
			focusedItem = item;
			repaintNeeded = true;
		}
	}
	
	private void activateItem(GuiElement item) {
		if (item != null && item.isEnabled()) {
			int action = item.getAction();
			// The low 10 bits hold the action type. Type 10 on a focusable item is refused,
			// because handleAction type 10 calls activateItem on the focused item again and could
			// loop.
			if ((action & 0x3ff) == 10 
					&& item.isFocused()) {
				Log.error("ACTION_SELECT can't be used as click action for selectable menu items!", 0);
				return;
			}
			handleAction(item.getAction());
		}
	}

	public void updateMenuInput() {
		if (currentMenu != null) {
			GuiElement cursor;
			if ((cursor = currentMenu.findByFlags(GuiElement.IS_SCROLL)) != null) {
				GuiElement possible, active;
				//Set focus if possible...
				if (hasFlag(selectedIndex, ITEM_FLAG_WEAK_FOCUS)) {
					if((possible = cursor.findLargestChild()) != null && possible != focusedItem) {
						focusItem(possible);
					}
				} 
				//Let the cursor scroll if there is no drag area...
				if (cursor.findByFlags(GuiElement.IS_FOCUSED) == null) {
					// With no focusable child, up and down page the list, and fire activates only
					// when neither left nor right is pressed.
					if (isUpPressed()) {
						cursor.pageUp();
					} else if (isDownPressed()) {
						cursor.pageDown();
					} else if (!isLeftPressed() && !isRightPressed() && isFirePressed()) {
						activateItem(focusedItem);
					}
				} else {
					//Move the focus between items...
					if (focusedItem != null) {
						//Handle keys...
						if (isUpPressed()) {
							//Skip up to first/next selectable item...
							active = focusedItem;
							// The search starts from the focused item's parent, found by uid in
							// the current menu, using the IS_ENABLED | IS_FOCUSED mask; a null
							// result leaves focus unchanged.
							possible = currentMenu.findById(active.getParentUid());
							if ((possible = possible.prevSibling(active, GuiElement.IS_ENABLED | GuiElement.IS_FOCUSED, true)) != null) {
								focusItem(possible);
							}
						} else if (isDownPressed()) {
							active = focusedItem;
							possible = currentMenu.findById(active.getParentUid());
							if ((possible = possible.nextSibling(active, GuiElement.IS_ENABLED | GuiElement.IS_FOCUSED, true)) != null) {
								//Skip down to first/next selectable item...
								focusItem(possible);
							}
						} else if (!isLeftPressed() && !isRightPressed() && isFirePressed()) {
							activateItem(focusedItem);
						}
					}
				}
				// A cursor that is still scrolling, or whose scroll flag is consumed here, asks
				// for another paint.
				if (cursor.isScrolling() || cursor.consumeScrollFlag()) {
					repaintNeeded = true;
				}
			} else {
				//No cursor: activate the focused item directly...
				if (focusedItem != null && isFirePressed()) {
					activateItem(focusedItem);
				}
			}
			//Handle common menu independent input...
			handleKeys();
		}
	}
	
	public void handleKeys() {
		final int softKeys = Resources.getValue(menuDataId, 2);
		// These key bits trigger the current menu's left and right soft key rows, but only when the
		// row exists and its column-4 condition is enabled.
		if (isKeyPressed(131072)) {
			// Left takes precedence: when both keys are pressed, only the left soft key acts.
			// Column 3 of the soft key row holds the action it fires.
			if (leftSoftKeyRow >= 0 && isActionEnabled(
					Resources.getCell(softKeys, leftSoftKeyRow, 4))) {
				handleAction(Resources.getCell(softKeys, leftSoftKeyRow, 3));
			}
		} else if (isKeyPressed(1310720)) {
			if (rightSoftKeyRow >= 0 && isActionEnabled(
					Resources.getCell(softKeys, rightSoftKeyRow, 4))) {
				handleAction(Resources.getCell(softKeys, rightSoftKeyRow, 3));
			}		
		}
		//Handle other gui keys...
		updateKeys();
	}
	
	public boolean isActionEnabled(int action) {
		// Type 5 is allowed only while not waiting and when Resources permits going back; type 6
		// only while language is negative, as it can be after initialize.
		switch (action & 0x3ff) {
			case 5:
				if (!waiting && Resources.isBackAllowed()) {
					//Forward the key event...
					return true;
				}
				return false;
			case 6:
				if (language < 0) {
					return true;
				}
				return false;
		}
		return super.isActionEnabled(action);
	}

	public void handleAction(final int event) {
		// Events pack an argument above a 10-bit type. For example (3 << 10) | 17 = 3089 gives
		// index 3 and type 17, which selects menu 3 without a transition.
		int index = event >> 10;
		final int type = event & 0x3ff;
		switch (type) {
			case 9 :
				// The first type 9 event only sets waiting. A later one polls Resources up to 50
				// times until poll returns false, unless the menu has lazy render or a transition
				// is running.
				if (!waiting) {
					waiting = true;
				} else if (!hasFlag(selectedIndex, ITEM_FLAG_LAZY_RENDER) 
						&& transitionDirection == 0) {
					int c = 50;
					do {
						waiting = Resources.poll();
						c--;
					} while (c > 0 && waiting);
				}
				break;
			case 1 :
				int delay;
				switch (index) {
					case 0:
						delay = 2500;
						break;
					case 1:
						delay = 6000;
						break;
					default:
						delay = 0;
						break;
				}
				startTimer(index, delay);
				break;
			case 10 :
				activateItem(focusedItem);
				break;
			case 11 :
				stop();
				break;
			case 12 :
				// Index 5 reuses the current language, clamped to 0 if it is negative.
				if (index == 5) {
					index = Math.max(0, language);
				}
				setLanguage(index);
				//Store as global language for common strings and such...
				Platform.store(0, index, sessionId);
				break;
			case 13 :
				setSoundEnabled(index != 0);
				break;
			case 14 :
				shutdown(getSetting(MenuScreen.SETTING_FORCE_EDGE));
				break;
			case 15 :
				setSetting(MenuScreen.SETTING_UI_SOUNDS, index);
				setSoundEnabled(index != 0);
				applyVisualOptions();
				break;
			case 16 :
				//Store as global language for common strings and such...
				Platform.setLanguage(language);
				updateView();
				break;
			// 17 switches menus without a transition or a parent record, 18 moves forward and
			// records the parent, and 19 returns to the parent.
			case 17 :
				selectItem(index, 0);
				break;
			case 18 :
				setSelectedIndex(index);
				break;
			case 19 :
				clearSelection();
				break;
			case 20 :
				Resources.playSound(index);
				break;
			case 21 :
				Resources.stopSound(index);
				break;
			case 22 :
				saveSettings(storeId, settings);
				break;
			case 23 :
				if (!changingItem && currentMenu != null) {
					currentMenu.layoutWithin(screenBounds, this);
					repaintNeeded = true;
				}
				break;
			case 24 :
				//Toggle a setting between its default and opposite value...
				final int oldValue, newValue;
				final int settingIndex = index;
				oldValue = getSetting(settingIndex);
				// Without a visual options row, the toggle uses default 0, opposite 1 and change
				// action 0. Any value other than the default becomes the default, so 5 turns into
				// 0, while the default turns into the opposite value.
				int defaultValue = 0;
				int oppositeValue = 1;
				int changeAction = 0;
				int row;
				if (visualOptionsId >= 0 
						&& (row = Resources.indexOf(visualOptionsId, 0, settingIndex)) >= 0) {
					if (Resources.getCell(visualOptionsId, row, 2) != 0) {
						Log.debug("Only boolean visual options are implemented for now!");
					}
					// Column 5 holds the opposite value, column 6 the default and column 7 the
					// action run on a change; applyVisualOptions reads the same columns as valueA
					// and valueB.
					oppositeValue = Resources.getCell(visualOptionsId, row, 5);
					defaultValue = Resources.getCell(visualOptionsId, row, 6);
					changeAction = Resources.getCell(visualOptionsId, row, 7);
				}
				newValue = (oldValue == defaultValue ? oppositeValue : defaultValue);
				setSetting(settingIndex, newValue);
				if (oldValue != newValue) {
					// The change action receives the new value as its index: with change action
					// 13, setting the value to 1 runs (1 << 10) | 13, which enables sound.
					handleAction(newValue << 10 | changeAction);
				}
				applyVisualOptions();
				// The option's text changed: lay it out again, so its lines fit the new text.
				handleAction(23);
				repaintNeeded = true;
				break;
			default :
				super.handleAction(event);
		}
	}

	public final void setMenuFocus(int index, int item) {
		// Values are stored as bytes, so menu rows and item indices must fit in a byte; -1 means
		// unset.
		menuFocus[index] = (byte)item;
	}
	
	public void saveItemState() {
		if (focusedItem != null && focusedItem.hasIndex()) {
			// Remembers the focused item's menu id for the current menu; items without an index
			// are not stored.
			menuFocus[selectedIndex] = (byte) focusedItem.getMenuId();
		}
	}

	public final void setSelectedIndex(int index) {
		// Reselecting the current menu does nothing. Otherwise the current menu becomes the parent
		// of the new one and the transition runs forward (1). menuParents must already exist,
		// which the first selectItem ensures.
		if (index != selectedIndex) {
			menuParents[index] = (byte) selectedIndex;
			saveItemState();
			selectItem(index, 1);
		}
	}

	public final boolean hasFlag(int index, int flag) {
		// Tests the flags kept in column 6 of this menu's row in the menu table.
		return ((Resources.getCell(Resources.getValue(menuDataId, 0),
				index, 6) & flag) != 0);
	}

	public final void clearSelection() {
		// Menus with strong focus keep their focused item for the next visit, and others forget it
		// with -1. The parent menu is then selected with a backward (-1) transition.
		if (hasFlag(selectedIndex, ITEM_FLAG_STRONG_FOCUS)) {
			saveItemState();
		} else {
			menuFocus[selectedIndex] = (byte) -1;
		}
		selectItem(menuParents[selectedIndex], -1);
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}
	
	public final int getFocusedIndex() {
		return focusedItem == null ? -1 : focusedItem.getMenuId();
	}

	public final int getPreviousIndex() {
		return previousIndex;
	}

	public final GuiElement getCurrentMenu() {
		return currentMenu;
	}

	public final void setMenuParent(int index, int parent) {
		menuParents[index] = (byte) parent;
	}

	protected void onItemSelected(int index) {
		//Override me!
	}

	public final void selectItem(final int index, final int transition) {
		changingItem = true;
		transitionType = MenuScreen.DEFAULT_TRANSITION;
		transitionSpeed = MenuScreen.DEFAULT_TRANSITION_SPEED;
		
		// Menu table columns: 0 tree node, 1 and 2 soft key rows, 3 entry action, 4 action run
		// when the menu is left after a transition, 5 list layout, 6 flags.
		final int menus = Resources.getValue(menuDataId, 0);
		//Create the per-menu state on first use...
		if (menuParents == null) {
			// The arrays are sized by the menu table's row count and filled with -1, meaning no
			// parent and no remembered item.
			GuiElement.setIcons(Resources.getValue(menuDataId, 6), Resources.getValue(menuDataId, 7));
			final int max = Resources.getSize(menus);
			menuParents = new byte[max];
			menuFocus = new byte[max];
			Resources.fill(menuParents, (byte) -1);
			Resources.fill(menuFocus, (byte) -1);
		}
		
		//Set render state for transitions...
		transitionDirection = transition;
		// Transition 0 shows the new menu at once; otherwise the current menu is kept as
		// previousMenu for paint to animate from.
		if (transition == 0) {
			transitionProgress = TRANSITION_ONE;
		} else {
			previousMenu = currentMenu;
			transitionProgress = 0;
		}

		// The old menu and soft keys are cleared before the row action runs. changingItem also
		// blocks action 23 layouts until the new menu is complete.
		currentMenu = null;
		focusedItem = null;
		leftSoftKey = null;
		rightSoftKey = null;
		leftSoftKeyRow = -1;
		rightSoftKeyRow = -1;
		
		// The indices are updated before the row action runs, so that action sees the new
		// selectedIndex.
		previousIndex = selectedIndex;
		selectedIndex = index;
		
		final int styles = Resources.getValue(menuDataId, 3);
		final int tree = Resources.getValue(menuDataId, 4);
		
		//Run the menu's action...
		handleAction(Resources.getCell(menus, index, 3));
		final int menuNode = Resources.getCell(menus, index, 0);
		currentMenu = new GuiElement();
		currentMenu.load(styles, tree, menuNode);
		//Add the items belonging to this menu...
		int nextIndex = 0;
		// Items whose column 8 equals this menu's index belong to it. The other columns are 0
		// node, 1 image, 2 text, 3 focus action, 4 blur action, 5 click action, 6 flags and 7
		// enable condition.
		final int items = Resources.getValue(menuDataId, 1);
		final int max = Resources.getSize(items);
		for (int i = 0; i < max; i++) {
			if (Resources.getCell(items, i, 8) == index) {
				final GuiElement item = new GuiElement();
				item.load(styles, tree, Resources.getCell(items, i, 0));
				item.setAction(Resources.getCell(items, i, 5));
				item.setFocusAction(Resources.getCell(items, i, 3));
				item.setBlurAction(Resources.getCell(items, i, 4));
				item.setFlags(Resources.getCell(items, i, 6));
				item.setEnabledCond(Resources.getCell(items, i, 7));
				final int txtId = Resources.getCell(items, i, 2);
				final int imgId = Resources.getCell(items, i, 1);
				// A text id is applied only when it is non-negative; an image id is applied
				// whenever it is not -1.
				if (txtId >= 0) {
					item.propagateTextId(txtId);
				}
				if (imgId != -1) {
					item.propagateImageId(imgId);
				}
				nextIndex = addItem(currentMenu, item, nextIndex);
			}
		}
		//Set up scrolling...
		final int listLayout = Resources.getCell(menus, index, 5);
		onMenuLoaded(currentMenu, index);
		// A negative list layout column skips onLayoutItem.
		if (listLayout >= 0) {
			onLayoutItem(currentMenu, listLayout);
		}
		currentMenu.applyState(this);
		
		//Set up soft keys...
		leftSoftKeyRow = Resources.getCell(menus, selectedIndex, 1);
		rightSoftKeyRow = Resources.getCell(menus, selectedIndex, 2);
		leftSoftKey = createSoftKey(styles, leftSoftKeyRow, 0);
		rightSoftKey = createSoftKey(styles, rightSoftKeyRow, 1);
		GuiElement scroller;
		// Soft keys live in the menu's scroller; with no scroller they are created but not added.
		if ((scroller = getScroller(currentMenu)) != null) {
			scroller.addChild(leftSoftKey);
			scroller.addChild(rightSoftKey);
		}
		
		layoutSoftKeys(currentMenu);
		GuiElement focused = null;
		// With strong focus, the item id remembered for this menu is looked up again.
		if (hasFlag(selectedIndex, ITEM_FLAG_STRONG_FOCUS)) {
			final byte remembered = menuFocus[selectedIndex];
			if (remembered >= 0) {
				focused = currentMenu.findByMenuId(remembered);
			}
		}
		// A remembered item that is missing, disabled or not selectable falls back to the first
		// enabled, focusable child.
		if (focused == null || !focused.isEnabled() || !focused.isFocused()) {
			focused = currentMenu.findByFlags(GuiElement.IS_ENABLED | GuiElement.IS_FOCUSED);
		}
		
		if (focused != null) {
			focusItem(focused);
		}
		
		currentMenu.layoutWithin(screenBounds, this);
		changingItem = false;
		onItemSelected(selectedIndex);
		updateKeys();
		// Key state is cleared when a key is pressed, so a press seen during the switch doesn't
		// also act in the new menu.
		if (keysPressed != 0) {
			keysHeld = 0;
			keysReleased = 0;
			keysPressed = 0;
			keysRepeated = 0;
		} else if (updateKeys() != 0) {
			//Nothing to reset.
		}
		repaintNeeded = true;
	}

	/**
	 * Only selectable items take consecutive indices, starting from nextIndex. These indices are
	 * what saveItemState stores and findByMenuId restores. The returned value is the next free
	 * index.
	 */
	public final int addItem(GuiElement menu, GuiElement item, int nextIndex) {
		if (item.isFocused()) {
			item.setMenuId(nextIndex++);
		}
		getContainer(menu, item).addChild(item);
		item.applyState(this);
		onItemAdded(item);
		return nextIndex;
	}

	public void onMenuLoaded(GuiElement menu, int index) {
		//Override me!
	}

	protected void onLayoutItem(GuiElement menu, int value) {
		//Override me!
	}

	//Soft keys:
	private int leftSoftKeyRow = -1;
	private int rightSoftKeyRow = -1;

	/**
	 * Builds a soft key from the row's columns: 2 text, 1 image, 3 action and 4 enable condition.
	 * A negative row gives null.
	 */
	private GuiElement createSoftKey(int styles, int row, int side) {
		if (row >= 0) {
			final int softKeys = Resources.getValue(menuDataId, 2);
			final GuiElement a = new GuiElement();
			a.decodeFlags(styles, getSoftKeyStyle(side));
			a.setTextId(Resources.getCell(softKeys, row, 2));
			a.setImageId(Resources.getCell(softKeys, row, 1));
			a.setAction(Resources.getCell(softKeys, row, 3));
			a.setEnabledCond(Resources.getCell(softKeys, row, 4));
			return a;
		}
		return null;
	}

	private void layoutSoftKeys(GuiElement menu) {
		if (leftSoftKey != null) {
			leftSoftKey.setDrawAnchor(getSoftKeyAlign(0));
			leftSoftKey.setAnchor(getSoftKeyAlign(0));
		}
		if (rightSoftKey != null) {
			rightSoftKey.setDrawAnchor(getSoftKeyAlign(1));
			rightSoftKey.setAnchor(getSoftKeyAlign(1));
		}
		GuiElement scroller;
		if ((scroller = getScroller(menu)) != null) {
			//Check alignment of soft keys...
			int align;
			// The two alignments are combined with &: 36 & 40 = 32, and 32 & 0x30 is nonzero, so
			// the scroller gets margin 5 and anchor 32.
			if (((align = getSoftKeyAlign(0) & getSoftKeyAlign(1)) & 0x30) != 0) {
				scroller.setMargin(5);
			} else if ((align & 0xc) != 0) {
				scroller.setMargin(10);
			}
			scroller.setDrawAnchor(align);
			scroller.setAnchor(align);
		}
	}

	private static int getSoftKeyAlign(int side) {
		return (side == 1 ? 40 : 36);
	}

	/**
	 * Creates an 8-slot array of zeros if none exists; global also marks the language as unset
	 * (-1).
	 */
	public void resetLanguage(boolean global) {
		if (settings == null) {
			settings = new int[8];
		}
		if (global) {
			settings[SETTING_LANGUAGE] = LANGUAGE_INVALID;			
		}
	}

	public final int getSetting(int option) {
		if (option == SETTING_LANGUAGE) {
			Log.debug("WARNING: language option accessed directly!" +
					" Use get/setLanguage instead!");
		}
		return settings[option];
	}

	public final void setSetting(int option, int value) {
		// The store is marked dirty only when the value actually changes.
		if (settings[option] != value) {
			Resources.markDirty(storeId);
			settings[option] = value;
		}
	}
	
	/**
	 * For each visual options row, the setting in column 0 chooses the text shown for the base
	 * text id in column 1. Text column 3 is used when the setting equals column 5, and text column
	 * 4 when it equals column 6; any other value is logged. Base ids below -1 are skipped without
	 * a log.
	 */
	public final void applyVisualOptions() {
		if (visualOptionsId >= 0 && Resources.isLoaded(visualOptionsId)) {
			int max = Resources.getSize(visualOptionsId);
			for (int i = 0; i < max; i++) {
				if (Resources.getCell(visualOptionsId, i, 2) != 0) {
					Log.debug("Only boolean visual options are implemented for now!");
				}
				int settingIndex, textId, textA, textB;
				settingIndex = Resources.getCell(visualOptionsId, i, 0);
				textId = Resources.getCell(visualOptionsId, i, 1);
				textA = Resources.getCell(visualOptionsId, i, 3);
				textB = Resources.getCell(visualOptionsId, i, 4);
				
				int valueA = Resources.getCell(visualOptionsId, i, 5);
				int valueB = Resources.getCell(visualOptionsId, i, 6);
				int setting = getSetting(settingIndex);

				if (textId == -1) {
					Log.debug("E> No base text ID for visual option!");
				}
				if (textId >= 0) {
					if (setting == valueA) {
						Texts.setShownAs(textId, textA);
					} else if (setting == valueB) {
						Texts.setShownAs(textId, textB);
					} else {
						Log.debug("Illegal value for option: " + 
								Texts.get(textId));
					}
				}
			}
		}
	}

	protected void onInit() {
		//Override me!
	}

	public final int getLanguage() {
		return language;
	}
	
	private void setLanguage(int language) {
		this.language = language;
		// Before initialize completes, only the field changes; afterwards the language slot is
		// also updated, and marked dirty when it differs.
		if (initialized) {
			setSetting(SETTING_LANGUAGE, this.language);	
		}
	}
	
	private String getAppProperty(String key) {
		// Returns null for a missing property, otherwise the value without surrounding whitespace.
		String text = midlet.getAppProperty(key);
		if (text != null) {
			text = text.trim();			
		}
		return text;
	}

	public final void saveBytes(int id, byte[] a) {
		// The record is written and committed at once.
		Resources.writeBytes(id, a);
		Resources.commit(id);
	}
	
	private void saveSettings(int id, int[] a) {
		Resources.writeInts(id, a);
		Resources.commit(id);
	}

	//Save the settings on exit...
	public void saveOnExit() {
		// Settings are written before the superclass's exit handling; with no settings array,
		// nothing is written here.
		if (settings != null) {
			saveSettings(storeId, settings);	
		}
		super.saveOnExit();
	}

}
