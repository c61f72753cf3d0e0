/*
 * Builds and runs a tree of UI elements described by resource tables: load walks a node tree and
 * reads each node's style row through decodeFlags, layoutWithin applies visibility and enabled
 * conditions and then measures and places the subtree, and paint draws one frame while advancing
 * marquee and scroll animation. Layout flows from arrangeBounds to layout, which hands containers
 * (type 4) to layoutComponent for the chosen layout mode, and finally scrollAdjust sets a scroll
 * viewport. The static arrow icon heights enter both layout and painting, so setIcons has to run
 * before layout for the reserved strips to match. Temporary Rect and Point objects come from
 * pools, so each obtain is paired with a recycle or release. Children know their parent only by
 * its uid and their own slot index.
 */
package unnamed;

public final class GuiElement {
    /**
     * Shared counter. The constructor pre-increments it, so the first element gets uid 1 and 0 is
     * never a real uid; that is why a parent uid of 0 means the element has no parent.
     */
    private static int sUid = 0;
    private int mUid;
    private int mNodeId;
    /**
     * -1 means no menu id; hasIndex reports true only for values of 0 or more, and findByMenuId
     * compares against this field.
     */
    private int mMenuId = -1;
    /**
     * Row of the styles table that decodeFlags read. findByResourceId, findMatching and
     * collectMatching search the tree by it.
     */
    private int mDataId;
    /**
     * Chooses how the element is measured and drawn: 0 draws an image, 1 draws wrapped text, 2
     * draws one line of text that becomes a marquee when too wide, 3 draws the image if there is
     * one and wrapped text otherwise, and 4 is a container that lays out its children.
     */
    private int mType;
    private int mFont;
    private int mImageId;
    private int mTextId;
    /**
     * The low byte picks the container layout mode in layoutComponent. Bits 0x400 and 0x800 size
     * the element from its image at the start of layout, and bits 0x100 and 0x200 grow it
     * afterwards so the image still fits.
     */
    private int mLayout;
    private int mAnchor;
    private int mDrawAnchor;
    private int mPaddingX;
    private int mPaddingY;
    private int mWidth;
    private int mHeight;
    private int mColor;
    /**
     * Condition ids handed to Conditions.test by applyState, where 0 skips the test. decodeFlags
     * overwrites both defaults with values from the style row.
     */
    private int mEnabledCond = 2;
    private int mVisibilityCond = 2;
    /**
     * Bit 1 makes propagateTextId stop here and take the text, and bit 2 does the same for
     * propagateImageId. In layout mode 3 a value of exactly 1 also makes the child start right
     * after the previous child.
     */
    private int mPropagate;
    /**
     * Bits 1, 2, 4 and 8 copy the left, top, right and bottom edges of the layout area onto the
     * bounds. Bit 16 puts that copy off until the parent has finished laying out its children, and
     * bit 32 calls painter.reset after an image is drawn.
     */
    private int mDrawFlags;
    /**
     * Read by the parent container while painting: 1 fills a highlight behind this child, using a
     * shade that alternates, and 2 draws a separator line above it.
     */
    private int mSelectState;
    private int mFlags;
    private int mWeight;
    private int mMarginX;
    private int mMarginY;
    private Rect mBounds;
    /**
     * Visible window of a scrollable element. It stays null until scrollAdjust runs during layout,
     * which is why paint tests it before any scrolling work.
     */
    private Rect mScrollArea;
    /**
     * When nonzero, decodeFlags creates mOffset and paint moves the element so its anchor lands on
     * that offset. A value of 2 reads the offset in 1024ths of the screen size instead of pixels.
     */
    private int mTranslateType;
    private Point mOffset;
    /**
     * paintComponent translates children by mScrollPos. stepScroll eases mScrollPos toward
     * mScrollTarget, and updateScroll reads mScrollVelocity as a base step that it scales down as
     * the inertia in mScrollSteps decays.
     */
    private Point mScrollPos;
    private Point mScrollTarget;
    private Point mScrollVelocity;
    /**
     * Inertia counter in 1024ths. It decays while positive, and once it reaches zero or less paint
     * keeps lowering it, so isScrolling, which tests for zero or more, reports false from then on.
     */
    private int mScrollSteps;
    /**
     * attachChild sets mParentUid and mChildIndex, and removeChild resets them to 0 and -1.
     * checkChild and the sibling walks depend on both agreeing with the parent's array.
     */
    private int mParentUid;
    private int mChildIndex;
    private GuiElement[] mChildren;
    /**
     * Line-break table from Texts.wrapText, built during layout for text types 1 and 3 and passed
     * to painter.drawLines at paint time.
     */
    private short[] mLines;
    /**
     * Marquee clock for type 2. Each paint adds 4200, the pixel shift is the excess over 180000
     * shifted right by 10, and setTextId or setImageId resets it to 0.
     */
    private int mAnimScrollOffset;
    /**
     * An id of -1 means no icon. The heights reserve strips above and below every scrollable area
     * during layout, and they are subtracted again when the scroll bounds are computed.
     */
    private static int sUpIconId = -1;
    private static int sDownIconId = -1;
    private static int sUpIconHeight;
    private static int sDownIconHeight;
    /**
     * Set whenever the scroll position moves or a page call runs; consumeScrollFlag returns it and
     * clears it.
     */
    private boolean mScrolled;
    private int mAction;
    private int mFocusAction;
    private int mBlurAction;
    /**
     * Used for two separate things: the select state that draws a separator line, and the scroll
     * style value that also sets IS_SCROLL_LOCKED.
     */
    private static final int DISABLE = 2;
    /**
     * Cell of a tree node that holds the node's style row in the styles table.
     */
    private static final int DATA = 4;

    // Arrow icons drawn while a scrollable element can scroll further.
    public static void setIcons(int iconUp, int iconDown) {
        sUpIconId = iconUp;
        sDownIconId = iconDown;
        // A height is read only for an id of 0 or more, so passing -1 leaves the height from an
        // earlier call in place.
        if (sUpIconId >= 0) {
            sUpIconHeight = Resources.getFrameHeight(sUpIconId);
        }
        if (sDownIconId >= 0) {
            sDownIconHeight = Resources.getFrameHeight(sDownIconId);
        }
    }

    public GuiElement() {
        // Because the counter is pre-incremented, uids begin at 1 and each one differs from the
        // last.
        mUid = ++sUid;
        mBounds = new Rect();
    }

    /**
     * Builds the subtree rooted at nodeId recursively, and each child gets its own style row
     * through DATA. Cell 1 of a node links to its first child and cell 2 links to the next
     * sibling. With three children the walk is node to c0 through cell 1, then c0 to c1 and c1 to
     * c2 through cell 2.
     */
    public final void load(int styles, int tree, int nodeId) {
        mNodeId = nodeId;
        decodeFlags(styles, Resources.getCell(tree, nodeId, DATA));
        int children;
        if ((children = Resources.countChildren(tree, nodeId)) > 0) {
            mChildren = new GuiElement[children];
            int child = nodeId;
            for (int i = 0; i < children; i++) {
                child = Resources.getCell(tree, child, i == 0 ? 1 : 2);
                GuiElement element = new GuiElement();
                element.load(styles, tree, child);
                attachChild(i, element);
            }
        }
    }
    
    /**
     * Copies each style column into a field. Column 14 controls scrolling, where any value above 0
     * turns it on and DISABLE also locks it. Columns 7, 8 and 21 set the focusable, clipped and
     * pinned flags when they equal 1.
     */
    public final void decodeFlags(int styles, int dataId) {
        mDataId = dataId;
        mType = Resources.getCell(styles, dataId, 0);
        mFont = Resources.getCell(styles, dataId, 1);
        mTextId = Resources.getCell(styles, dataId, 2);
        mImageId = Resources.getCell(styles, dataId, 3);
        mLayout = Resources.getCell(styles, dataId, 4);
        mAnchor = Resources.getCell(styles, dataId, 5);
        mDrawAnchor = Resources.getCell(styles, dataId, 6);
        mPaddingX = Resources.getCell(styles, dataId, 15);
        mPaddingY = Resources.getCell(styles, dataId, 16);
        mWeight = Resources.getCell(styles, dataId, 13);
        mMarginX = Resources.getCell(styles, dataId, 11);
        mMarginY = Resources.getCell(styles, dataId, 12);
        mVisibilityCond = Resources.getCell(styles, dataId, 10);
        mEnabledCond = Resources.getCell(styles, dataId, 9);
        mWidth = Resources.getCell(styles, dataId, 18);
        mHeight = Resources.getCell(styles, dataId, 19);
        mColor = Resources.getCell(styles, dataId, 20);
        mPropagate = Resources.getCell(styles, dataId, 26);
        mDrawFlags = Resources.getCell(styles, dataId, 25);
        mSelectState = Resources.getCell(styles, dataId, 17);
        mTranslateType = Resources.getCell(styles, dataId, 24);
        // mOffset is only assigned here, so with a translate type of 0 it keeps whatever a
        // previous decodeFlags call set.
        if (mTranslateType != 0) {
            int x = Resources.getCell(styles, dataId, 22);
            int y = Resources.getCell(styles, dataId, 23);
            mOffset = new Point(x, y);
        }
        setFlag(IS_FOCUSED, Resources.getCell(styles, dataId, 7) == 1);
        setFlag(IS_CLIPPED, Resources.getCell(styles, dataId, 8) == 1);
        boolean scroll = Resources.getCell(styles, dataId, 14) > 0;
        // The three scroll points are allocated only when the element first becomes scrollable, so
        // decoding the style again keeps the current scroll position.
        if (!isScrollable() && scroll) {
            mScrollPos = new Point();
            mScrollTarget = new Point();
            mScrollVelocity = new Point();
        }
        setFlag(IS_SCROLL, scroll);
        setFlag(IS_SCROLL_LOCKED, Resources.getCell(styles, dataId, 14) == DISABLE);
        setFlag(IS_PINNED, Resources.getCell(styles, dataId, 21) == 1);
        setFlag(HAS_WEIGHT, mWeight != 0); 
    }

    public final void setMaxSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
    
    public final void setColor(int color) {
        mColor = color;
    }

    public final void setDrawFlags(int drawFlags) {
        mDrawFlags = drawFlags;
    }

    /**
     * Bit flags held in mFlags. setVisible sets IS_VISIBLE and IS_EXCLUDED as opposites, but
     * isVisible tests only IS_HIDDEN and IS_EXCLUDED.
     */
    private static final int HAS_WEIGHT = 1 << 4;
    private static final int IS_EXCLUDED = 1 << 1;
    private static final int IS_HIDDEN = 1 << 2;
    public static final int IS_VISIBLE = 1 << 0;
    public static final int IS_FOCUSED = 1 << 3;
    private static final int IS_CLIPPED = 1 << 9;
    public static final int IS_ENABLED = 1 << 5;
    public static final int IS_SCROLL = 1 << 6;
    private static final int IS_SCROLL_LOCKED = 1 << 8;
    private static final int IS_PINNED = 1 << 7;

    public final void setPinned(boolean pinned) {
        setFlag(IS_PINNED, pinned);
    }

    /**
     * Draws one frame of this element and, for a container, of its subtree, then advances the
     * scroll easing. It reads bounds produced by layout, so layoutWithin must already have run for
     * the result to make sense.
     */
    public final void paint(Painter painter) {
        int up = 0;
        int down = 0;
        int color = painter.setColor(mColor);
        // The up and down arrows are decided from the scroll target. p is the lowest target that
        // scrollTo allows: with a scroll area of 100, bounds of 300 and icons 10 high each, p =
        // 100 - 300 + 20 = -180, so a target of -50 shows both arrows and a target of 0 shows only
        // the down arrow.
        if (isScrollable() && mScrollArea != null && !isLocked() && (sUpIconId >= 0 || sDownIconId >= 0)) {
            int p = (mScrollArea.getHeight() - mBounds.getHeight() + sUpIconHeight + sDownIconHeight);
            if (mScrollTarget.y > p) {
                down = sDownIconId >= 0 ? 1 : 0;
            }
            if (mScrollTarget.y < 0) {
                up = sUpIconId >= 0 ? 1 : 0;
            }
        }
        if (isVisible()) {
            int padX = mPaddingX;
            int padY = mPaddingY;
            int anchor = getAnchor();
            Rect rect = getBounds();
            Point point;
            (point = Point.obtain()).set(rect.left, rect.top);
            // Turns the bounds' top-left into the point picked by the anchor. The pooled Point is
            // released right after its coordinates are copied out.
            rect.anchorPoint(point, anchor);
            int x = point.x;
            int y = point.y;
            Point.release();
            // The anchor bits move the draw point inward: 4 moves it right by padX, 8 moves it
            // left, 0x10 moves it down by padY and 0x20 moves it up.
            if ((anchor & 4) != 0) {
                x += padX;
            } else if ((anchor & 8) != 0) {
                x -= padX;
            }
            if ((anchor & 0x10) != 0) {
                y += padY;
            } else if ((anchor & 0x20) != 0) {
                y -= padY;
            }
            // A pinned element fills its bounds with mColor, one pixel taller than the bounds. A
            // bounds height of 0 or 1 gets a single line along the top edge instead.
            if ((mFlags & IS_PINNED) != 0) {
                if (mBounds.getHeight() <= 1) {
                    painter.drawLine(mBounds.left, mBounds.top, mBounds.right, mBounds.top);
                } else {
                    painter.fillRect(mBounds.left, mBounds.top, mBounds.getWidth(), mBounds.getHeight() + 1);
                }
            }
            // The draw point is captured before the offset move below, so this frame draws the
            // content at the old point; the move takes effect from the next frame.
            int dy = y;
            int dx = x;
            // A negative target counts back from the right or bottom screen edge. With a screen
            // 240 wide, an x of -20 becomes 220.
            if (mOffset != null) {
                int targetX = mOffset.x;
                int targetY = mOffset.y;
                int screenWidth = Screen.getInstance().getWidth();
                int screenHeight = Screen.getInstance().getHeight();
                // Scaled offsets are 1024ths of the screen. An x of 512 on a screen 240 wide gives
                // 512 * 240 >> 10 = 120.
                if (mTranslateType == 2) {
                    targetX = targetX * screenWidth >> 10;
                    targetY = targetY * screenHeight >> 10;
                }
                if (targetX < 0) {
                    targetX = screenWidth + targetX;
                }
                if (targetY < 0) {
                    targetY = screenHeight + targetY;
                }
                int shiftX;
                // The shift moves the anchored edge, or the centre when neither edge bit is set,
                // onto the target. Once the element is in place the shift is 0 and move is
                // skipped, so later frames cost nothing.
                if ((anchor & 4) != 0) {
                    shiftX = targetX - mBounds.left;
                } else if ((anchor & 8) != 0) {
                    shiftX = targetX - mBounds.right;
                } else {
                    shiftX = targetX - (mBounds.right + mBounds.left >> 1);
                }
                int shiftY;
                if ((anchor & 0x10) != 0) {
                    shiftY = targetY - mBounds.top;
                } else if ((anchor & 0x20) != 0) {
                    shiftY = targetY - mBounds.bottom;
                } else {
                    shiftY = targetY - (mBounds.top + mBounds.bottom >> 1);
                }
                if (shiftX != 0 || shiftY != 0) {
                    move(shiftX, shiftY);
                }
            }
            int drawAnchor = getDrawAnchor();
            int image;
            int text;
            // Draws content by type. For text the font is swapped in and then restored so sibling
            // elements keep the painter's font.
            switch (getType()) {
            case 0: 
                if ((image = getImageId()) != -1) {
                    drawImage(painter, image, dx, dy, drawAnchor);
                }
                break;
            case 1: {
                if ((text = getTextId()) >= 0) {
                    int font = getFont();
                    int oldFont = painter.getFont();
                    painter.setFont(font);
                    painter.drawLines(text, mLines, dx, dy, drawAnchor);
                    painter.setFont(oldFont);
                }
                break;
            }
            case 3: {
                if ((image = getImageId()) != -1) {
                    drawImage(painter, image, dx, dy, drawAnchor);
                } else {
                    text = getTextId();
                    int font = getFont();
                    int oldFont = painter.getFont();
                    painter.setFont(font);
                    painter.drawLines(text, mLines, dx, dy, drawAnchor);
                    painter.setFont(oldFont);
                }
                break;
            }
            case 4: {
                if ((image = getImageId()) != -1) {
                    // The container image is drawn with the painter colour set to opaque white,
                    // and the previous colour is restored afterwards.
                    int oldColor = painter.setColor(0xffffffff);
                    drawImage(painter, image, dx, dy, drawAnchor);
                    painter.setColor(oldColor);
                }
                // The current origin is copied into a pooled Point. paintComponent restores the
                // origin from it and releases the Point.
                paintComponent(painter, Point.obtain(painter.getOrigin()), up, down);
                break;
            }
            case 2: {
                if ((text = getTextId()) >= 0) {
                    int font = getFont();
                    int oldFont = painter.getFont();
                    painter.setFont(font);
                    int textWidth;
                    // The marquee is used only when the text is wider than the bounds minus
                    // padding on both sides; otherwise the text is drawn once with no animation.
                    if ((textWidth = Texts.textWidth(text, font)) > mBounds.getWidth()
                            - (mPaddingX << 1)) {
                        // Marquee: the text holds still for the first 180000 units, then
                        // scrolls and is repeated a third of the width behind itself.
                        if (mAnimScrollOffset > 180000) {
                            // Example: an offset of 190240 shifts the text left by (190240 -
                            // 180000) >> 10 = 10 pixels.
                            dx -= mAnimScrollOffset - 180000 >> 10;
                        }
                        painter.drawText(text, dx, dy, drawAnchor);
                        // The repeat follows one third of the element's width behind the first
                        // copy's end, and it is drawn only once that end has moved left of the
                        // right edge minus the gap.
                        int gap = mBounds.getWidth() / 3;
                        int end;
                        if ((end = dx + textWidth) <= mBounds.right - gap) {
                            int nextX = end + gap;
                            painter.drawText(text, nextX, dy, drawAnchor);
                            // When the repeat reaches the left padding edge it sits where the
                            // first copy began. Resetting the clock to 180000 swaps the copies
                            // without a visible jump, and the added 4200 keeps the text moving
                            // instead of pausing again.
                            if (nextX <= mBounds.left + mPaddingX) {
                                mAnimScrollOffset = 180000;
                            }
                        }
                        // The opening pause lasts 43 paints, because 42 * 4200 = 176400 is not
                        // above 180000 while 43 * 4200 = 180600 is.
                        mAnimScrollOffset += 4200;
                    } else {
                        painter.drawText(text, dx, dy, drawAnchor);
                    }
                    painter.setFont(oldFont);
                }
                break;
            }
            default: 
                break;
            }
        }
        painter.setColor(color);
        // Scroll animation runs on every paint, including paints of hidden elements, as long as a
        // scroll area exists.
        if (isScrollable() && mScrollArea != null) {
            updateScroll();
            // With no inertia left, the position still eases toward the target, and steps go
            // negative; isScrolling reads steps >= 0.
            if (mScrollSteps <= 0) {
                stepScroll();
                mScrollSteps--;
            }
        }
    }

    /**
     * Paints the children of a container: clip and translate for scrolling, row highlights and
     * separators, the children themselves, then the arrows outside the clip. up and down come from
     * paint's arrow test.
     */
    private void paintComponent(Painter painter, Point savedOrigin, int up, int down) {
        int padY = mPaddingY;
        Rect clip;
        if ((clip = getScrollArea()) != null) {
            painter.save();
            // The clip reaches padY above the scroll area and 1 pixel below it, so highlights that
            // extend half a padding above the first row are not cut off. The translation adds back
            // sUpIconHeight, the strip that layoutComponent shifted the content up by.
            painter.setClip(clip.left, clip.top - padY, clip.getWidth(), clip.getHeight() + padY + 1);
            painter.translate(isScrollable() ? mScrollPos.x : 0, (isScrollable() ? mScrollPos.y : 0) + sUpIconHeight);
        }
        int children = getChildCount();
        int selected = 0;
        int last = 0;
        int separator = 0;
        for (int i = 0; i < children; i++) {
            GuiElement child = getChild(i);
            if (!child.isVisible()) {
                continue;
            }
            // Highlighted rows alternate between two shades by how many marked rows came before:
            // the first uses the lighter fill and the second the darker one. Separators count as
            // marked rows too.
            if (child.mSelectState == 1) {
                Rect bounds = child.getBounds();
                int color = 0x809B9B9B;
                if ((selected & 1) == 1) {
                    color = 0x804B4B4B;
                }
                int old = painter.setColor(color);
                painter.fillRect(bounds.left, bounds.top - padY / 2, bounds.getWidth(), bounds.getHeight() + padY);
                painter.setColor(old);
                selected++;
                last = i;
            } else if (child.mSelectState == DISABLE) {
                // A separator is drawn half the padding above the child, across the container's
                // full width, and last remembers the final marked child.
                separator = 1;
                Rect bounds = child.getBounds();
                int old = painter.setColor(0x804B4B4B);
                int y = bounds.top - (padY >> 1);
                painter.drawLine(mBounds.left, y, mBounds.right, y);
                painter.setColor(old);
                selected++;
                last = i;
            }
        }
        // When any separator exists, the block of marked rows also gets a line half the padding
        // above child 0 and another below the last marked child.
        if (separator != 0) {
            int y;
            int old = painter.setColor(0x809B9B9B);
            painter.drawLine(mBounds.left, y = getChild(0).getBounds().top - (padY >> 1), mBounds.right, y);
            painter.drawLine(mBounds.left, y = getChild(last).getBounds().bottom + (padY >> 1), mBounds.right, y);
            painter.setColor(old);
        }
        // Children are painted after the highlights so that the fills stay underneath the row
        // content.
        for (int i = 0; i < children; i++) {
            getChild(i).paint(painter);
        }
        // Restores the origin saved in paint before the clip state is popped, which undoes the
        // scroll translation.
        painter.setOrigin(savedOrigin.x, savedOrigin.y);
        Point.release();
        if (clip != null) {
            painter.restore();
        }
        // The arrows are drawn after restore, so they ignore the clip and the scroll offset.
        if (up != 0 || down != 0) {
            paintArrows(up, down, painter);
        }
    }

    /**
     * The up icon uses anchor 0x20, so its bottom edge sits on the scroll area top, inside the
     * strip reserved above. The down icon hangs by its top edge from the scroll area bottom.
     * Horizontally both follow the element's anchor: bit 8 places them at the right padding edge,
     * bit 1 centres them, and otherwise they sit at the left padding edge.
     */
    private void paintArrows(int up, int down, Painter painter) {
        Rect bounds = getScrollArea();
        int anchor = getAnchor();
        if (up != 0) {
            int centerX = bounds.left + mPaddingX;
            int top = bounds.top;
            int anchor1 = 32;
            if ((anchor & 8) != 0) {
                anchor1 = 32 | 8;
                centerX = bounds.right - mPaddingX;
            } else if ((anchor & 1) != 0) {
                anchor1 = 32 | 1;
                centerX = bounds.getCenterX();
            }
            painter.drawImage(sUpIconId, centerX, top, anchor1);
        }
        if (down != 0) {
            int centerX = bounds.left + mPaddingX;
            int bottom = bounds.bottom;
            int anchor1 = 16;
            if ((anchor & 8) != 0) {
                anchor1 = 16 | 8;
                centerX = bounds.right - mPaddingX;
            } else if ((anchor & 1) != 0) {
                anchor1 = 16 | 1;
                centerX = bounds.getCenterX();
            }
            painter.drawImage(sDownIconId, centerX, bottom, anchor1);
        }
    }

    /**
     * Indices below -1 hold an image and a frame in one value, which Resources decodes before
     * drawRegion. -1 means no image, and callers filter it out before calling.
     */
    private void drawImage(Painter painter, int index, int x, int y, int anchor) {
        if (index < -1) {
            painter.drawRegion(Resources.decodeImage(index), x, y,
                    Resources.decodeFrame(index), anchor);
        } else if ((mDrawFlags & 32) != 0) {
            painter.drawImage(index, x, y, anchor);
            painter.reset();
        } else {
            painter.drawImage(index, x, y, anchor);
        }
    }

    /**
     * While inertia remains, moves the target by velocity * steps / 1024. The magnitude is shifted
     * before the sign is reapplied, so the step rounds toward zero in both directions.
     */
    private void updateScroll() {
        if (mScrollSteps > 0) {
            stepScroll();
            int x = mScrollVelocity.x;
            int y = mScrollVelocity.y;
            // Example: a velocity of -300 moves the target by -300 with steps at 1024 and by -150
            // with steps at 512.
            if (x < 0) {
                x = -(-x * mScrollSteps >> 10);
            } else {
                x = x * mScrollSteps >> 10;
            }
            if (y < 0) {
                y = -(-y * mScrollSteps >> 10);
            } else {
                y = y * mScrollSteps >> 10;
            }
            int rowHeight;
            // When the step rounds to 0 but the target is not on a row boundary, the target keeps
            // moving 1 pixel per frame. The extra step holds the counter there: with steps at 1,
            // (1 + 1) * 900 >> 10 = 1. A target of -35 with rows 20 high creeps to -40.
            if (y == 0 && (rowHeight = minChildHeight() + mPaddingY) > 0 && mScrollTarget.y % rowHeight != 0) {
                y = mScrollVelocity.y < 0 ? -1 : 1;
                mScrollSteps++;
            }
            scrollTo(mScrollTarget.x + x, mScrollTarget.y + y);
            // Inertia shrinks to 900/1024 each frame: 1024, 900, 791 and so on, until the shift
            // produces 0.
            mScrollSteps = mScrollSteps * 900 >> 10;
        }
    }
    
    public final boolean consumeScrollFlag() {
        boolean s = mScrolled;
        mScrolled = false;
        return s;
    }

    /**
     * Moves the position toward the target and snaps each axis once it is within 1 pixel, so the
     * easing finishes exactly on the target. mScrolled is set only when the position actually
     * changed.
     */
    private void stepScroll() {
        if (!mScrollPos.isSamePosition(mScrollTarget)) {
            mScrollPos.moveToward(mScrollTarget, 0x200);
            if (Math.abs(mScrollPos.y - mScrollTarget.y) < 2) {
                mScrollPos.y = mScrollTarget.y;
            }
            if (Math.abs(mScrollPos.x - mScrollTarget.x) < 2) {
                mScrollPos.x = mScrollTarget.x;
            }
            mScrolled = true;
        }
    }

    public final int getNodeId() {
        return mNodeId;
    }
    
    public final void setDrawAnchor(int anchor) {
        mDrawAnchor = anchor;
    }

    public final void setPadding(int padding, int yPadding) {
        mPaddingX = padding;
        mPaddingY = yPadding;
    }

    public final void setLayout(int layout) {
        mLayout = layout;
    }
    
    public final void setFont(int font) {
        mFont = font;
    }

    public final int getFont() {
        return mFont;
    }
    /**
     * Stores the slot and the parent uid that checkChild, nextSibling, prevSibling and removeChild
     * depend on. It does not renumber the other children.
     */
    private void attachChild(int index, GuiElement child) {
        mChildren[index] = child;
        child.mParentUid = mUid;
        child.mChildIndex = index;
    }

    /**
     * Appends at the end, growing the array by one slot and copying it on every call. A child that
     * already has a parent is logged and then adopted anyway.
     */
    public final void addChild(GuiElement child) {
        if (child != null) {
            if (child.getParentUid() != 0) {
                Log.log("Must not add child that is already parented!", 1);
            }
            int count = getChildCount();
            if (mChildren == null) {
                mChildren = new GuiElement[1];
            } else {
                GuiElement[] old = mChildren;
                mChildren = new GuiElement[old.length + 1];
                System.arraycopy(old, 0, mChildren, 0, old.length);
            }
            attachChild(count, child);
        }
    }

    /**
     * index may range from 0 to count, and count appends. Inserting x at 1 into [a, b, c] gives
     * [a, x, b, c], and the loop renumbers every slot to 0..3.
     */
    public final void insertChild(int index, GuiElement child) {
        if (child != null) {
            int count = getChildCount();
            if (child.getParentUid() != 0) {
                Log.log("Must not add child that is already parented!", 1);
            }
            if (index < 0 || index > count) {
                throw new IllegalArgumentException("Child index out of bounds!");
            }
            if (mChildren == null) {
                mChildren = new GuiElement[1];
            } else {
                GuiElement[] old = mChildren;
                mChildren = new GuiElement[old.length + 1];
                if (index > 0) {
                    System.arraycopy(old, 0, mChildren, 0, index);
                }
                // Shifts the slots from index onward up by one. When the array was null, count is
                // 0, so the bounds check has already required index 0.
                System.arraycopy(old, index, mChildren, index + 1, count - index);
            }
            attachChild(index, child);
            count = getChildCount();
            for (int i = 0; i < count; i++) {
                mChildren[i].mChildIndex = i;
            }
        }
    }

    /**
     * Depth-first search by uid, this element first, returning the first match; returns null if
     * none is found.
     */
    public final GuiElement findById(int id) {
        if (mUid == id) {
            return this;
        }
        int children = getChildCount();
        for (int i = 0; i < children; i++) {
            GuiElement e;
            if ((e = getChild(i).findById(id)) != null) {
                return e;
            }
        }
        return null;
    }

    /**
     * Precondition: child must belong to this element, because its recorded index selects the slot
     * to drop and the parent is not checked. Removing b from [a, b, c] gives [a, c] with c
     * renumbered to 1.
     */
    public final void removeChild(GuiElement child) {
        if (child != null) {
            int count;
            if ((count = getChildCount()) > 1) {
                GuiElement[] children = new GuiElement[mChildren.length - 1];
                int exclude = child.getChildIndex();
                int newIndex = 0;
                int j = 0;
                while (j < count - 1) {
                    if (newIndex == exclude) {
                        newIndex++;
                        continue;
                    }
                    children[j] = mChildren[newIndex++];
                    children[j].mChildIndex = j++;
                }
                mChildren = children;
            } else {
                // With one child or none the array becomes null, which getChildCount reads as 0.
                mChildren = null;
            }
            child.mChildIndex = -1;
            child.mParentUid = 0;
        }
    }

    /**
     * Moves the whole subtree and the scroll viewport together. The scroll position and target are
     * left as they are, because they are offsets relative to the content.
     */
    private void move(int x, int y) {
        moveChildren(x, y);
        mBounds.move(x, y);
        if (mScrollArea != null) {
            mScrollArea.move(x, y);
        }
    }

    private void moveChildren(int x, int y) {
        int children = getChildCount();
        for (int i = 0; i < children; i++) {
            getChild(i).move(x, y);
        }
    }

    /**
     * Measures the element's own size from an origin of 0,0, which arrangeBounds has just reset.
     * The area bounds is the space available, and the draw flags may then stretch the result to
     * it.
     */
    private void layout(Rect bounds) {
        int width = bounds.getWidth();
        switch (mType) {
        case 0: 
            applyFixedSize();
            break;
        case 1: 
            if (mTextId >= 0) {
                // The text wraps at the fixed width if one is set, otherwise at the area width,
                // minus padding on both sides. An area 200 wide with padding 5 wraps at 190, and
                // the measured width is capped at that figure.
                int availWidth = mWidth > 0 ? mWidth : width;
                int lineWidth;
                mLines = Texts.wrapText(mTextId, mFont, lineWidth = availWidth - 2 * mPaddingX);
                mBounds.right = Math.min(Texts.measureWrapped(mTextId, mLines, mFont), lineWidth);
                mBounds.bottom = Texts.textHeight(mLines, mFont);
            }
            break;
        case 3: 
            if (mImageId != -1) {
                applyFixedSize();
            } else if (mTextId >= 0) {
                int availWidth = mWidth > 0 ? mWidth : width;
                int lineWidth;
                mLines = Texts.wrapText(mTextId, mFont, lineWidth = availWidth - 2 * mPaddingX);
                mBounds.right = Math.min(Texts.measureWrapped(mTextId, mLines, mFont), lineWidth);
                mBounds.bottom = Texts.textHeight(mLines, mFont);
            }
            break;
        case 2: 
            // A single line starts at the area's left edge and is as wide as the text, capped at
            // the area's right edge. The marquee in paint handles any overflow.
            if (mTextId >= 0) {
                mBounds.left = bounds.left;
                mBounds.right = Math.min(bounds.right, bounds.left + Texts.textWidth(mTextId, mFont));
                mBounds.bottom = Texts.getLineHeight(mFont);
            }
            break;
        case 4: 
            layoutComponent(this, bounds);
            break;
        default: 
            Log.log("Illegal GuiElement type: " + getType(), 0);
            break;
        }
        // With draw flag 16 the edges are not copied here; layoutComponent copies them from the
        // parent's final bounds after all its children are placed.
        if ((mDrawFlags & 16) == 0) {
            copyBounds(bounds);
        }
    }

    /**
     * Each flag stretches one edge to the layout area, so setting all four makes the element fill
     * it.
     */
    private void copyBounds(Rect bounds) {
        if ((mDrawFlags & 1) != 0) {
            mBounds.left = bounds.left;
        }
        if ((mDrawFlags & 2) != 0) {
            mBounds.top = bounds.top;
        }
        if ((mDrawFlags & 4) != 0) {
            mBounds.right = bounds.right;
        }
        if ((mDrawFlags & 8) != 0) {
            mBounds.bottom = bounds.bottom;
        }
    }

    /**
     * Sizes the bounds to an image frame, decoding negative packed indices first. -1 leaves the
     * bounds unchanged.
     */
    private void applyFixedSize() {
        int index;
        if ((index = mImageId) != -1) {
            if (index >= 0) {
                mBounds.right = Resources.getFrameWidth(mImageId);
                mBounds.bottom = Resources.getFrameHeight(mImageId);
            } else {
                mBounds.right = Resources.indexWidth(index = Resources.decodeImage(mImageId));
                mBounds.bottom = Resources.indexHeight(index);
            }
        }
    }

    /**
     * Measures, then applies the fixed size, then adds padding for non-containers. For an element
     * of type 0, 1, 2 or 3, a fixed width of 50 with padding 3 ends up 56 wide, so mWidth excludes
     * padding for those types.
     */
    private void arrangeBounds(Rect bounds) {
        mBounds.set(0, 0, 0, 0);
        layout(bounds);
        if (mWidth > 0) {
            mBounds.right = mBounds.left + mWidth;
        }
        if (mHeight > 0) {
            mBounds.bottom = mBounds.top + mHeight;
        }
        // A lone child is placed by its anchor inside the fixed size, before padding is added
        // around it.
        if ((mWidth > 0 || mHeight > 0) && getChildCount() == 1) {
            GuiElement child = getChild(0);
            placeChild(child, mBounds);
        }
        if (getType() != 4) {
            mBounds.right += 2 * mPaddingX;
            mBounds.bottom += 2 * mPaddingY;
        }
    }
    
    /**
     * Height of the shortest included child, used as a row height when scrolling. Wrapped text
     * counts as one line. It returns 0 with no children and Integer.MAX_VALUE when every child is
     * excluded.
     */
    private int minChildHeight() {
        int children = getChildCount();
        int min = children == 0 ? 0 : Integer.MAX_VALUE;
        for (int i = 0; i < children; i++) {
            GuiElement child;
            if (!(child = getChild(i)).isExcluded()) {
                int h = child.getBounds().getHeight();
                if (child.getType() == 1) {
                    h = Texts.getLineHeight(child.getFont());
                }
                if (h < min) {
                    min = h;
                }
            }
        }
        return min;
    }
    
    /**
     * Gives every child, excluded ones included, the tallest included child's height as a fixed
     * height and clears the fixed width. A result of 0 or less fixes nothing, because
     * arrangeBounds applies only positive sizes.
     */
    public final void setChildHeights() {
        int children;
        int h = (children = getChildCount()) == 0 ? 0 : Integer.MIN_VALUE;
        for (int i = 0; i < children; i++) {
            GuiElement child;
            if (!(child = getChild(i)).isExcluded()) {
                int h1 = child.getBounds().getHeight();
                if (child.getType() == 1) {
                    h1 = Texts.getLineHeight(child.getFont());
                }
                if (h1 > h) {
                    h = h1;
                }
            }
        }
        for (int i = 0, n = getChildCount(); i < n; i++) {
            getChild(i).setMaxSize(0, h);
        }
    }
    
    /**
     * Lays out the children of container elem within bounds: starting size from the image, the
     * layout mode from the low byte, growth to fit the image, the scroll viewport, and finally
     * deferred edge copies. Each mode measures children with arrangeBounds and then moves them
     * into place.
     */
    private void layoutComponent(GuiElement elem, Rect bounds) {
        int layoutType;
        elem.getBounds().set(0, 0, 0, 0);
        if (elem.getImageId() != -1) {
            int size;
            // Either size bit leads to the set call below, which sets the starting size to the
            // image's maximum size plus padding on both sides, capped by the area on each axis.
            if ((elem.mLayout & 0x800) != 0) {
                size = Math.min(bounds.getWidth(), Resources.imageMaxWidth(
                        elem.getImageId()) - 2 * elem.mPaddingX);
                elem.getBounds().right = size;
            }
            if ((elem.mLayout & 0x400) != 0) {
                size = Math.min(bounds.getHeight(), Resources.imageMaxHeight(
                        elem.getImageId())
                        - 2 * elem.mPaddingY);
                elem.getBounds().bottom = size;
            }
            if ((elem.mLayout & 0xc00) != 0) {
                elem.getBounds().set(
                        0,
                        0,
                        Math.min(bounds.getWidth(), Resources.imageMaxWidth(elem
                                .getImageId())
                                + 2 * elem.mPaddingX), Math.min(bounds.getHeight(),
                                Resources.imageMaxHeight(elem.getImageId())
                                        + 2 * elem.mPaddingY));
            }
        }
        switch (layoutType = elem.mLayout & 0xff) {
        // Each child is placed by its anchor in a shared area. If it overlaps the nearest earlier
        // included child, the area is cut past that child and the placement is repeated. The cut
        // persists, so two top-anchored children end up stacked.
        case 0: {
            Rect boundingRect = Rect.obtain(elem.getBounds());
            Rect arrangeArea = Rect.obtain(bounds);
            arrangeArea.inset(-elem.mPaddingX, -elem.mPaddingY, -elem.mPaddingX, -elem.mPaddingY);
            int children = elem.getChildCount();
            for (int j = 0; j < children; j++) {
                GuiElement child;
                if (!(child = elem.getChild(j)).isExcluded()) {
                    child.arrangeBounds(arrangeArea);
                    placeChild(child, arrangeArea);
                    if (j != 0) {
                        // nearest earlier child that takes part in the layout
                        GuiElement previous = null;
                        for (int k = j - 1; k >= 0; k--) {
                            GuiElement candidate;
                            if (!(candidate = elem.getChild(k)).isExcluded()) {
                                previous = candidate;
                                break;
                            }
                        }
                        // Example: the first child ends at y 40 with padY 4 and a top anchor, so
                        // alignChild sets the area top to 44 and the second child is placed again
                        // below it.
                        if (previous != null && child.getBounds().intersects(previous.getBounds())) {
                            elem.alignChild(arrangeArea, previous);
                            child.arrangeBounds(arrangeArea);
                            placeChild(child, arrangeArea);
                        }
                        boundingRect.union(child.getBounds());
                        continue;
                    }
                    // The first child replaces the bounding rect. If child 0 is excluded, the rect
                    // keeps the starting size taken from the image.
                    boundingRect.setTo(child.getBounds());
                }
            }
            elem.getBounds().setTo(boundingRect);
            Rect.recycle();
            Rect.recycle();
            break;
        }
        case 6: 
            elem.layoutOverlap(bounds);
            break;
        case 7: 
            elem.layoutOverlapFit(bounds);
            break;
        // Docking: the container takes the whole area, and each child is placed and then removes
        // its own strip from the area. A top child 20 high with padY 2 starts the next area 22
        // lower.
        case 1: {
            elem.getBounds().setTo(
                    bounds);
            Rect arrangeArea = Rect.obtain(bounds);
            int children = elem.getChildCount();
            for (int j = 0; j < children; j++) {
                GuiElement child;
                if (!(child = elem.getChild(j)).isExcluded()) {
                    child.arrangeBounds(arrangeArea);
                    placeChild(child,
                            arrangeArea);
                    elem.alignChild(arrangeArea, child);
                }
            }
            Rect.recycle();
            break;
        }
        // Rows that wrap: children run left to right until one would not fit, then start a new
        // row. posX holds the index of the first child in the current row. With width 100, padX 4
        // and children 40 wide, they go at x 4 and 48, and the third wraps to x 0 on the next row.
        case 2: {
            int children = elem.getChildCount();
            int offsetX = elem.mPaddingX;
            int offsetY = elem.mPaddingY;
            // The first row's starting height includes the container's starting height and the
            // padding on both sides.
            int rowHeight = elem.getBounds().getHeight() + 2 * offsetY;
            int boundingWidth = bounds.getWidth();
            int posX = 0;
            Rect boundingRect = Rect.obtain(elem.getBounds());
            for (int j = 0; j < children; j++) {
                GuiElement child;
                if (!(child = elem.getChild(j)).isExcluded()) {
                    child.arrangeBounds(bounds);
                    Rect childBounds;
                    if (offsetX + (childBounds = child.getBounds()).getWidth()
                            + elem.mPaddingX > boundingWidth) {
                        // The finished row's children are placed again at the row height, so their
                        // vertical anchors line up within the row.
                        elem.setRowHeights(rowHeight, posX, j);
                        posX = j;
                        offsetX = 0;
                        offsetY += rowHeight;
                        rowHeight = 0;
                    }
                    int h = childBounds.getHeight() + 2 * elem.mPaddingY;
                    if (h > rowHeight) {
                        rowHeight = h;
                    }
                    child.move(offsetX, offsetY);
                    offsetX += childBounds.getWidth() + elem.mPaddingX;
                    if (j == 0 && boundingRect.isEmpty()) {
                        boundingRect.setTo(childBounds);
                    } else {
                        boundingRect.union(childBounds);
                    }
                }
            }
            elem.setRowHeights(rowHeight, posX, children);
            elem.getBounds().setTo(boundingRect);
            Rect.recycle();
            break;
        }
        // Same row flow as mode 2, except that a child whose mPropagate is exactly 1 is measured
        // in an area whose left edge is the previous child's right.
        case 3: {
            int children = elem.getChildCount();
            int offsetX = elem.mPaddingX;
            int offsetY = elem.mPaddingY;
            int rowHeight = elem.getBounds().getHeight() + 2 * offsetY;
            int boundingWidth = bounds.getWidth();
            int posX = 0;
            int prevRight = 0;
            Rect boundingRect = Rect.obtain(elem.getBounds());
            for (int j = 0; j < children; j++) {
                GuiElement child;
                if (!(child = elem.getChild(j)).isExcluded()) {
                    if (child.mPropagate == 1) {
                        // continues right after the previous child
                        Rect area = Rect.obtain(bounds);
                        area.left = prevRight;
                        child.arrangeBounds(area);
                        Rect.recycle();
                    } else {
                        child.arrangeBounds(bounds);
                    }
                    Rect childBounds;
                    prevRight = (childBounds = child.getBounds()).right;
                    if (offsetX + childBounds.getWidth() + elem.mPaddingX > boundingWidth) {
                        elem.setRowHeights(rowHeight, posX, j);
                        posX = j;
                        offsetX = 0;
                        offsetY += rowHeight;
                        rowHeight = 0;
                    }
                    int h = childBounds.getHeight() + 2 * elem.mPaddingY;
                    if (h > rowHeight) {
                        rowHeight = h;
                    }
                    child.move(offsetX, offsetY);
                    offsetX += childBounds.getWidth() + elem.mPaddingX;
                    if (j == 0 && boundingRect.isEmpty()) {
                        boundingRect.setTo(childBounds);
                    } else {
                        boundingRect.union(childBounds);
                    }
                }
            }
            elem.setRowHeights(rowHeight, posX, children);
            elem.getBounds().setTo(boundingRect);
            Rect.recycle();
            break;
        }
        // A vertical column: the area is moved to the origin, and each child is stacked padY below
        // the previous one. With padY 2 and heights 10 and 12, the children go at y 2 and 14.
        case 4: {
            int children = elem.getChildCount();
            int offsetY = elem.mPaddingY;
            Rect boundingRect = Rect.obtain(elem.getBounds());
            Rect area = Rect.obtain(bounds);
            area.move(-area.left, -area.top);
            for (int j = 0; j < children; j++) {
                GuiElement child;
                if (!(child = elem.getChild(j)).isExcluded()) {
                    child.arrangeBounds(area);
                    Rect childBounds = child.getBounds();
                    child.move(0, offsetY);
                    offsetY += childBounds.getHeight() + elem.mPaddingY;
                    if (j == 0 && boundingRect.isEmpty()) {
                        boundingRect.setTo(childBounds);
                    } else {
                        boundingRect.union(childBounds);
                    }
                }
            }
            Rect.recycle();
            elem.getBounds().setTo(
                    boundingRect);
            // Every child is then placed again at the column's full width, so horizontal anchors
            // align within the column.
            elem.setChildWidths(boundingRect.getWidth(), 0, children);
            Rect.recycle();
            break;
        }
        case 5: 
            elem.layoutFill(bounds);
            break;
        default: 
            Log.error("Illegal layout: " + elem.mLayout);
            break;
        }
        int spaceNeeded;
        // The grow bits make the element at least as tall or wide as its image plus padding, then
        // place every child again in the new bounds. Height 30, an image 40 high and padY 3 give a
        // height of 46.
        if (elem.getImageId() != -1) {
            if ((elem.mLayout & 0x100) != 0
                    && elem.getBounds().getHeight() < (spaceNeeded = Resources
                            .imageMaxHeight(elem.getImageId())
                            + 2 * elem.mPaddingY)) {
                elem.getBounds().bottom = Math.max(elem.getBounds().bottom,
                        elem.getBounds().top + spaceNeeded);
                refreshChildBounds(elem, elem.getBounds());
            }
            if ((elem.mLayout & 0x200) != 0
                    && elem.getBounds().getWidth() < (spaceNeeded = Resources
                            .imageMaxWidth(elem.getImageId())
                            + 2 * elem.mPaddingX)) {
                elem.getBounds().right = Math.max(elem.getBounds().right,
                        elem.getBounds().left + spaceNeeded);
                refreshChildBounds(elem, elem.getBounds());
            }
        }
        // A scrollable container is shifted up by the up icon height and extended by both icon
        // heights, reserving arrow strips that scrollAdjust later trims back out of the viewport.
        if (elem.isScrollable()) {
            elem.move(0, -sUpIconHeight);
            elem.getBounds().bottom += sUpIconHeight + sDownIconHeight;
        }
        if (elem.mChildren != null) {
            GuiElement comp;
            // comp begins as the first element in preorder that has the scroll flag, which may be
            // elem itself, and each scrollable direct child replaces it. Every non-scrollable
            // child cuts the area, in overlap modes only when it overlaps comp, and what remains
            // becomes comp's viewport.
            if ((comp = elem.findByFlags(IS_SCROLL)) != null) {
                int children = elem.getChildCount();
                Rect arrangeArea = Rect.obtain(elem.getBounds());
                for (int j = 0; j < children; j++) {
                    GuiElement child;
                    if (!(child = elem.getChild(j)).isScrollable()) {
                        if (layoutType != 6 && layoutType != 7) {
                            elem.alignChild(arrangeArea, child);
                        } else if (child.getBounds().intersects(comp.getBounds())) {
                            elem.alignChild(arrangeArea, child);
                        }
                    } else {
                        comp = child;
                    }
                }
                comp.scrollAdjust(arrangeArea);
                Rect.recycle();
            }
            // Edge copies put off by draw flag 16 are done now, against the container's final
            // bounds.
            int children = elem.getChildCount();
            for (int j = 0; j < children; j++) {
                GuiElement child = elem.getChild(j);
                if ((child.mDrawFlags & 0x10) != 0) {
                    child.copyBounds(elem.getBounds());
                }
            }
        }
    }

    /**
     * Places every child again, excluded ones included, by its anchor inside the given bounds.
     */
    private static void refreshChildBounds(GuiElement parent,
            Rect bounds) {
        int children = parent.getChildCount();
        for (int i = 0; i < children; i++) {
            placeChild(parent.getChild(i), bounds);
        }
    }

    /**
     * Overlap layout: each child is aligned in the full area and then pushed off earlier children
     * it overlaps. The other child's draw anchor 0x10 and 0x20 push it below or above; a vertical
     * push never goes above top 0.
     */
    private void layoutOverlap(Rect bounds) {
        // The container takes the full area. Each child is placed in it, and boundingRect is reset
        // to the full area for every child so that the side alignment below starts fresh.
        mBounds.setTo(bounds);
        Rect arrangeArea = Rect.obtain(mBounds);
        Rect boundingRect = Rect.obtain();
        int children = getChildCount();
        for (int j = 0; j < children; j++) {
            GuiElement child;
            if (!(child = getChild(j)).isExcluded()) {
                child.arrangeBounds(arrangeArea);
                placeChild(child, arrangeArea);
                boundingRect.setTo(arrangeArea);
                for (int i = 0; i < j; i++) {
                    GuiElement other;
                    if (!(other = getChild(i)).isExcluded()) {
                        int otherAnchor = other.mDrawAnchor;
                        Rect childBounds = child.getBounds();
                        Rect otherBounds = other.getBounds();
                        // childBounds is the child's live bounds object, so each move shows up in
                        // the later tests. Example: the other child spans y 50 to 80 and this one
                        // 60 to 70 with no vertical anchor bits, so since 60 is not above 50 the
                        // child moves by 80 - 60 + 1 = 21 to span 81 to 91.
                        if (childBounds.intersects(otherBounds)) {
                            if ((otherAnchor & 0x10) != 0) {
                                child.move(0, otherBounds.bottom - childBounds.top + 1);
                            } else if ((otherAnchor & 0x20) != 0) {
                                child.move(0, otherBounds.top - childBounds.bottom - 1);
                            }
                            if (childBounds.top < otherBounds.top) {
                                child.move(0, Math.max(-childBounds.top, otherBounds.top
                                        - childBounds.bottom - 1));
                            } else {
                                child.move(0, otherBounds.bottom - childBounds.top + 1);
                            }
                        }
                        // Horizontal pushes and side alignment are skipped for scrollable
                        // children, so they keep their full width.
                        if (!child.isScrollable()) {
                            if (childBounds.intersects(otherBounds)) {
                                if ((otherAnchor & 4) != 0) {
                                    child.move(otherBounds.right - childBounds.left, 0);
                                } else if ((otherAnchor & 8) != 0) {
                                    child.move(otherBounds.left - childBounds.right, 0);
                                }
                            }
                            // Draw anchor 3 on the overlapped child aligns this one in the area
                            // left beside it.
                            if (childBounds.intersects(otherBounds) && (otherAnchor & 3) != 0) {
                                alignChild(boundingRect, other);
                                placeChild(child, boundingRect);
                            }
                        }
                    }
                }
            }
        }
        Rect.recycle();
        Rect.recycle();
    }

    /**
     * Overlap layout followed by shrinking the bounds to the union of every child's bounds,
     * excluded children included.
     */
    private void layoutOverlapFit(Rect bounds) {
        layoutOverlap(bounds);
        int children = getChildCount();
        mBounds.clear();
        for (int i = 0; i < children; i++) {
            mBounds.union(getChild(i).getBounds());
        }
    }

    /**
     * A container that already has a size from its image lays children out inside that size and
     * places them by anchor. Otherwise the given area is used, the children keep their measured
     * positions, and the bounds become their union.
     */
    private void layoutFill(Rect bounds) {
        Rect arrangeArea = mBounds.isEmpty() ? Rect
                .obtain(bounds) : Rect
                .obtain(mBounds);
        arrangeArea.inset(-mPaddingX, -mPaddingY, -mPaddingX, -mPaddingY);
        Rect boundingRect = Rect.obtain(mBounds);
        int children = getChildCount();
        for (int i = 0; i < children; i++) {
            GuiElement child;
            if (!(child = getChild(i)).isExcluded()) {
                child.arrangeBounds(arrangeArea);
                if (!mBounds.isEmpty()) {
                    placeChild(child, arrangeArea);
                }
                if (boundingRect.isEmpty()) {
                    boundingRect.setTo(child.getBounds());
                } else {
                    boundingRect.union(child.getBounds());
                }
            }
        }
        mBounds.setTo(boundingRect);
        Rect.recycle();
        Rect.recycle();
    }

    /**
     * Places children 0 to end inside a rect at each child's own position with the common width;
     * start is not read.
     */
    private void setChildWidths(int width, int start, int end) {
        for (int i = 0; i < end; i++) {
            GuiElement child = getChild(i);
            Rect childBounds = child.getBounds();
            Rect bounds;
            (bounds = Rect.obtain()).set(childBounds.left, childBounds.top, width, childBounds.getHeight());
            placeChild(child, bounds);
            Rect.recycle();
        }
    }

    /**
     * Places children start to end-1 inside a rect of the row height that begins padY above each
     * child's top.
     */
    private void setRowHeights(int desiredHeight, int start, int end) {
        for (int i = start; i < end; i++) {
            GuiElement child = getChild(i);
            Rect childBounds = child.getBounds();
            Rect bounds;
            (bounds = Rect.obtain()).set(childBounds.left, childBounds.top - mPaddingY, childBounds.getWidth(),
                    desiredHeight);
            placeChild(child, bounds);
            Rect.recycle();
        }
    }

    /**
     * Aligns the child inside bounds by its anchor and moves it, and its subtree and scroll area,
     * by the difference; bounds stays as it was, so callers can place the next child in it.
     */
    private static void placeChild(GuiElement child, Rect bounds) {
        Rect copy = Rect.obtain(child.getBounds());
        // Only the size matters to align, so the copy is moved to the origin. The difference
        // between the aligned position and the current one then becomes a single move.
        copy.move(-copy.left, -copy.top);
        bounds.align(copy, child.getAnchor());
        child.move(copy.left - child.getBounds().left, copy.top
                - child.getBounds().top);
        Rect.recycle();
    }
    
    /**
     * Cuts bounds past the child according to its anchor, testing top, bottom, left and right in
     * that order and applying only the first match. A child ending at y 40 with padY 4 and a top
     * anchor moves the top to 44; an anchor without these bits leaves bounds unchanged.
     */
    private void alignChild(Rect bounds, GuiElement child) {
        Rect r = child.getBounds();
        int anchor;
        if (((anchor = child.getAnchor()) & 0x10) != 0) {
            bounds.top = r.bottom + mPaddingY;
        } else if ((anchor & 0x20) != 0) {
            bounds.bottom = r.top - mPaddingY;
        } else if ((anchor & 4) != 0) {
            bounds.left = r.right + mPaddingX;
        } else if ((anchor & 8) != 0) {
            bounds.right = r.left - mPaddingX;
        }
    }

    /**
     * Entry point for layout. Conditions come first, so excluded children are already known when
     * they are measured. bounds is inset by the negated padding for measuring.
     */
    public final void layoutWithin(Rect bounds, Conditions conditions) {
        applyState(conditions);
        Rect arrangeArea = Rect.obtain(bounds);
        arrangeArea.inset(-mPaddingX, -mPaddingY, -mPaddingX, -mPaddingY);
        arrangeBounds(arrangeArea);
        Rect.recycle();
        // A non-container is aligned into the given bounds by its anchor, and its children, which
        // were measured from the origin, are moved by the new top-left.
        if (getType() != 4) {
            bounds.align(mBounds, mAnchor);
            moveChildren(mBounds.left, mBounds.top);
        }
    }

    /**
     * The visibility condition sets visibility, and the enabled condition sets enabled, which can
     * be true only while visible. 0 skips a test. Returns true if any visibility in the subtree
     * changed.
     */
    public final boolean applyState(Conditions conditions) {
        boolean changed = false;
        // With no visibility condition, the current visibility still limits the enabled state.
        boolean visible = isVisible();
        if (mVisibilityCond != 0) {
            boolean wasVisible = isVisible();
            visible = conditions.test(mVisibilityCond);
            setVisible(visible);
            changed = wasVisible != isVisible();
        }
        if (mEnabledCond != 0) {
            boolean enabled = conditions.test(mEnabledCond)
                    && visible;
            setFlag(IS_ENABLED, enabled);
        }
        // Every child is visited, including children that have just been hidden, so their flags
        // stay current.
        int children = getChildCount();
        for (int i = 0; i < children; i++) {
            GuiElement child = getChild(i);
            changed |= child.applyState(conditions);
        }
        return changed;
    }

    /**
     * Depth-first search in preorder, returning the first match or null; the searches by node id,
     * type and resource id below work the same way.
     */
    public final GuiElement findByMenuId(int menuId) {
        if (this.mMenuId == menuId) {
            return this;
        }
        int children = getChildCount();
        for (int i = 0; i < children; i++) {
            GuiElement f;
            if ((f = getChild(i).findByMenuId(menuId)) != null) {
                return f;
            }
        }
        return null;
    }

    public final GuiElement findByFlags(int flags) {
        return findMatching(-1, flags);
    }

    /**
     * -1 matches anything for either criterion, and every bit in flags must be set. The element
     * itself is tested before its children, so a matching parent hides matching descendants.
     */
    public final GuiElement findMatching(int resId, int flags) {
        if ((resId != -1 && this.mDataId != resId)
                || (flags != -1 && (this.mFlags & flags) != flags)) {
            int children = getChildCount();
            for (int i = 0; i < children; i++) {
                GuiElement f;
                if ((f = getChild(i).findMatching(resId, flags)) != null) {
                    return f;
                }
            }
            return null;
        }
        return this;
    }

    public final GuiElement findByNodeId(int nodeId) {
        if (nodeId == this.mNodeId) {
            return this;
        }
        int children = getChildCount();
        for (int i = 0; i < children; i++) {
            GuiElement f;
            if ((f = getChild(i).findByNodeId(nodeId)) != null) {
                return f;
            }
        }
        return null;
    }

    public final GuiElement findByType(int type) {
        if (type == mType) {
            return this;
        }
        int children = getChildCount();
        for (int i = 0; i < children; i++) {
            GuiElement f;
            if ((f = getChild(i).findByType(type)) != null) {
                return f;
            }
        }
        return null;
    }

    public final GuiElement findByResourceId(int resId) {
        if (resId == this.mDataId) {
            return this;
        }
        int children = getChildCount();
        for (int i = 0; i < children; i++) {
            GuiElement f;
            if ((f = getChild(i).findByResourceId(resId)) != null) {
                return f;
            }
        }
        return null;
    }

    /**
     * Fills buffer with matches in preorder starting at index and returns the next free index.
     * Once the buffer is full, further matches are dropped: a buffer of 2 with three matches
     * returns 2.
     */
    public final int collectMatching(int resId, GuiElement[] buffer, int index) {
        if (index >= buffer.length) {
            return index;
        }
        if (resId == this.mDataId) {
            buffer[index++] = this;
        }
        int children = getChildCount();
        for (int i = 0; i < children; i++) {
            index = getChild(i).collectMatching(resId, buffer, index);
        }
        return index;
    }

    /**
     * Scrolls by the viewport height minus one row, so one row stays in view; a viewport 100 high
     * with 20-pixel rows moves 80. It starts from the position rather than the target, does
     * nothing when the content already fits, and scrollTo clamps the result.
     */
    public final void pageUp() {
        if (!isScrollable()) {
            Log.log("pageUp() called on non scrollable component!", 1);
        }
        if (isScrollable() && !mScrollArea.contains(mBounds)) {
            scrollTo(mScrollPos.x,
                    mScrollPos.y + (mScrollArea.getHeight() - minChildHeight()));
        }
        mScrolled = true;
    }

    /**
     * Mirror of pageUp, subtracting the page from the position. mScrolled is set even when nothing
     * moved.
     */
    public final void pageDown() {
        if (!isScrollable()) {
            Log.log("pageDown() called on non scrollable component!", 1);
        }
        if (isScrollable() && !mScrollArea.contains(mBounds)) {
            scrollTo(mScrollPos.x,
                    mScrollPos.y - (mScrollArea.getHeight() - minChildHeight()));
        }
        mScrolled = true;
    }

    /**
     * Sets the scroll viewport from the area left by the container. The rect is created even
     * without children, but it is only filled in when there are children.
     */
    private void scrollAdjust(Rect bounds) {
        if (mScrollArea == null) {
            mScrollArea = new Rect();
        }
        if (this.mChildren != null) {
            mScrollArea.setTo(bounds);
            // The viewport is the area cut to the element's bounds, minus the arrow strips added
            // during layout.
            if (isScrollable()) {
                mScrollArea.intersect(mBounds);
                mScrollArea.top += sUpIconHeight;
                mScrollArea.bottom -= sDownIconHeight;
                int firstHeight = -1;
                boolean sameSize = true;
                int children = getChildCount();
                for (int i = 0; i < children; i++) {
                    GuiElement child;
                    if (!(child = getChild(i)).isExcluded()) {
                        int h = child.getBounds().getHeight();
                        if (child.getType() == 1) {
                            h = Texts.getLineHeight(child.getFont());
                        }
                        if (firstHeight < 0) {
                            firstHeight = h;
                        }
                        // Children whose heights differ by no more than 1 pixel count as equal
                        // rows; text rows count as one line high.
                        if (Math.abs(h - firstHeight) > 1) {
                            sameSize = false;
                            break;
                        }
                    }
                }
                // With rows of equal height the visible area is cut to a whole number of rows.
                if (sameSize) {
                    int scrollHeight = mScrollArea.getHeight() + mPaddingY;
                    int rowHeight;
                    int fitHeight;
                    // Example: a viewport 105 high with padY 5 gives scrollHeight 110 and
                    // rowHeight 20 + 5 = 25, so fitHeight = 110 / 25 * 25 - 5 = 95. The 10 pixels
                    // left over move the element down, or 5 with vertical centring.
                    if ((rowHeight = minChildHeight() + mPaddingY) < scrollHeight
                            && (fitHeight = scrollHeight / rowHeight * rowHeight
                                    - mPaddingY) <= mBounds.getHeight()) {
                        int diff = mScrollArea.getHeight() - fitHeight;
                        mScrollArea.bottom = mScrollArea.top + fitHeight;
                        // A top-anchored element keeps its position, and the freed space stays
                        // below it.
                        if ((mAnchor & 0x10) == 0) {
                            if ((mAnchor & 2) != 0) {
                                diff >>= 1;
                            }
                            move(0, diff);
                        }
                    }
                }
            }
        }
    }

    private Rect getScrollArea() {
        return mScrollArea;
    }

    private int getAnchor() {
        return mAnchor;
    }

    public final void setAnchor(int anchor) {
        mAnchor = anchor;
    }

    private int getType() {
        return mType;
    }

    public final int getResourceId() {
        return mDataId;
    }

    public final void setTextId(int resourceId) {
        mTextId = resourceId;
        mAnimScrollOffset = 0;
    }

    public final void propagateTextId(int textId) {
        if ((mPropagate & 0x1) != 0) {
            setTextId(textId);
        } else {
            int children = getChildCount();
            for (int i = 0; i < children; i++) {
                getChild(i).propagateTextId(textId);
            }
        }
    }

    public final int getTextId() {
        return mTextId;
    }

    public final void setImageId(int imageId) {
        mImageId = imageId;
        mAnimScrollOffset = 0;
    }

    public final void propagateImageId(int imageId) {
        if ((mPropagate & 0x2) != 0) {
            setImageId(imageId);
        } else {
            int children = getChildCount();
            for (int i = 0; i < children; i++) {
                getChild(i).propagateImageId(imageId);
            }
        }
    }

    private int getImageId() {
        return mImageId;
    }

    public final Rect getBounds() {
        return mBounds;
    }

    /**
     * A null array stands for no children everywhere in this class.
     */
    public final int getChildCount() {
        return this.mChildren == null ? 0 : this.mChildren.length;
    }

    public final GuiElement getChild(int index) {
        return this.mChildren[index];
    }
    
    /**
     * Throws unless the child's parent uid and slot both agree with this element's array.
     */
    private void checkChild(GuiElement child) {
        int index;
        if (child.mParentUid == mUid && (index = child.mChildIndex) >= 0 && index < getChildCount() && mChildren[index] == child) {
            return;
        }
        throw new IllegalArgumentException(child + " is not a child of " + this);
    }

    /**
     * Cycles backward with wraparound to the nearest sibling that is both enabled and focusable;
     * returns the child itself if none, and null at the root. flags and wrap are not used.
     */
    public final GuiElement prevSibling(GuiElement child, int flags, boolean wrap) {
        // Tests this element's own parent, so these walks return null whenever they are called on
        // the root.
        if (mParentUid == 0) {
            return null;
        }
        checkChild(child);
        int start = child.mChildIndex;
        int index = start - 1;
        if (index < 0) {
            index = getChildCount() - 1;
        }
        // The walk stops when it comes back around to start, so a lone child, or one with no
        // eligible sibling, gets itself back.
        while (index != start) {
            GuiElement candidate = mChildren[index--];
            if ((candidate.mFlags & (IS_ENABLED | IS_FOCUSED)) == (IS_ENABLED | IS_FOCUSED)) {
                return candidate;
            }
            if (index < 0) {
                index = getChildCount() - 1;
            }
        }
        return child;
    }
    
    /**
     * Forward version of prevSibling; flags and wrap are not used.
     */
    public final GuiElement nextSibling(GuiElement child, int flags, boolean wrap) {
        if (mParentUid == 0) {
            return null;
        }
        checkChild(child);
        int start = child.mChildIndex;
        int index = start + 1;
        if (index >= getChildCount()) {
            index = 0;
        }
        while (index != start) {
            GuiElement candidate = mChildren[index++];
            if ((candidate.mFlags & (IS_ENABLED | IS_FOCUSED)) == (IS_ENABLED | IS_FOCUSED)) {
                return candidate;
            }
            if (index >= getChildCount()) {
                index = 0;
            }
        }
        return child;
    }
    
    /**
     * Works only on a direct child and only after inertia has ended, so it does not fight a fling.
     */
    public final void scrollToChild(GuiElement child) {
        if (!isScrollable()) {
            Log.log(
                    "EnsureVisible called on non scrollable component!",
                    0);
        }
        if (isScrollable() && mScrollSteps <= 0) {
            int index;
            if ((index = child.getChildIndex()) < getChildCount()
                    && getChild(index) == child) {
                Rect r = Rect.obtain(child.getBounds());
                if (!isLocked()) {
                    // The child's rect is shifted by the scroll target to test it against the
                    // viewport. When it is outside, the target is set so the child's top lines up
                    // with the element's top.
                    r.offsetBy(mScrollTarget);
                    if (r.top < mScrollArea.top || r.bottom > mScrollArea.bottom) {
                        scrollTo(0, mBounds.top - child.getBounds().top);
                    }
                } else {
                    // A locked scroller always centres the child in the viewport, and scrollTo
                    // does not clamp the target while locked.
                    scrollTo(0, mScrollArea.getCenterY() - r.getCenterY());
                }
                Rect.recycle();
            }
        }
    }

    /**
     * Returns the included child with the most area visible in the viewport at the target scroll,
     * or null when the element is not scrollable or has no included children.
     */
    public final GuiElement findLargestChild() {
        if (!isScrollable()) {
            return null;
        }
        GuiElement child = null;
        int children = getChildCount();
        Rect r = Rect.obtain();
        int area = Integer.MIN_VALUE;
        for (int i = 0; i < children; i++) {
            GuiElement elem;
            if (!(elem = getChild(i)).isExcluded()) {
                r.setTo(elem.getBounds());
                r.offsetBy(mScrollTarget);
                r.intersect(mScrollArea);
                int visibleArea;
                if ((visibleArea = r.getWidth() * r.getHeight()) > area) {
                    area = visibleArea;
                    child = elem;
                }
            }
        }
        Rect.recycle();
        return child;
    }

    /**
     * The counter starts at 0, so a new element reports true until paint first lowers the counter
     * below 0.
     */
    public final boolean isScrolling() {
        return this.mScrollSteps >= 0;
    }

    /**
     * While the element is unlocked, y is clamped to the range p..0, where p is the scroll area
     * height minus the bounds height plus both icon heights; x is never clamped.
     */
    private void scrollTo(int x, int y) {
        mScrollTarget.set(x, y);
        if (mScrollArea != null && !isLocked()) {
            int p = (mScrollArea.getHeight() - mBounds.getHeight()
                    + sUpIconHeight + sDownIconHeight);
            if (mScrollTarget.y < p) {
                mScrollTarget.y = p;
            }
            if (mScrollTarget.y > 0) {
                mScrollTarget.y = 0;
            }
        }
    }

    public final int getParentUid() {
        return mParentUid;
    }

    private int getDrawAnchor() {
        return mDrawAnchor;
    }

    public final void setWeight(int weight) {
        mWeight = weight;
        setFlag(HAS_WEIGHT, mWeight != 0);
    }

    public final int getWeight() {
        return mWeight;
    }

    public final int getChildIndex() {
        return mChildIndex;
    }
    
    public final int getMarginLeft() {
        return mMarginX;
    }

    public final void setMarginLeft(int marginX) {
        mMarginX = marginX;
    }

    public final int getMarginTop() {
        return mMarginY;
    }

    public final void setMarginTop(int marginY) {
        mMarginY = marginY;
    }

    private void setFlag(int flag, boolean on) {
        if (on) {
            mFlags |= flag;
        } else {
            mFlags &= ~flag;
        }
    }

    /**
     * IS_HIDDEN is never set in this class, so visibility here follows setVisible through
     * IS_EXCLUDED.
     */
    private boolean isVisible() {
        return (mFlags & (IS_HIDDEN | IS_EXCLUDED)) == 0;
    }

    public final void setVisibilityCond(int visibilityCond) {
        mVisibilityCond = visibilityCond;
    }

    /**
     * Visible and excluded are always set as opposites, and excluded children are skipped by
     * layout.
     */
    public final void setVisible(boolean visible) {
        setFlag(IS_VISIBLE, visible);
        setFlag(IS_EXCLUDED, !visible);
    }

    private boolean isExcluded() {
        return (mFlags & IS_EXCLUDED) != 0;
    }

    public final void setFocused(boolean focused) {
        setFlag(IS_FOCUSED, focused);
    }

    public final boolean isFocused() {
        return (mFlags & IS_FOCUSED) != 0;
    }

    public final boolean isClipped() {
        return (mFlags & IS_CLIPPED) != 0;
    }

    public final void setSelectState(int selectState) {
        mSelectState = selectState;
    }

    public final void setEnabledCond(int enabledCond) {
        mEnabledCond = enabledCond;
    }

    public final boolean isEnabled() {
        return (mFlags & IS_ENABLED) != 0;
    }

    private boolean isScrollable() {
        return (mFlags & IS_SCROLL) != 0;
    }

    private boolean isLocked() {
        return (mFlags & IS_SCROLL_LOCKED) != 0;
    }

    /**
     * The actions run when the element is clicked, focused and left.
     */
    public final void setAction(int action) {
        mAction = action;
    }

    public final int getAction() {
        return mAction;
    }

    public final void setFocusAction(int action) {
        mFocusAction = action;
    }

    public final int getFocusAction() {
        return mFocusAction;
    }

    public final void setBlurAction(int action) {
        mBlurAction = action;
    }

    public final int getBlurAction() {
        return mBlurAction;
    }

    /**
     * Sets state flags on top of those of the style.
     */
    public final void setFlags(int flags) {
        // The flags are ORed in and never cleared here; setFlag is the method that clears them.
        mFlags |= flags;
    }

    public final void setMargin(int margin) {
        mMarginX = margin;
        mMarginY = margin;
    }

    /**
     * Drops the stretching to the given area, so the next layout measures the element's own size.
     */
    public final void clearLayout() {
        mDrawFlags = 0;
    }

    public final boolean hasIndex() {
        return mMenuId >= 0;
    }

    public final int getMenuId() {
        return mMenuId;
    }

    /**
     * An element that is not focusable only gets a logged error, and the id is stored anyway.
     */
    public final void setMenuId(int id) {
        if (!isFocused()) {
            Log.error("MenuItemID should ONLY be used on selectable menu items!");
        }
        mMenuId = id;
    }
}
