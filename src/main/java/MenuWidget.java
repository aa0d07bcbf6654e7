/*
 * Implements one multi-purpose menu widget whose `kind` byte picks its role: a scrolling text box
 * or dialog list, a horizontal strip of recruit or property icons, a rotating circular menu, a
 * minimap viewer, a unit or item stat card, or a paged panel of child widgets. The constructor and
 * the init/layout methods set the kind and the geometry. Each tick, `onTick` runs `updateState`,
 * which reads keys through `HelpText.game`, eases the scroll, slide, blink and spin offsets, and
 * reports choices through `battleBoard.handleCommand`. `paint` redraws only while `dirty` is set.
 * The static `battleBoard` must be assigned before most kinds are constructed, because their
 * constructors read its sprites and screen size.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This class represents a menu in the game.

public final class MenuWidget extends HelpText {
    public static BattleBoard battleBoard;
    /**
     * Two pixels on screens taller than 143 pixels and one otherwise, so `rowPadding` works out to
     * 5 or 3.
     */
    public static final int margin = GameCanvas.screenHeight > 143 ? 2 : 1;
    public static final int rowPadding = margin * 2 + 1;
    public byte kind;
    /**
     * Lifecycle: 0 runs the opening animation in `updateState`, 2 accepts input, 1 turns into 3 on
     * the next tick, and 3 makes both `updateState` and `paint` return at once.
     */
    public byte state = 2;
    public HelpText parent;
    public boolean clearKeysOnOpen;
    /**
     * Number of ticks between toggles of `blinkFrame`; kind 8 and `initGrid` raise it to 8.
     */
    public short blinkInterval = 3;
    /**
     * Border bits: 1 suppresses the top edge, 2 the bottom, 4 the left and 8 the right, and 15
     * draws no border tiles. Each unset bit costs 5 pixels vertically or 8 pixels horizontally of
     * content space. Kind 17 stores its item count here instead.
     */
    public int flags;
    public boolean firstDraw;
    public AnimatedUnit menuItemIcon;
    public boolean blinks;
    public Sprite[] itemIcons;
    /**
     * Horizontal pixel shift added while painting; `updateState` moves it 30 pixels toward zero
     * each tick.
     */
    public int slideOffset = 0;
    /**
     * Degrees between neighbouring items of the circular menu, for example 90 for four items.
     */
    public int angleStep;
    public int halfStep;
    public int spinStep;
    /**
     * Accumulated rotation of the circular menu, added to every item angle when painting.
     */
    public int angleBase;
    public int iconWidth;
    public int iconRadius;
    /**
     * Leftover rotation still to animate after a key press; it is halved toward zero every tick.
     */
    public int angleOffset;
    /**
     * Pixels left over after fitting whole cells or rows, split so the content sits centred.
     */
    public int centerOffset;
    public int leftInset;
    /**
     * Pixel offset of an in-progress scroll step: positive after moving forward, negative after
     * moving back, eased back to zero.
     */
    public int scrollOffset;
    /**
     * For kind 15, the screen height minus the bottom bar, used as the height of the first page.
     */
    public int availHeight;
    /**
     * Highest page index that `addChild` has pushed a child onto; paint shows a "more below" cover
     * until `currentPage` reaches it.
     */
    public int lastPage;
    public int currentPage;
    public int viewCols;
    public int viewRows;
    public int widgetWidth;
    public int widgetHeight;
    public int textAlignX;
    /**
     * Counts the halving steps of the kind-13 slide-in; the slide snaps to its place after the
     * second step.
     */
    public int transitionSteps;
    /**
     * Number of entries. Kind 0 reuses it as the current selection index, cycling through 0 to 5.
     */
    public int itemCount;
    public int selected;
    /**
     * First entry drawn. The icon strips let it wrap modulo `itemCount`; the text lists keep it in
     * range.
     */
    public int firstVisible;
    public int visibleCount;
    /**
     * Row pitch for the text lists; cell width for the icon strips; spacing between icons for kind
     * 13.
     */
    public int lineHeight;
    /**
     * Radius the circular menu is currently drawn at; it grows to `spinRadius` while opening.
     */
    public int spinProgress;
    public int spinRadius;
    /**
     * Distance from the widget's left edge to the circle centre, so the widget is twice this wide.
     */
    public int spinDistance;
    public Sprite extraTile;
    public String[] items;
    public short[] angles;
    public Image image;
    /**
     * Portrait frame drawn at the bottom left of a text box, or -1 for none.
     */
    public byte iconIndex;
    /**
     * Set whenever something visible changes; `paint` clears it and skips work while it is false.
     */
    public boolean dirty;
    /**
     * Secondary text box painted before this widget and marked dirty along with it in `update`.
     */
    public MenuWidget messageBox;
    public Vector children;   // child widgets of a paged panel (kind 15)
    public int selectedChild; // index of the focused child, -1 when none
    public boolean focusable;
    public boolean multiSelect;
    public int firstCol;
    public int firstRow;
    /**
     * Terrain codes indexed as `grid[x][y]`, read by the kind-8 minimap.
     */
    public byte[][] grid;
    public Vector markers;
    public int gridWidth;
    public int gridHeight;
    public Unit[] units;
    public Unit unit;
    public AnimatedUnit markerSprite;
    public String[] subtitles;
    public int fillColor;
    /**
     * Count shown on the kind-20 item card when above zero.
     */
    public byte quantity;
    /**
     * Item shown on the kind-20 card; -1 or less shows the placeholder text instead.
     */
    public byte itemIndex;
    public int edgeColor;
    /**
     * Heights of up to five pages of a kind-15 panel, filled in by `addChild`.
     */
    public int[] pageHeights;
    /**
     * Index 0 enables the confirm key (left soft key or key 16), index 1 enables the back key
     * (right soft key); both also control whether the soft-key labels are drawn.
     */
    public boolean[] keyEnabled = {false, false};
    public int textColor;
    public int posX;
    public int posY;
    public Font font;
    /**
     * Toggles between 0 and 2. The minimap hides its markers and arrows on the 2 phase, and the
     * page arrows of kind 15 bob by this many pixels.
     */
    public int blinkFrame;
    public int blinkCounter;
    /**
     * `posX`/`posY` hold the final place; `drawX`/`drawY` hold where the widget is drawn while it
     * slides in.
     */
    public int drawX;
    public int drawY;
    public int halfLineGap;
    /**
     * Milliseconds left before the widget returns to its parent scene, reduced by 50 per tick; -1
     * disables it.
     */
    public int timeout;
    /**
     * Blend step out of 5 that fades text toward the fill colour; `update` sets 4 and it counts
     * down to 0 so content fades in.
     */
    public int fadeStep;
    /**
     * True when the rows don't all fit, which reserves a scroll-arrow column and draws the
     * scrollbar.
     */
    public boolean overflow;
    /**
     * Layout of the circular menu: 1 uses big circles and spins while opening, 2 uses small
     * circles and pads to four slots.
     */
    public byte layoutKind;
    public AnimatedUnit[] animations;
    public boolean hidden;
    /**
     * Forces a full redraw on the next `paint`. It cancels any rotation easing and restarts the
     * fade from 4 steps. It also sets `firstDraw` so the board behind is repainted, refreshes the
     * battle board, and cascades into the message box and, for kind 15, into every child.
     */
    public final void update() {
        this.angleOffset = 0;
        this.fadeStep = 4;
        this.dirty = true;
        this.firstDraw = true;
        if (battleBoard != null) {
            battleBoard.update();
        }
        if (this.messageBox != null) {
            this.messageBox.dirty = true;
        }
        if (this.kind == 15) {
            for (int i = 0; i < this.children.size(); i++) {
                MenuWidget child = (MenuWidget) this.children.elementAt(i);
                child.update();
                // `child.update()` has just set the child's `firstDraw`; clearing it leaves the
                // panel as the only widget that treats this as a first draw.
                child.firstDraw = false;
            }
        }
    }
    /**
     * `key` must be 0 (confirm) or 1 (back); any other value is outside the two-element array and
     * throws.
     */
    public final void setKeyEnabled(byte key, boolean enabled) {
        this.keyEnabled[key] = enabled;
    }
    /**
     * Back is only offered when there is a scene to return to, so a null parent also disables the
     * right soft key.
     */
    public final void setParent(HelpText p) {
        this.parent = p;
        this.keyEnabled[1] = p != null;
    }
    /**
     * Sets shared defaults, then per-kind geometry. Every kind except 0, 4, 8 and 11 reads
     * `battleBoard` here, so it must already be set. Kinds not listed in the switch keep only the
     * defaults.
     */
    public MenuWidget(byte kind, int flags) {
        this.textColor = 13553358;
        this.fillColor = 5779975;
        this.edgeColor = 5779975;
        this.font = GameCanvas.smallFont;
        this.iconIndex = -1;
        this.timeout = -1;
        this.blinks = true;
        this.clearKeysOnOpen = true;
        this.overflow = false;
        this.selectedChild = -1;
        this.textAlignX = -1;
        this.kind = kind;
        this.flags = flags;
        this.iconRadius = 0;
        switch (kind) {
            case 0:
            case 4:
            case 11:
                this.keyEnabled[0] = true;
                this.keyEnabled[1] = true;
                break;
            case 2:
            case 13:
                this.blinks = false;
                // Stat card height: 30 pixels, three margins, one row padding and two small-circle
                // rows. For example margin 2, padding 5 and circle height 16 give 30+6+5+32 = 73.
                this.widgetHeight = 30 + 3 * margin + rowPadding + MenuWidget.battleBoard.smallCircle.cellHeight * 2;
                this.widgetWidth = MenuWidget.battleBoard.screenWidth;
                break;
            case 3: {
                this.markerSprite = MenuWidget.battleBoard.bigCircle;
                this.blinks = false;
                this.focusable = true;
                this.lineGap = GameCanvas.smallLineHeight - GameCanvas.smallBaseline;
                this.widgetWidth = MenuWidget.battleBoard.screenWidth;
                this.widgetHeight = MenuWidget.battleBoard.bigCircle.cellHeight + rowPadding;
                // Without flag 2 a bottom border is drawn, so 5 more pixels are reserved for it.
                if ((flags & 2) == 0) {
                    this.widgetHeight += 5;
                }
                // Recruit options for the current player become the strip's entries; the count
                // decides how many cells can show.
                this.units = Unit.getRecruitOptions(MenuWidget.battleBoard.currentPlayer);
                this.itemCount = this.units.length;
                // Strip width is the screen minus a side arrow at each end, minus 8 pixels per
                // border side not suppressed. For example width 176 and arrows 8 wide give 160,
                // and with both borders 144. With big circles 24 wide, 144/27 = 5 visible cells,
                // each 28 wide, centred by (144-140)/2 = 2 pixels.
                int stripWidth = this.widgetWidth - MenuWidget.battleBoard.sideArrowSprite.cellWidth * 2;
                if ((flags & 4) == 0) {
                    stripWidth -= 8;
                }
                if ((flags & 8) == 0) {
                    stripWidth -= 8;
                }
                this.visibleCount = stripWidth / (MenuWidget.battleBoard.bigCircle.cellWidth + 3);
                if (this.visibleCount > this.itemCount) {
                    this.visibleCount = this.itemCount;
                }
                this.lineHeight = stripWidth / this.visibleCount;
                this.centerOffset = (stripWidth - this.lineHeight * this.visibleCount) / 2;
                this.state = 2;
                break;
            }
            case 15:
                this.availHeight = MenuWidget.battleBoard.screenHeight - MenuWidget.battleBoard.bottomBar.cellHeight;
                this.blinks = true;
                break;
            case 5:
                this.blinks = false;
                this.widgetHeight = 30 + 3 * margin + rowPadding + MenuWidget.battleBoard.smallCircle.cellHeight * 2;
                this.widgetHeight += rowPadding + GameCanvas.smallBaseline;
                // Shows the unit under the board cursor; the next line dereferences the result, so
                // a unit must be there.
                this.unit = MenuWidget.battleBoard.findUnitAt(MenuWidget.battleBoard.cursorCol, MenuWidget.battleBoard.cursorRow, (byte) 0);
                this.selected = this.unit.type;
                this.widgetWidth = MenuWidget.battleBoard.screenWidth;
                break;
            case 8:
                this.blinkInterval = 8;
                this.keyEnabled[0] = true;
                break;
            case 12: {
                this.markerSprite = MenuWidget.battleBoard.bigCircle;
                this.blinks = false;
                this.focusable = true;
                this.lineGap = GameCanvas.smallLineHeight - GameCanvas.smallBaseline;
                this.widgetWidth = MenuWidget.battleBoard.screenWidth;
                this.widgetHeight = MenuWidget.battleBoard.bigCircle.cellHeight + rowPadding;
                if ((flags & 2) == 0) {
                    this.widgetHeight += 5;
                }
                // Three fixed entries, drawn in `paint` as property-sprite frames 0, 1 and 2.
                this.itemCount = 3;
                int stripWidth = this.widgetWidth - MenuWidget.battleBoard.sideArrowSprite.cellWidth * 2;
                if ((flags & 4) == 0) {
                    stripWidth -= 8;
                }
                if ((flags & 8) == 0) {
                    stripWidth -= 8;
                }
                this.visibleCount = stripWidth / (MenuWidget.battleBoard.bigCircle.cellWidth + 3);
                if (this.visibleCount > this.itemCount) {
                    this.visibleCount = this.itemCount;
                }
                this.lineHeight = stripWidth / this.visibleCount;
                this.centerOffset = (stripWidth - this.lineHeight * this.visibleCount) / 2;
                this.state = 2;
                break;
            }
            case 17: {
                this.markerSprite = MenuWidget.battleBoard.bigCircle;
                this.blinks = false;
                this.focusable = true;
                this.lineGap = GameCanvas.smallLineHeight - GameCanvas.smallBaseline;
                this.widgetWidth = MenuWidget.battleBoard.screenWidth;
                this.widgetHeight = MenuWidget.battleBoard.bigCircle.cellHeight + rowPadding;
                this.widgetHeight += 5;
                // This kind reads its item count from `flags` and always reserves both 8-pixel
                // border sides (16 pixels).
                this.itemCount = flags;
                int stripWidth = this.widgetWidth - MenuWidget.battleBoard.sideArrowSprite.cellWidth * 2;
                stripWidth -= 16;
                this.visibleCount = stripWidth / (MenuWidget.battleBoard.bigCircle.cellWidth + 3);
                if (this.visibleCount > this.itemCount) {
                    this.visibleCount = this.itemCount;
                }
                // Clamped to at least one so the divisions below have a divisor even when the
                // count passed in `flags` is zero.
                if (this.visibleCount == 0) {
                    this.visibleCount = 1;
                }
                this.lineHeight = stripWidth / this.visibleCount;
                this.centerOffset = (stripWidth - this.lineHeight * this.visibleCount) / 2;
                this.state = 2;
                break;
            }
            case 20:
                this.blinks = false;
                this.widgetHeight = MenuWidget.battleBoard.smallCircle.cellHeight * 2;
                this.widgetHeight += rowPadding + GameCanvas.smallBaseline;
                this.itemIndex = 0;
                this.selected = 0;
                this.widgetWidth = MenuWidget.battleBoard.screenWidth;
                break;
        }
        // Every new widget starts dirty so its first tick or frame paints it.
        this.dirty = true;
    }
    /**
     * Builds a kind-10 text box as wide as the screen. The -1 height makes `layoutItems` shrink it
     * to fit the wrapped lines. Because it is stored in `messageBox`, this widget's `paint` draws
     * it first and `update` marks it dirty.
     */
    public final MenuWidget createMessage(String text) {
        this.messageBox = new MenuWidget((byte) 10, 0);
        this.messageBox.layoutTextBlock(null, text, MenuWidget.battleBoard.screenWidth, -1);
        return this.messageBox;
    }
    /**
     * Positions `child`, then assigns it to a page of this kind-15 panel. Page bounds are
     * recomputed from `pageHeights` when painting, so shortening a page here also moves any
     * previously added child lying below that point.
     */
    public final void addChild(MenuWidget child, int x, int y, int align) {
        if (this.children == null) {
            this.children = new Vector();
        }
        // Page 0 gets the full `availHeight`. Later pages lose the bottom-bar height to the top
        // bar `paint` draws on them. For example 200 and a bar 20 high give [200,180,180,180,180].
        if (this.pageHeights == null) {
            this.pageHeights = new int[5];
            for (int i = 0; i < 5; i++) {
                this.pageHeights[i] = this.availHeight;
                if (i > 0) {
                    this.pageHeights[i] -= MenuWidget.battleBoard.bottomBar.cellHeight;
                }
            }
        }
        child.layoutAt(x, y, align);
        int localY = child.posY;
        // Converts the child's Y into a page-local Y by subtracting whole pages. If the child
        // would straddle the end of its page, that page is cut short at the child's top, which
        // pushes the child to the start of the next page. For example posY 190, height 20 and a
        // first page of 200 make `pageHeights[0]` 190 and `lastPage` 1. A Y beyond all five pages
        // changes nothing.
        for (int page = 0; page < 5; page++) {
            if (localY >= this.pageHeights[page]) {
                localY -= this.pageHeights[page];
                continue;
            }
            if (localY + child.widgetHeight > this.pageHeights[page]) {
                this.pageHeights[page] = localY;
                if (page + 1 > this.lastPage) {
                    this.lastPage = page + 1;
                }
            }
            break;
        }
        // The panel draws the soft keys and handles confirm and back itself, so children must not.
        child.setKeyEnabled((byte) 0, false);
        child.setKeyEnabled((byte) 1, false);
        this.children.addElement(child);
    }
    /**
     * Turns this widget into a kind-8 minimap of `grid`, sized in whole tiles plus a 4-pixel frame
     * on each side (the +8). A grid wider or taller than allowed is shown through a scrollable
     * window. For example 40 columns of 4-pixel tiles (168 wide) with `maxWidth` 100 give
     * `viewCols` (100-8)/4 = 23 and a width of 100. `grid` needs at least one column.
     */
    public final void initGrid(int maxWidth, int maxHeight, byte[][] grid, Vector markers) {
        // All four border bits are set because `paint` draws this kind's frame with
        // `BattleBoard.drawFrame` instead of border tiles.
        this.flags = 15;
        this.grid = grid;
        this.markers = markers;
        this.blinkInterval = 8;
        this.keyEnabled[0] = true;
        this.blinks = true;
        this.gridWidth = grid.length;
        this.gridHeight = grid[0].length;
        this.widgetWidth = this.gridWidth * MenuWidget.battleBoard.miniMapTiles[0].width + 8;
        this.widgetHeight = this.gridHeight * MenuWidget.battleBoard.miniMapTiles[0].height + 8;
        if (this.widgetWidth > maxWidth) {
            int tileWidth = MenuWidget.battleBoard.miniMapTiles[0].width;
            this.viewCols = (maxWidth - 8) / tileWidth;
            this.widgetWidth = tileWidth * this.viewCols + 8;
        } else {
            this.viewCols = this.gridWidth;
        }
        if (this.widgetHeight > maxHeight) {
            int tileHeight = MenuWidget.battleBoard.miniMapTiles[0].height;
            this.viewRows = (maxHeight - 8) / tileHeight;
            this.widgetHeight = tileHeight * this.viewRows + 8;
        } else {
            this.viewRows = this.gridHeight;
        }
        this.kind = 8;
    }
    /**
     * Align bit 1 centres horizontally and 8 anchors the right edge; bit 2 centres vertically and
     * 32 anchors the bottom. Centring wins when both bits of an axis are set. For example width 60
     * at x 88 with bit 1 gives `posX` 58. The draw position snaps to the target so no slide is
     * pending.
     */
    public final void layoutAt(int x, int y, int align) {
        this.posX = x;
        this.posY = y;
        if ((align & 1) != 0) {
            this.posX -= this.widgetWidth >> 1;
        } else if ((align & 8) != 0) {
            this.posX -= this.widgetWidth;
        }
        if ((align & 2) != 0) {
            this.posY -= this.widgetHeight >> 1;
        } else if ((align & 32) != 0) {
            this.posY -= this.widgetHeight;
        }
        this.drawX = this.posX;
        this.drawY = this.posY;
    }
    /**
     * Makes a kind-7 paged text box. Without a portrait it suppresses the bottom and side borders;
     * with one it indents the text by the portrait width. The wrap width also drops 16 pixels for
     * the two 8-pixel side allowances.
     */
    public final void setText(String text, int width, int height, byte icon) {
        this.iconIndex = icon;
        if (icon == -1) {
            this.flags = 2 | 4 | 8;
        } else {
            this.leftInset = MenuWidget.battleBoard.portraitSprite.cellWidth;
        }
        this.items = HelpText.wrapText(text, width - this.leftInset - 16, GameCanvas.smallFont);
        this.layoutItems(null, this.items, width, height);
        // `overflow` is cleared after layout, so the scroll track is not drawn for this kind and
        // no arrow column is reserved; `updateState` still pages through `items.length`.
        this.overflow = false;
        this.kind = 7;
    }
	
    /**
     * Computes how many rows fit and how the widget is sized. It sets kind 10, so callers wanting
     * another kind overwrite it afterwards. A `height` above zero fixes the size; zero or less
     * measures from the inherited `height`, and below zero the widget then shrinks to fit the rows
     * it shows.
     */
    private void layoutItems(String title, String[] items, int width, int height) {
        this.blinks = false;
        this.widgetWidth = width;
        this.widgetHeight = height;
        this.itemCount = items.length;
        this.selected = 0;
        this.firstVisible = 0;
        this.scrollOffset = 0;
        this.overflow = false;
        int textWidth = width - this.leftInset - 16;
        if (title != null) {
            this.subtitles = HelpText.wrapText(title, textWidth, GameCanvas.smallFont);
        }
        this.items = items;
        this.lineHeight = GameCanvas.smallLineHeight;
        this.lineGap = GameCanvas.smallLineHeight - GameCanvas.smallBaseline;
        this.halfLineGap = this.lineGap / 2;
        int usable;
        // Example: height 100 with both top and bottom borders leaves 90; with 14-pixel lines,
        // (90-2)/14 = 6 rows, so 10 items set `overflow`.
        if (height > 0) {
            usable = height;
        } else {
            usable = this.height;
        }
        if ((this.flags & 1) == 0) {
            usable -= 5;
        }
        if ((this.flags & 2) == 0) {
            usable -= 5;
        }
        if (title != null) {
            usable -= this.subtitles.length * this.lineHeight;
        }
        this.visibleCount = (usable - 2) / this.lineHeight;
        if (this.visibleCount > this.items.length) {
            this.visibleCount = this.items.length;
        } else if (this.visibleCount < this.items.length) {
            this.overflow = true;
        }
        // Shrink-to-fit height: title lines, visible rows, 5 per drawn border and 2 spare pixels,
        // with the list starting 1 pixel down.
        if (height < 0) {
            this.widgetHeight = 0;
            if (this.subtitles != null) {
                this.widgetHeight = this.subtitles.length * this.lineHeight;
            }
            this.widgetHeight += this.visibleCount * this.lineHeight;
            if ((this.flags & 1) == 0) {
                this.widgetHeight += 5;
            }
            if ((this.flags & 2) == 0) {
                this.widgetHeight += 5;
            }
            this.widgetHeight += 2;
            this.centerOffset = 1;
        } else {
            // Centres the rows in the leftover space, for example (90 - 6*14)/2 = 3.
            this.centerOffset = (usable - this.visibleCount * this.lineHeight) / 2;
        }
        this.kind = 10;
        this.state = 2;
    }
    /**
     * Wraps `text` to the width left after the portrait inset and the 8-pixel border allowances,
     * then lays it out. If the result overflows, the text is wrapped again narrower by one arrow
     * width so the scroll arrows don't cover it, and laid out a second time with the new line
     * count.
     */
    public final void layoutTextBlock(String title, String text, int width, int height) {
        int textWidth = width - this.leftInset;
        if ((this.flags & 4) == 0) {
            textWidth -= 8;
        }
        if ((this.flags & 8) == 0) {
            textWidth -= 8;
        }
        this.items = HelpText.wrapText(text, textWidth, GameCanvas.smallFont);
        this.layoutItems(title, this.items, width, height);
        if (this.overflow) {
            this.items = HelpText.wrapText(text, textWidth - MenuWidget.battleBoard.arrowSprite.cellWidth, GameCanvas.smallFont);
            this.layoutItems(title, this.items, width, height);
        }
    }
    /**
     * Prepares the kind-0 banner: its background image and an animation of the game-menu sprite
     * whose frame follows the selection.
     */
    private void loadImages() {
        try {
            this.image = MenuWidget.battleBoard.logoImage;
        } catch (Exception ex) {
        }
        this.menuItemIcon = new AnimatedUnit(MenuWidget.battleBoard.gameMenuSprite);
        this.menuItemIcon.visible = true;
    }
    /**
     * Makes a kind-13 bar: a label plus a row of circled icons. Its width is the widest label, one
     * `lineHeight` per icon and 32 spare pixels, capped at the inherited `width`. For example a
     * 50-pixel label, four icons, 16-pixel circles and a 3-pixel gap give 50 + 4*19 + 32 = 158. It
     * starts interactive in state 2.
     */
    public final void initTiledList(String[] items, Sprite[] icons, int x, int y, int align) {
        this.flags = 1 | 2 | 4 | 8;
        this.items = items;
        this.itemIcons = icons;
        this.itemCount = this.items.length;
        this.widgetWidth = 0;
        for (int i = 0; i < this.itemCount; i++) {
            int w;
            if ((w = GameCanvas.smallFont.stringWidth(this.items[i])) > this.widgetWidth) {
                this.widgetWidth = w;
            }
        }
        this.lineGap = GameCanvas.smallLineHeight - GameCanvas.smallBaseline;
        this.halfLineGap = this.lineGap / 2;
        this.iconWidth = MenuWidget.battleBoard.smallCircle.cellWidth;
        this.lineHeight = this.iconWidth + this.lineGap;
        this.widgetWidth += this.itemCount * this.lineHeight;
        this.widgetWidth += 32;
        if (this.widgetWidth > this.width) {
            this.widgetWidth = this.width;
        }
        // Height equals the small circle's cell width, since the icons fill the bar's height.
        this.widgetHeight = this.iconWidth;
        this.layoutAt(x, y, align);
        this.kind = 13;
        this.state = 2;
    }
    /**
     * Makes a kind-14 selector showing one entry between two side arrows. Its width is the widest
     * entry plus 16 and both arrows, but at least `width`. A negative `height` is replaced by the
     * taller of a text line and an arrow, plus 5 per drawn top or bottom border.
     */
    public final void initList(String[] items, int width, int height) {
        this.items = items;
        this.itemCount = this.items.length;
        this.focusable = true;
        this.blinks = false;
        this.widgetHeight = height;
        int maxWidth = 0;
        for (int i = 0; i < this.items.length; i++) {
            int w;
            if ((w = GameCanvas.smallFont.stringWidth(this.items[i])) > maxWidth) {
                maxWidth = w;
            }
        }
        this.widgetWidth = maxWidth + 16 + MenuWidget.battleBoard.sideArrowSprite.cellWidth * 2;
        if (this.widgetWidth < width) {
            this.widgetWidth = width;
        }
        if (this.widgetHeight < 0) {
            this.widgetHeight = GameCanvas.smallLineHeight;
            if (MenuWidget.battleBoard.sideArrowSprite.cellHeight > this.widgetHeight) {
                this.widgetHeight = MenuWidget.battleBoard.sideArrowSprite.cellHeight;
            }
            if ((this.flags & 1) == 0) {
                this.widgetHeight += 5;
            }
            if ((this.flags & 2) == 0) {
                this.widgetHeight += 5;
            }
        }
        this.kind = 14;
        this.state = 2;
    }
    /**
     * Makes a kind-11 selectable list at (x, y). Its width is the widest entry plus 20, capped at
     * the inherited `width` and raised to `minWidth`. When raised in mode 4, the text is
     * left-aligned at an indent that centres the widest entry: widest 40 gives 60, minWidth 100
     * gives `textAlignX` 20. The height is rows times line height plus the gap and 16, capped at
     * `maxHeight`.
     */
    public final void initDialog(String[] items, int x, int y, int minWidth, int maxHeight, int align, int mode) {
        this.items = items;
        this.itemCount = this.items.length;
        this.lineGap = GameCanvas.smallLineHeight - GameCanvas.smallBaseline;
        this.lineHeight = GameCanvas.smallLineHeight;
        int maxWidth = 0;
        for (int i = 0; i < this.items.length; i++) {
            int w;
            if ((w = GameCanvas.smallFont.stringWidth(this.items[i])) > maxWidth) {
                maxWidth = w;
            }
        }
        this.widgetWidth = maxWidth + 4 + 16;
        if (this.widgetWidth > this.width) {
            this.widgetWidth = this.width;
        } else if (this.widgetWidth < minWidth) {
            if (mode == 4) {
                this.textAlignX = (minWidth - this.widgetWidth) / 2;
            }
            this.widgetWidth = minWidth;
        }
        this.widgetHeight = this.lineHeight * this.items.length + this.lineGap + 16;
        if (this.widgetHeight > maxHeight) {
            this.widgetHeight = maxHeight;
        }
        // `layoutItems` decides `overflow` and sets kind 10, which is replaced by 11 below; the
        // arrow column is then added to the width while the screen has room.
        this.layoutItems(null, this.items, this.widgetWidth, this.widgetHeight);
        if (this.widgetWidth < this.width && this.overflow) {
            this.widgetWidth += MenuWidget.battleBoard.arrowSprite.cellWidth;
        }
        this.kind = 11;
        // Positioned last, because alignment uses the final width and height.
        this.layoutAt(x, y, align);
    }
    /**
     * Sets up the borderless kind-0 banner at a fixed size and loads the image and icon animation
     * that kind-0 painting reads.
     */
    public final void initBanner(String[] items, int width, int height) {
        this.items = items;
        this.flags = 1 | 2 | 4 | 8;
        this.loadImages();
        this.widgetWidth = width;
        this.widgetHeight = height;
    }
    /**
     * Places the entries of a kind-4 circular menu at equal angles, starting at 0 for the first.
     * For example four items sit 90 degrees apart with a 45-degree half step. Integer division
     * drops the remainder, so seven items sit 51 degrees apart.
     */
    public final void initCircularMenu(String[] items, Sprite[] icons, int x, int y, int menuHeight, int align, byte layout) {
        this.layoutKind = layout;
        this.items = items;
        this.itemIcons = icons;
        this.itemCount = this.items.length;
        if (layout == 1) {
            this.markerSprite = MenuWidget.battleBoard.bigCircle;
        } else if (layout == 2) {
            this.markerSprite = MenuWidget.battleBoard.smallCircle;
            if (this.itemCount < 4) {
                String[] fixedItems = new String[4];
                System.arraycopy(this.items, 0, fixedItems, 0, this.itemCount);
                this.items = fixedItems;
                this.itemCount = 4;
            }
        }
        this.lineGap = GameCanvas.smallLineHeight - GameCanvas.smallBaseline;
        this.flags = 1 | 2 | 4 | 8;
        this.iconWidth = this.markerSprite.cellWidth;
        this.iconRadius = this.iconWidth >> 1;
        this.angles = new short[this.itemCount];
        this.angleStep = 360 / this.itemCount;
        this.halfStep = this.angleStep / 2;
        this.spinStep = this.halfStep;
        for (int i = 0; i < this.itemCount; i++) {
            this.angles[i] = (short) (this.angleStep * i);
        }
        // `getSin` results are treated as scaled by 1024 (the `<< 10` here and the `>> 10` in
        // paint). A single item sits at the centre. With no height given, the radius is the one at
        // which markers 90 degrees apart are one marker width apart, and the height is derived
        // from it.
        if (this.itemCount == 1) {
            this.spinRadius = 0;
        } else if (menuHeight <= 0) {
            this.spinRadius = (this.markerSprite.cellWidth << 10) / (2 * HelpText.getSin(45));
            this.spinDistance = this.spinRadius + this.markerSprite.cellWidth / 2;
            menuHeight = this.spinDistance * 2 + GameCanvas.smallLineHeight + 2;
        } else {
            // With a height given, the circle fills the height left after the title line and 2
            // pixels. It is capped at the radius where neighbouring markers are two marker widths
            // apart, plus half a marker.
            int limit = (this.markerSprite.cellWidth << 10) / HelpText.getSin(this.halfStep) + this.markerSprite.cellHeight / 2;
            this.spinDistance = (menuHeight - GameCanvas.smallLineHeight) / 2 - 2;
            if (this.spinDistance > limit) {
                this.spinDistance = limit;
            }
            this.spinRadius = this.spinDistance - this.markerSprite.cellHeight / 2;
        }
        this.spinProgress = 0;
        this.widgetWidth = this.spinDistance * 2;
        this.widgetHeight = menuHeight;
        // State 0 makes `updateState` grow the circle from the centre before it accepts input.
        this.state = 0;
        this.layoutAt(x, y, align);
    }
    /**
     * Steps cyclically through the children in direction `dir` until it reaches a focusable one.
     * From -1, stepping back wraps to the last child, but running past the end returns -1 instead
     * of wrapping.
     */
    private int findNextChild(int dir) {
        int start;
        int index = start = this.selectedChild;
        int size = this.children.size();
        do {
            if ((index += dir) < 0) {
                index = size - 1;
            } else if (index >= this.children.size()) {
                if (start < 0) {
                    return -1;
                }
                index = 0;
            }
        } while (!((MenuWidget) this.children.elementAt(index)).focusable);
        return index;
    }
    public final void onTick() throws Exception {
        this.updateState(true);
    }
    /**
     * `input` is false for unfocused children of a kind-15 panel: their animations still run, but
     * they read no keys.
     */
    private void updateState(final boolean input) throws Exception {
        if (this.state == 3) {
            return;
        }
        // A kind-10 box in its last 250 ms raises `fadeStep` to fade its text out. Otherwise a
        // pending fade counts down, e.g. from 4 to 0 in four ticks.
        if (this.kind == 10 && this.timeout > 0 && this.timeout <= 250) {
            ++this.fadeStep;
            this.dirty = true;
        } else if (this.fadeStep > 0) {
            --this.fadeStep;
            this.dirty = true;
        }
        if (input && this.state == 2) {
            boolean confirmed = false;
            // The left soft key and key 16 both confirm; both are released so one press doesn't
            // confirm again on the next tick.
            if (this.keyEnabled[0] && (HelpText.game.consumeKey(BattleBoard.LEFT_SOFT_KEY) || HelpText.game.consumeKey(16))) {
                confirmed = true;
                HelpText.game.releaseKey(BattleBoard.LEFT_SOFT_KEY);
                HelpText.game.releaseKey(16);
            }
            switch (this.kind) {
                // Kind 0 cycles its selection, kept in `itemCount`, through six fixed slots in
                // both directions.
                case 0: {
                    this.dirty = true;
                    if (HelpText.game.consumeKey(4)) {
                        if (--this.itemCount < 0) {
                            this.itemCount = 5;
                        }
                    } else if (HelpText.game.consumeKey(8)) {
                        this.itemCount++;
                        if (this.itemCount >= 6) {
                            this.itemCount = 0;
                        }
                    }
                    if (confirmed) {
                        MenuWidget.battleBoard.handleCommand(this, this.itemCount, this.items[this.itemCount], (byte) 0);
                        return;
                    }
                    break;
                }
                // Shared by the three icon strips (kinds 3, 12 and 17). An empty strip ignores
                // input.
                case 3:
                case 12:
                case 17: {
                    if (this.itemCount == 0) {
                        break;
                    }
                    // The scroll eases by halving and snaps under 2 pixels: 28, 14, 7, 4, 2, 1, 0.
                    if (this.scrollOffset != 0) {
                        if (Math.abs(this.scrollOffset) < 2) {
                            this.scrollOffset = 0;
                        } else {
                            this.scrollOffset -= this.scrollOffset / 2;
                        }
                        this.dirty = true;
                    }
                    if (confirmed) {
                        MenuWidget.battleBoard.handleCommand(this, this.selected, this.items[this.selected], (byte) 0);
                        return;
                    }
                    // `selected` is first lifted by `itemCount` when it lies below a wrapped
                    // `firstVisible`, so both use the same unwrapped numbering. For example with 6
                    // items, `firstVisible` 4 and cells 4, 5, 0 shown, selection 0 becomes 6 and
                    // moving back gives 5. Leaving the window makes the selection the first
                    // visible cell and starts a slide from the left.
                    if (HelpText.game.consumeKey(4)) {
                        if (this.selected < this.firstVisible) {
                            this.selected += this.itemCount;
                        }
                        this.selected--;
                        if (this.selected < this.firstVisible) {
                            if (this.selected < 0) {
                                this.selected += this.itemCount;
                            }
                            this.firstVisible = this.selected;
                            this.scrollOffset = -this.lineHeight;
                        }
                        this.selected %= this.itemCount;
                        MenuWidget.battleBoard.handleCommand(this, this.selected, null, (byte) 0x2);
                        this.dirty = true;
                        break;
                    } else {
                        // Moving past the last visible cell advances the window by one, wrapping
                        // `firstVisible` modulo the count, and starts a slide from the right. The
                        // modulo then brings `selected` back into range.
                        if (HelpText.game.consumeKey(8)) {
                            if (this.selected < this.firstVisible) {
                                this.selected += this.itemCount;
                            }
                            ++this.selected;
                            if (this.selected >= this.firstVisible + this.visibleCount) {
                                this.scrollOffset = this.lineHeight;
                                this.firstVisible = (this.firstVisible + 1) % this.itemCount;
                            }
                            this.selected %= this.itemCount;
                            MenuWidget.battleBoard.handleCommand(this, this.selected, null, (byte) 0x3);
                            this.dirty = true;
                            break;
                        }
                        break;
                    }
                }
                // Moving back raises `angleBase` and lowers `angleOffset` by one step. Because the
                // offset eases back to zero, the rotation is animated rather than jumping. Null
                // padding slots are skipped by repeating the step.
                case 4: {
                    this.dirty = true;
                    if (HelpText.game.consumeKey(4)) {
                        this.angleOffset -= this.angleStep;
                        this.angleBase += this.angleStep;
                        this.selected--;
                        if (this.selected < 0) {
                            this.selected = this.itemCount - 1;
                        }
                        while (this.items[this.selected] == null) {
                            this.angleOffset -= this.angleStep;
                            this.angleBase += this.angleStep;
                            this.selected--;
                        }
                    } else if (HelpText.game.consumeKey(8)) {
                        this.angleOffset += this.angleStep;
                        this.angleBase -= this.angleStep;
                        if (this.angleBase < 0) {
                            this.angleBase += 360;
                        }
                        this.selected++;
                        if (this.selected >= this.itemCount) {
                            this.selected = 0;
                        }
                        while (this.items[this.selected] == null) {
                            this.angleOffset += this.angleStep;
                            this.angleBase -= this.angleStep;
                            if (this.angleBase < 0) {
                                this.angleBase += 360;
                            }
                            this.selected++;
                            if (this.selected >= this.itemCount) {
                                this.selected = 0;
                            }
                        }
                    }
                    // The offset halves toward zero each tick, e.g. -90, -45, -23, -12, -6, -3,
                    // -2, -1, 0.
                    if (this.angleOffset != 0) {
                        int step;
                        if ((step = -this.angleOffset / 2) == 0) {
                            this.angleOffset = 0;
                        } else {
                            this.angleOffset += step;
                        }
                    }
                    if (confirmed) {
                        MenuWidget.battleBoard.handleCommand(this, this.selected, this.items[this.selected], (byte) 0);
                        return;
                    }
                    break;
                }
                // Text kinds: 7 is a paged text, 10 a text box and 11 a selectable list.
                case 7:
                case 10:
                case 11: {
                    // The timer drops by 50 each tick; once it is spent, the scene switches back
                    // to the parent.
                    if (this.timeout != -1) {
                        if (this.timeout > 0) {
                            this.timeout -= 50;
                        } else {
                            HelpText.game.setScene(this.parent);
                        }
                    }
                    // The scroll moves `lineHeight/3 + 1` pixels per tick and is clamped at zero,
                    // e.g. 14, 9, 4, 0 for 14-pixel lines.
                    if (this.scrollOffset > 0) {
                        this.scrollOffset -= this.lineHeight / 3 + 1;
                        if (this.scrollOffset < 0) {
                            this.scrollOffset = 0;
                        }
                        this.dirty = true;
                    } else if (this.scrollOffset < 0) {
                        this.scrollOffset += this.lineHeight / 3 + 1;
                        if (this.scrollOffset > 0) {
                            this.scrollOffset = 0;
                        }
                        this.dirty = true;
                    }
                    // Keys are read only once a scroll step has finished. Confirm on kind 10 or 11
                    // reports the selected entry. Kind 7 does not scroll back.
                    if (this.scrollOffset == 0) {
                        if ((this.kind != 11 && this.kind != 10) || !confirmed) {
                            if (this.kind != 7 && HelpText.game.consumeKey(1)) {
                                // Kind 11 moves the selection and wraps from the first entry to
                                // the last, showing the final page. Kind 10 only scrolls the view.
                                if (this.kind == 11) {
                                    if (--this.selected < 0) {
                                        this.selected = this.itemCount - 1;
                                        this.firstVisible = this.itemCount - this.visibleCount;
                                        if (this.kind == 3) {
                                            this.firstVisible = this.selected;
                                        }
                                    } else if (this.selected < this.firstVisible) {
                                        this.scrollOffset = -this.lineHeight;
                                        --this.firstVisible;
                                    }
                                    MenuWidget.battleBoard.handleCommand(this, this.selected, null, (byte) 0x2);
                                    this.dirty = true;
                                } else if (this.firstVisible > 0) {
                                    this.scrollOffset = -this.lineHeight;
                                    --this.firstVisible;
                                    this.dirty = true;
                                }
                                // Dropping every other pending key after a move prevents a second
                                // move in the same tick.
                                HelpText.game.clearKeys();
                            }
                            // Kind 7 also pages forward on the right soft key, and at the end
                            // reports entry 0 to finish. That use of the key happens before the
                            // back handling below can see it.
                            if (HelpText.game.consumeKey(2) || (this.kind == 7 && HelpText.game.consumeKey(BattleBoard.RIGHT_SOFT_KEY))) {
                                if (this.kind == 11) {
                                    // Wrapping past the last entry returns both the selection and
                                    // the window to the top.
                                    if (++this.selected >= this.itemCount) {
                                        this.selected = 0;
                                        this.firstVisible = 0;
                                    } else if (this.selected >= this.firstVisible + this.visibleCount) {
                                        this.scrollOffset = this.lineHeight;
                                        ++this.firstVisible;
                                    }
                                    MenuWidget.battleBoard.handleCommand(this, this.selected, null, (byte) 0x3);
                                    this.dirty = true;
                                } else if (this.firstVisible + this.visibleCount < this.items.length) {
                                    this.scrollOffset = this.lineHeight;
                                    ++this.firstVisible;
                                    this.dirty = true;
                                } else if (this.kind == 7) {
                                    MenuWidget.battleBoard.handleCommand(this, 0, null, (byte) 0);
                                    return;
                                }
                                HelpText.game.clearKeys();
                            }
                            break;
                        }
                        MenuWidget.battleBoard.handleCommand(this, this.selected, this.items[this.selected], (byte) 0);
                        return;
                    } else {
                        break;
                    }
                }
                // Pans the minimap window one tile at a time within the grid; a vertical and a
                // horizontal move can both happen in one tick.
                case 8: {
                    if (HelpText.game.consumeKey(1)) {
                        if (this.firstRow > 0) {
                            this.firstRow--;
                            this.dirty = true;
                        }
                    } else if (HelpText.game.consumeKey(2) && this.firstRow + this.viewRows < this.gridHeight) {
                        this.firstRow++;
                        this.dirty = true;
                    }
                    if (HelpText.game.consumeKey(4)) {
                        if (this.firstCol > 0) {
                            this.firstCol--;
                            this.dirty = true;
                            break;
                        }
                        break;
                    } else if (HelpText.game.consumeKey(8) && this.firstCol + this.viewCols < this.gridWidth) {
                        this.firstCol++;
                        this.dirty = true;
                        break;
                    } else {
                        break;
                    }
                }
                // Kinds 13 and 14 cycle the selection with wrap. Kind 14 reports every change with
                // code 2, and both kinds report confirm with the chosen entry.
                case 13:
                case 14:
                    if (HelpText.game.consumeKey(4)) {
                        if (--this.selected < 0) {
                            this.selected = this.itemCount - 1;
                        }
                        if (this.kind == 14) {
                            MenuWidget.battleBoard.handleCommand(this, this.selected, null, (byte) 0x2);
                        }
                        this.dirty = true;
                        break;
                    } else {
                        if (HelpText.game.consumeKey(8)) {
                            if (++this.selected >= this.itemCount) {
                                this.selected = 0;
                            }
                            if (this.kind == 14) {
                                MenuWidget.battleBoard.handleCommand(this, this.selected, null, (byte) 2);
                            }
                            this.dirty = true;
                            break;
                        } else if (confirmed) {
                            MenuWidget.battleBoard.handleCommand(this, this.selected, this.items[this.selected], (byte) 0);
                            return;
                        } else {
                            break;
                        }
                    }
                // Kind 15 moves focus between focusable children. When the newly focused child
                // lies on another page, the panel switches page and forces a full redraw through
                // `update`.
                case 15: {
                    if (!this.multiSelect && this.selectedChild >= 0) {
                        if (HelpText.game.consumeKey(1)) {
                            ((MenuWidget) this.children.elementAt(this.selectedChild)).dirty = true;
                            this.selectedChild = this.findNextChild(-1);
                            MenuWidget child;
                            (child = (MenuWidget) this.children.elementAt(this.selectedChild)).dirty = true;
                            // Finds the page by subtracting whole page heights from the child's Y
                            // until the remainder fits, as `addChild` does.
                            int localY = child.posY;
                            for (int page = 0; page < 5; page++) {
                                if (localY < this.pageHeights[page]) {
                                    if (this.currentPage != page) {
                                        this.update();
                                        this.currentPage = page;
                                    }
                                    break;
                                }
                                localY -= this.pageHeights[page];
                            }
                        } else if (HelpText.game.consumeKey(2)) {
                            ((MenuWidget) this.children.elementAt(this.selectedChild)).dirty = true;
                            this.selectedChild = this.findNextChild(1);
                            MenuWidget child;
                            (child = (MenuWidget) this.children.elementAt(this.selectedChild)).dirty = true;
                            int localY = child.posY;
                            for (int page = 0; page < 5; page++) {
                                if (localY < this.pageHeights[page]) {
                                    if (this.currentPage != page) {
                                        this.update();
                                        this.currentPage = page;
                                    }
                                    break;
                                }
                                localY -= this.pageHeights[page];
                            }
                        }
                    }
                    // Confirm reports the focused child's index with an empty string in place of
                    // an entry.
                    if (confirmed) {
                        MenuWidget.battleBoard.handleCommand(this, this.selectedChild, "", (byte) 0);
                        return;
                    }
                    // Children are ticked after the panel's own keys are read. Only the focused
                    // child reads input unless `multiSelect` is set.
                    for (int i = 0; i < this.children.size(); i++) {
                        MenuWidget child = (MenuWidget) this.children.elementAt(i);
                        if (this.multiSelect) {
                            child.updateState(true);
                        } else {
                            child.updateState(i == this.selectedChild);
                        }
                    }
                    this.dirty = true;
                }
            }
            // Back: returns to the parent scene when there is one, and reports code 1 with the
            // selected entry, or with -1 when the widget has no entries.
            if (this.state == 2 && this.keyEnabled[1] && HelpText.game.consumeKey(BattleBoard.RIGHT_SOFT_KEY)) {
                HelpText.game.releaseKey(BattleBoard.RIGHT_SOFT_KEY);
                HelpText.game.clearKeys();
                if (this.parent != null) {
                    HelpText.game.setScene(this.parent);
                }
                if (this.items != null) {
                    MenuWidget.battleBoard.handleCommand(this, this.selected, this.items[this.selected], (byte) 1);
                    return;
                }
                MenuWidget.battleBoard.handleCommand(this, -1, null, (byte) 1);
                return;
            }
        }
        // With interval 3, `blinkFrame` flips between 0 and 2 on every third tick.
        if (this.blinks && ++this.blinkCounter >= this.blinkInterval) {
            if (this.blinkFrame == 0) {
                this.blinkFrame = 2;
            } else {
                this.blinkFrame = 0;
            }
            this.blinkCounter = 0;
            this.dirty = true;
        }
        // The slide closes 30 pixels per tick and is clamped at zero, e.g. 70, 40, 10, 0.
        if (this.slideOffset > 0) {
            this.slideOffset -= 30;
            if (this.slideOffset < 0) {
                this.slideOffset = 0;
            }
            this.dirty = true;
        } else if (this.slideOffset < 0) {
            this.slideOffset += 30;
            if (this.slideOffset > 0) {
                this.slideOffset = 0;
            }
            this.dirty = true;
        }
        // Opening animation for state 0, then the closing transition for state 1.
        switch (this.state) {
            case 0: {
                if (this.kind == 0) {
                    this.state = 2;
                } else if (this.kind == 13) {
                    // Kind 13 halves the gap to its place twice and then snaps there.
                    this.drawX += (this.posX - this.drawX) / 2;
                    ++this.transitionSteps;
                    if (this.transitionSteps == 2) {
                        this.state = 2;
                        this.drawX = this.posX;
                    }
                } else if (this.kind == 4) {
                    // The circle grows by half of `spinRadius` per tick for layout 2 and by a
                    // fifth for other layouts, with at least 1 pixel per tick. Once fully grown,
                    // the spin speed becomes half the angle left to 360, between 1 and `halfStep`,
                    // so it slows into place.
                    if (this.spinProgress < this.spinRadius) {
                        int step;
                        if (this.layoutKind == 2) {
                            step = this.spinRadius / 2;
                        } else {
                            step = this.spinRadius / 5;
                        }
                        if (step < 1) {
                            step = 1;
                        }
                        this.spinProgress += step;
                        if (this.spinProgress > this.spinRadius) {
                            this.spinProgress = this.spinRadius;
                        }
                    } else {
                        this.spinStep = Math.abs(360 - this.angles[0]) / 2;
                        if (this.spinStep < 1) {
                            this.spinStep = 1;
                        } else if (this.spinStep > this.halfStep) {
                            this.spinStep = this.halfStep;
                        }
                    }
                    // Only layout 1 spins while opening; layout 2 finishes as soon as the radius
                    // is reached, since its first angle stays at 0.
                    if (this.layoutKind == 1) {
                        for (int i = 0; i < this.angles.length; i++) {
                            this.angles[i] = (short) ((this.angles[i] + this.spinStep) % 360);
                        }
                    }
                    // Any held key skips the animation. The angles are reset to their evenly
                    // spaced values in both cases.
                    if (HelpText.game.isAnyKeyHeld() || (this.spinProgress >= this.spinRadius && this.angles[0] == 0)) {
                        this.spinProgress = this.spinRadius;
                        for (int i = 0; i < this.angles.length; i++) {
                            this.angles[i] = (short) (this.angleStep * i);
                        }
                        this.state = 2;
                        if (this.clearKeysOnOpen) {
                            HelpText.game.clearKeys();
                        }
                    }
                } else {
                    // Other kinds slide right toward `posX` by a quarter of the gap and at least
                    // one pixel, e.g. gap 40, 30, 23, 18, and settle on equality.
                    int step;
                    if ((step = (this.posX - this.drawX) / 4) <= 0) {
                        step = 1;
                    }
                    this.drawX += step;
                    if (this.drawX == this.posX) {
                        this.state = 2;
                    }
                }
                this.dirty = true;
                // Returning here skips the state-1 check, which is only reached once the opening
                // has ended.
                return;
            }
            case 1: {
                this.state = 3;
                break;
            }
        }
    }
    /**
     * Draws a filled box with its four corner pixels left out, using two overlapping rectangles;
     * boxes 2 pixels high or less are filled plainly.
     */
    public static void fillRoundRect(Graphics g, int x, int y, int w, int h) {
        if (h <= 2) {
            g.fillRect(x, y, w, h);
            return;
        }
        g.fillRect(x, y + 1, w, h - 2);
        g.fillRect(x + 1, y, w - 2, h);
    }
    public final void paint(Graphics g) {
        this.paint(g, 0, 0, false);
    }
    /**
     * `ox`/`oy` carry the parent's offset, so a kind-15 panel can draw children shifted onto the
     * current page. `focused` adds the selection highlight behind the content. Clearing `dirty`
     * first lets changes made while painting request another frame.
     */
    private void paint(Graphics g, int ox, int oy, boolean focused) {
        if (this.state == 3 || !this.dirty) {
            return;
        }
        this.dirty = false;
        // The board behind is repainted on the first frame of the current scene. Kind 4 repaints
        // it on every frame, because its markers move across the board.
        if (HelpText.game.scene == this && this.firstDraw || this.kind == 4) {
            MenuWidget.battleBoard.paint(g);
        }
        this.firstDraw = false;
        g.setClip(0, 0, this.width, this.height);
        if (this.messageBox != null) {
            this.messageBox.paint(g);
        }
        ox += this.drawX;
        oy += this.drawY;
        int panelWidth = this.widgetWidth + this.slideOffset;
        int panelHeight = this.widgetHeight;
        // Kinds 13 and 4 draw straight over the board without a panel. The border routines narrow
        // the clip, so it is reset afterwards.
        if (this.kind != 13 && this.kind != 4) {
            if (this.slideOffset > 0) {
                this.drawBorderedBox(g, ox + this.slideOffset, oy, panelWidth, this.widgetHeight, this.flags, this.fillColor, this.edgeColor, this.fadeStep, 5);
            } else {
                this.drawBorderedBox(g, ox, oy, panelWidth, this.widgetHeight, this.flags, this.fillColor, this.edgeColor, this.fadeStep, 5);
            }
            g.setClip(0, 0, this.width, this.height);
        }
        // Moves the origin and shrinks the area to the content inside the drawn borders: 5 pixels
        // per top or bottom edge, 8 per side.
        if ((this.flags & 1) == 0) {
            panelHeight -= 5;
            oy += 5;
        }
        if ((this.flags & 2) == 0) {
            panelHeight -= 5;
        }
        if ((this.flags & 4) == 0) {
            ox += 8;
            panelWidth -= 8;
        }
        if ((this.flags & 8) == 0) {
            panelWidth -= 8;
        }
        g.translate(ox, oy);
        g.setFont(this.font);
        if (focused) {
            g.setColor(5594742);
            MenuWidget.fillRoundRect(g, 0, 0, panelWidth, panelHeight);
        }
        if (this.kind == 0) {
            g.drawImage(this.image, 0, 0, 0);
            // For kind 0, `itemCount` holds the selection and picks the icon frame.
            this.menuItemIcon.paintFrame(g, this.itemCount, 197, 220, 0);
        } else if (this.kind == 4) {
            // draw circular menu items
            g.setColor(0xFFFFFF);
            // Each marker is placed on the circle with angle 0 at the top: x uses the sine and y
            // the cosine, below the title line. Negative angles after the modulo are moved into 0
            // to 359. Drawing from the last entry to the first leaves entry 0 on top.
            int rotation = this.angleBase + this.angleOffset;
            for (int i = this.angles.length - 1; i >= 0; i--) {
                int angle;
                if ((angle = (this.angles[i] + rotation) % 360) < 0) {
                    angle += 360;
                }
                int x = this.spinDistance + (HelpText.getSin(angle) * this.spinProgress >> 10);
                int y = GameCanvas.smallLineHeight + this.spinDistance + 2 - (HelpText.getCos(angle) * this.spinProgress >> 10);
                if (this.state == 2 && i == this.selected) {
                    this.markerSprite.paintFrame(g, 1, x, y, 0x3);
                } else {
                    this.markerSprite.paintFrame(g, 0, x, y, 0x3);
                }
                if (this.items[i] != null && this.itemIcons != null && this.itemIcons[i] != null) {
                    this.itemIcons[i].drawAligned(g, x, y, 3);
                }
            }
        }
        switch (this.kind) {
            // Stat card. Kind 2 shows a unit's cost next to a gold icon; kind 5 shows the unit
            // under the cursor with its health, an experience bar and its level.
            case 2:
            case 5: {
                g.setClip(0, 0, panelWidth, panelHeight);
                int charWidth = GameCanvas.glyphSets[0].cellWidth;
                int curY = MenuWidget.margin;
                this.unit.paint(g, -this.unit.offsetX + MenuWidget.margin + this.slideOffset, -this.unit.offsetY + curY);
                int nameY = curY + this.unit.cellHeight / 2;
                String textBuffer = null;
                g.setFont(GameCanvas.smallFont);
                g.setColor(this.textColor);
                GameCanvas.drawTextAt(g, this.unit.name, MenuWidget.margin + this.unit.cellWidth + MenuWidget.margin + this.slideOffset, nameY - GameCanvas.smallBaseline / 2, 0x14);
                if (this.kind == 2) {
                    textBuffer = "" + this.unit.cost;
                    MenuWidget.battleBoard.goldSprite.paintFrame(g, 1, panelWidth - MenuWidget.margin - GameCanvas.glyphTextWidth((byte) 1, textBuffer) + this.slideOffset, nameY, 0xA);
                } else {
                    textBuffer = "" + this.unit.health;
                }
                GameCanvas.drawText(g, textBuffer, panelWidth - MenuWidget.margin, nameY, 1, 0xA);
                this.lineGap = GameCanvas.smallLineHeight - GameCanvas.smallBaseline;
                curY = curY + (this.unit.cellHeight + MenuWidget.margin);
                g.setColor(this.textColor);
                g.drawLine(MenuWidget.margin, curY, panelWidth - MenuWidget.margin - MenuWidget.margin, curY);
                int rowY = curY + (1 + MenuWidget.margin);
                if (this.kind == 5) {
                    // experience bar with the level next to it
                    int barHeight;
                    int barMidY = rowY + (barHeight = GameCanvas.smallBaseline) / 2;
                    int barX = MenuWidget.margin;
                    // The label is an escaped string drawn as-is; the bar starts one margin after
                    // its measured width.
                    GameCanvas.drawTextAt(g, "\u7ecf\u9a8c\u503c", barX + this.slideOffset, rowY, 0x14);
                    barX += GameCanvas.smallFont.stringWidth("\u7ecf\u9a8c\u503c") + MenuWidget.margin;
                    int barWidth = panelWidth - barX - MenuWidget.margin - MenuWidget.battleBoard.hudSprite.cellWidth - charWidth - MenuWidget.margin;
                    g.setColor(this.textColor);
                    MenuWidget.fillRoundRect(g, barX, rowY, barWidth, barHeight);
                    g.setColor(5779975);
                    int filled;
                    // The filled part is proportional to experience toward the next level, at
                    // least 1 pixel: a 60-pixel bar with 30 of 90 gives 20.
                    if ((filled = barWidth * this.unit.experience / this.unit.getExpToNextLevel()) <= 0) {
                        filled = 1;
                    }
                    g.fillRect(barX + 1, rowY + 1, filled, barHeight - 2);
                    int levelX = panelWidth - MenuWidget.margin - charWidth;
                    MenuWidget.battleBoard.hudSprite.paintFrame(g, 2, levelX, barMidY, 0xA);
                    GameCanvas.drawText(g, "" + this.unit.level, levelX, barMidY, 0, 6);
                    curY = rowY + (barHeight + MenuWidget.margin);
                    g.setColor(this.textColor);
                    g.drawLine(MenuWidget.margin, curY, panelWidth - MenuWidget.margin - MenuWidget.margin + this.slideOffset, curY);
                    rowY = curY + (1 + MenuWidget.margin);
                }
                // Two stat cells per row, separated and framed by three margins.
                int cellWidth = (panelWidth - MenuWidget.margin * 3) / 2;
                int iconHeight;
                int iconHalf = (iconHeight = MenuWidget.battleBoard.hudSprite.cellHeight) / 2;
                int rowHeight;
                int halfRow = (rowHeight = MenuWidget.battleBoard.smallCircle.cellHeight) / 2;
                for (int i = 0; i < 2; i++) {
                    // Centres the bar, one HUD icon high, inside a row one small circle high.
                    curY = rowY + halfRow - iconHalf;
                    int cellX = MenuWidget.margin;
                    for (int j = 0; j < 2; j++) {
                        // Only three cells are drawn, indices 0, 1 and 2: attack range, armour and
                        // move range; the fourth is left empty.
                        if (i == 0 || j == 0) {
                            int cellBarX = cellX + halfRow;
                            int cellBarWidth = cellWidth - halfRow;
                            MenuWidget.fillRoundRect(g, cellBarX, curY, cellBarWidth, iconHeight);
                            MenuWidget.battleBoard.smallCircle.paint(g, cellX, rowY);
                            int stat;
                            if ((stat = i * 2 + j) == 0 || stat == 1) {
                                MenuWidget.battleBoard.hudSprite.paintFrame(g, stat, cellBarX, rowY + halfRow, 3);
                            }
                            // Only kind 5 adds bonuses; a positive or negative bonus gets an up or
                            // down arrow at the right end of the bar.
                            int bonus = 0;
                            if (stat == 0) {
                                if (this.kind == 5) {
                                    bonus = this.unit.getAttackBonus(null);
                                }
                                textBuffer = "" + (this.unit.minAttack + bonus) + "-" + (this.unit.maxAttack + bonus);
                            } else if (stat == 1) {
                                if (this.kind == 5) {
                                    bonus = this.unit.getDefenseBonus(null);
                                }
                                textBuffer = "" + (this.unit.armor + bonus);
                            } else if (stat == 2) {
                                MenuWidget.battleBoard.actionIcons[5].drawAligned(g, cellBarX, rowY + halfRow, 3);
                                textBuffer = "" + Unit.moveRange[this.unit.type];
                            }
                            GameCanvas.drawText(g, textBuffer, cellX + rowHeight + 1, rowY + halfRow, 0, 6);
                            if (bonus > 0) {
                                MenuWidget.battleBoard.arrowIconSprite.paintFrame(g, 0, cellBarX + cellBarWidth - 1, rowY + halfRow, 0xA);
                            } else if (bonus < 0) {
                                MenuWidget.battleBoard.arrowIconSprite.paintFrame(g, 1, cellBarX + cellBarWidth - 1, rowY + halfRow, 0xA);
                            }
                            cellX += cellWidth + MenuWidget.margin;
                        }
                    }
                    rowY += rowHeight;
                }
                rowY += MenuWidget.margin;
                g.setColor(this.textColor);
                g.drawLine(MenuWidget.margin, rowY, panelWidth - MenuWidget.margin - MenuWidget.margin + this.slideOffset, rowY);
                break;
            }
            // Recruit strip. It draws `visibleCount` cells from `firstVisible`, wrapping indices
            // modulo the count. While a scroll is running, one extra cell is drawn on the side it
            // slides in from, so no gap opens.
            case 3: {
                g.setClip(0, 0, panelWidth, panelHeight);
                int curY = MenuWidget.margin;
                g.setColor(11515819);
                g.drawLine(MenuWidget.margin, curY, panelWidth - MenuWidget.margin * 2, curY);
                int centerY = curY + (1 + MenuWidget.margin) + MenuWidget.battleBoard.bigCircle.cellHeight / 2;
                int cellX = MenuWidget.battleBoard.sideArrowSprite.cellWidth + this.scrollOffset + this.centerOffset;
                int first = this.firstVisible;
                int last = this.firstVisible + this.visibleCount;
                if (this.scrollOffset > 0) {
                    --first;
                    cellX -= this.lineHeight;
                } else if (this.scrollOffset < 0) {
                    ++last;
                }
                int i = first;
                while (i < last) {
                    int index;
                    if ((index = i % this.itemCount) < 0) {
                        index += this.itemCount;
                    }
                    int centerX = cellX + this.lineHeight / 2 + this.slideOffset;
                    if (index == this.selected) {
                        MenuWidget.battleBoard.bigCircle.paintFrame(g, 1, centerX, centerY, 0x3);
                    } else {
                        MenuWidget.battleBoard.bigCircle.paintFrame(g, 0, centerX, centerY, 0x3);
                    }
                    Unit recruit;
                    (recruit = this.units[index]).drawUnit(g, centerX - recruit.offsetX - recruit.cellWidth / 2 + this.slideOffset, centerY - recruit.offsetY - recruit.cellHeight / 2, recruit.cost > MenuWidget.battleBoard.sideGold[MenuWidget.battleBoard.currentPlayer]);
                    cellX += this.lineHeight;
                    ++i;
                }
                MenuWidget.battleBoard.sideArrowSprite.paintFrame(g, 0, 0, centerY, 0x6);
                MenuWidget.battleBoard.sideArrowSprite.paintFrame(g, 1, panelWidth, centerY, 0xA);
                break;
            }
            // Title of the circular menu, shown only once it is open. Layout 2 centres a box at
            // least as wide as the label plus 2 pixels. Other layouts span the screen, with `2 -
            // posX` undoing the translation.
            case 4: {
                if (this.state != 2) {
                    break;
                }
                g.setColor(1645370);
                if (this.layoutKind == 2) {
                    int boxWidth = this.widgetWidth;
                    if (this.items[this.selected] != null) {
                        int textWidth = GameCanvas.smallFont.stringWidth(this.items[this.selected]) + 2;
                        if (boxWidth < textWidth) {
                            boxWidth = textWidth;
                        }
                    }
                    MenuWidget.fillRoundRect(g, (this.widgetWidth - boxWidth) / 2, 1, boxWidth, GameCanvas.smallLineHeight);
                } else {
                    MenuWidget.fillRoundRect(g, 2 - this.posX, 1, this.width - 4, GameCanvas.smallLineHeight);
                }
                if (this.items[this.selected] != null) {
                    g.setColor(0xFFFFFF);
                    GameCanvas.drawTextAt(g, this.items[this.selected], this.spinDistance, (this.lineGap >> 1) + 1, 17);
                }
                break;
            }
            // Text kinds: an optional title block, the visible rows and an optional scrollbar.
            case 7:
            case 10:
            case 11: {
                g.setFont(GameCanvas.smallFont);
                if (this.iconIndex != -1) {
                    MenuWidget.battleBoard.portraitSprite.paintFrame(g, this.iconIndex, 0, panelHeight, 36);
                }
                int textWidth = panelWidth - this.leftInset;
                g.setClip(0, 0, textWidth, this.widgetHeight - 10);
                int listTop = 0;
                int rowY = 0;
                if (this.subtitles != null) {
                    // Title lines use a colour blended between white and the fill by `fadeStep`
                    // out of 5.
                    g.setColor(BattleBoard.blendColor(0xFFFFFF, this.fillColor, this.fadeStep, 5));
                    for (int i = 0; i < this.subtitles.length; i++) {
                        GameCanvas.drawTextAt(g, this.subtitles[i], this.leftInset + textWidth / 2, rowY + this.halfLineGap, 17);
                        rowY += this.lineHeight;
                    }
                    g.setColor(10463131);
                    g.drawLine(0, rowY, textWidth - 0x1, rowY);
                    listTop = rowY;
                }
                // While a scroll is running, one extra row is drawn on the side it comes from, and
                // the rows are offset by `scrollOffset`.
                int listStart = rowY + this.centerOffset;
                g.setColor(this.textColor);
                int first = this.firstVisible;
                int last = this.firstVisible + this.visibleCount;
                if (this.scrollOffset > 0) {
                    first--;
                    rowY -= this.lineHeight;
                } else if (this.scrollOffset < 0) {
                    last++;
                }
                rowY += this.scrollOffset + this.centerOffset;
                g.setClip(this.leftInset, listTop, textWidth, panelHeight - listTop);
                int rowWidth = textWidth;
                if (this.overflow) {
                    rowWidth -= MenuWidget.battleBoard.arrowSprite.cellWidth;
                }
                int centerX = this.leftInset + rowWidth / 2;
                for (int i = first; i < last; i++) {
                    // rows partly outside the list fade towards the fill color
                    int clipped = 0;
                    // Rows cut off by the list edges fade toward the fill colour with weights
                    // `lineHeight - clipped` out of `lineHeight`, e.g. 10 out of 14 when 4 pixels
                    // are cut off. The result is then faded again by `fadeStep`.
                    if (rowY < listStart) {
                        clipped = listStart - rowY;
                    } else if (rowY + this.lineHeight > panelHeight - this.centerOffset) {
                        clipped = rowY + this.lineHeight - panelHeight + this.centerOffset;
                    }
                    int color;
                    if (this.kind == 11 && i == this.selected) {
                        g.setColor(5594742);
                        MenuWidget.fillRoundRect(g, 0, rowY, rowWidth, this.lineHeight);
                        color = BattleBoard.blendColor(this.fillColor, 0xFFFFFF, this.lineHeight - clipped, this.lineHeight);
                    } else {
                        color = BattleBoard.blendColor(this.fillColor, this.textColor, this.lineHeight - clipped, this.lineHeight);
                    }
                    g.setColor(BattleBoard.blendColor(color, this.fillColor, this.fadeStep, 5));
                    // A non-negative `textAlignX`, set by `initDialog` mode 4, left-aligns the
                    // rows; otherwise they are centred.
                    if (this.textAlignX >= 0) {
                        GameCanvas.drawTextAt(g, this.items[i], this.textAlignX, rowY + this.halfLineGap, 20);
                    } else {
                        GameCanvas.drawTextAt(g, this.items[i], centerX + this.slideOffset, rowY + this.halfLineGap, 0x11);
                    }
                    rowY += this.lineHeight;
                }
                // Scrollbar between the two arrows. The thumb height is proportional to
                // `visibleCount/itemCount` and at least 1 pixel, and its position to
                // `firstVisible`. For example a 60-pixel track with 4 of 12 rows shown gives a
                // 19-pixel thumb, 14 pixels down when `firstVisible` is 3. Tracks of 2 pixels or
                // less show only the arrows that have more content.
                if (this.overflow) {
                    int arrowHeight = MenuWidget.battleBoard.arrowSprite.cellHeight;
                    int arrowWidth = MenuWidget.battleBoard.arrowSprite.cellWidth;
                    int trackWidth = MenuWidget.battleBoard.arrowSprite.cellWidth / 2;
                    int trackHeight = panelHeight - arrowHeight * 2 - 2;
                    int trackX = textWidth - (arrowWidth + trackWidth) / 2;
                    if (trackHeight > 2) {
                        g.setColor(this.textColor);
                        MenuWidget.fillRoundRect(g, trackX, arrowHeight + 1, trackWidth, trackHeight);
                        int thumbHeight;
                        if ((thumbHeight = (trackHeight - 2) * this.visibleCount / this.itemCount) < 1) {
                            thumbHeight = 1;
                        }
                        g.setColor(5779975);
                        MenuWidget.fillRoundRect(g, trackX + 1, arrowHeight + (trackHeight - 2) * this.firstVisible / this.itemCount + 2, trackWidth - 2, thumbHeight);
                        MenuWidget.battleBoard.arrowSprite.paintFrame(g, 0, textWidth - arrowWidth, 0, 0x14);
                        MenuWidget.battleBoard.arrowSprite.paintFrame(g, 1, textWidth - arrowWidth, panelHeight, 0x24);
                    } else {
                        if (this.firstVisible > 0) {
                            MenuWidget.battleBoard.arrowSprite.paintFrame(g, 0, textWidth - arrowWidth, 0, 0x14);
                        }
                        if (this.firstVisible + this.visibleCount < this.itemCount) {
                            MenuWidget.battleBoard.arrowSprite.paintFrame(g, 1, textWidth - arrowWidth, panelHeight, 0x24);
                        }
                    }
                }
                // Kind 7 also draws an arrow at the panel's bottom-right corner, below the bottom
                // border when one is drawn.
                if (this.kind != 7) {
                    break;
                }
                g.setClip(0, 0, this.width, this.height);
                int arrowY = panelHeight;
                if ((this.flags & 2) == 0) {
                    arrowY += 5;
                }
                MenuWidget.battleBoard.arrowSprite.paintFrame(g, 1, textWidth + this.leftInset, arrowY, 0x28);
                break;
            }
            // Minimap. Each grid code maps through `terrainTypes`. Codes at or above
            // `firstBuildingTile` add 2 per pair of codes past it: with 20 as the first, code 25
            // adds 4.
            case 8: {
                BattleBoard.drawFrame(g, 0, 0, this.widgetWidth, this.widgetHeight);
                int tileWidth = MenuWidget.battleBoard.miniMapTiles[0].width;
                int tileHeight = MenuWidget.battleBoard.miniMapTiles[0].height;
                int endGridY = this.viewRows + this.firstRow;
                int endGridX = this.viewCols + this.firstCol;
                int tileY = 4;
                int gridY = this.firstRow;
                while (gridY < endGridY) {
                    int tileX = 4;
                    int gridX = this.firstCol;
                    while (gridX < endGridX) {
                        int tileIndex = MenuWidget.battleBoard.terrainTypes[this.grid[gridX][gridY]];
                        if (this.grid[gridX][gridY] >= MenuWidget.battleBoard.firstBuildingTile) {
                            tileIndex += 2 * ((this.grid[gridX][gridY] - MenuWidget.battleBoard.firstBuildingTile) / 2);
                        }
                        MenuWidget.battleBoard.miniMapTiles[tileIndex].draw(g, tileX, tileY);
                        tileX += tileWidth;
                        ++gridX;
                    }
                    tileY += tileHeight;
                    ++gridY;
                }
                // `markers` only switches unit dots on; positions come from `unitList`. Only units
                // inside the window are drawn, and only on the 0 blink phase.
                if (this.markers != null && this.blinkFrame == 0) {
                    int originX = -this.firstCol * tileWidth + 4;
                    int originY = -this.firstRow * tileHeight + 4;
                    int count = MenuWidget.battleBoard.unitList.size();
                    for (int i = 0; i < count; i++) {
                        Unit mapUnit;
                        if ((mapUnit = (Unit) MenuWidget.battleBoard.unitList.elementAt(i)).gridX >= this.firstCol && mapUnit.gridX < endGridX && mapUnit.gridY >= this.firstRow && mapUnit.gridY < endGridY) {
                            MenuWidget.battleBoard.miniIconSprite.paintFrame(g, MenuWidget.battleBoard.colorIndices[mapUnit.team] - 1, mapUnit.gridX * tileWidth + originX, mapUnit.gridY * tileHeight + originY, 0);
                        }
                    }
                }
                // The scroll arrows show only on the 0 blink phase and only toward directions with
                // more grid.
                if (this.blinkFrame != 0) {
                    break;
                }
                if (this.firstRow > 0) {
                    MenuWidget.battleBoard.arrowSprite.paintFrame(g, 0, panelWidth / 2, 0, 17);
                }
                if (this.firstRow + this.viewRows < this.gridHeight) {
                    MenuWidget.battleBoard.arrowSprite.paintFrame(g, 1, panelWidth / 2, panelHeight, 0x21);
                }
                if (this.firstCol > 0) {
                    MenuWidget.battleBoard.sideArrowSprite.paintFrame(g, 0, 0, panelHeight / 2, 0x6);
                }
                if (this.firstCol + this.viewCols < this.gridWidth) {
                    MenuWidget.battleBoard.sideArrowSprite.paintFrame(g, 1, panelWidth, panelHeight / 2, 0xA);
                }
                break;
            }
            // Property strip laid out as in kind 3, with the cell index used as the
            // property-sprite frame and no slide offset.
            case 12: {
                g.setClip(0, 0, panelWidth, panelHeight);
                int curY = MenuWidget.margin;
                g.setColor(11515819);
                g.drawLine(MenuWidget.margin, curY, panelWidth - MenuWidget.margin * 2, curY);
                int centerY = curY + (1 + MenuWidget.margin) + MenuWidget.battleBoard.bigCircle.cellHeight / 2;
                int cellX = MenuWidget.battleBoard.sideArrowSprite.cellWidth + this.scrollOffset + this.centerOffset;
                int first = this.firstVisible;
                int last = this.firstVisible + this.visibleCount;
                if (this.scrollOffset > 0) {
                    --first;
                    cellX -= this.lineHeight;
                } else if (this.scrollOffset < 0) {
                    ++last;
                }
                int i = first;
                while (i < last) {
                    int index;
                    if ((index = i % this.itemCount) < 0) {
                        index += this.itemCount;
                    }
                    int centerX = cellX + this.lineHeight / 2;
                    if (index == this.selected) {
                        MenuWidget.battleBoard.bigCircle.paintFrame(g, 1, centerX, centerY, 0x3);
                    } else {
                        MenuWidget.battleBoard.bigCircle.paintFrame(g, 0, centerX, centerY, 0x3);
                    }
                    MenuWidget.battleBoard.propertySprite.paintFrame(g, index, centerX - MenuWidget.battleBoard.propertySprite.cellWidth / 2, centerY - MenuWidget.battleBoard.propertySprite.cellHeight / 2, 20);
                    cellX += this.lineHeight;
                    ++i;
                }
                MenuWidget.battleBoard.sideArrowSprite.paintFrame(g, 0, 0, centerY, 0x6);
                MenuWidget.battleBoard.sideArrowSprite.paintFrame(g, 1, panelWidth, centerY, 0xA);
                break;
            }
            // Kind 13 draws a label bar across the middle and the icons right to left, one
            // `lineHeight` apart. For example width 158 and pitch 19 put items 3, 2, 1 and 0 at x
            // 139, 120, 101 and 82.
            case 13: {
                int lineH = GameCanvas.smallLineHeight;
                int curY = (this.widgetHeight - lineH) / 2;
                g.setColor(BattleBoard.blendColor(1645370, 16777215, this.fadeStep, 5));
                MenuWidget.fillRoundRect(g, 0, curY, this.widgetWidth, lineH);
                g.setFont(GameCanvas.smallFont);
                g.setColor(0xFFFFFF);
                GameCanvas.drawTextAt(g, this.items[this.selected], 16, curY + this.halfLineGap, 20);
                int iconX = this.widgetWidth - this.lineHeight;
                for (int i = this.itemCount - 1; i >= 0; i--) {
                    if (i == this.selected) {
                        MenuWidget.battleBoard.smallCircle.paintFrame(g, 1, iconX, 0, 20);
                    } else {
                        MenuWidget.battleBoard.smallCircle.paintFrame(g, 0, iconX, 0, 20);
                    }
                    this.itemIcons[i].drawAligned(g, iconX + MenuWidget.battleBoard.smallCircle.cellWidth / 2, this.widgetHeight / 2, 3);
                    iconX -= this.lineHeight;
                }
                break;
            }
            case 14: {
                g.setFont(GameCanvas.smallFont);
                g.setColor(BattleBoard.blendColor(0xFFFFFF, 1645370, this.fadeStep, 5));
                int curY = panelHeight / 2;
                GameCanvas.drawTextAt(g, this.items[this.selected], panelWidth / 2, (panelHeight - GameCanvas.smallBaseline) / 2, 17);
                MenuWidget.battleBoard.sideArrowSprite.paintFrame(g, 0, 0, curY, 6);
                MenuWidget.battleBoard.sideArrowSprite.paintFrame(g, 1, panelWidth, curY, 10);
                break;
            }
            // Paged panel. Page bounds come from summing `pageHeights`. Children whose Y falls on
            // the current page are drawn shifted up to the top, below the top bar on pages after
            // the first. For example heights 190 and 180 with a 20-pixel bar give, on page 1,
            // bounds 190 to 370 and a shift of -170.
            case 15: {
                int coverY;
                int pageTop = 0;
                int shiftY = 0;
                int pageBottom = this.pageHeights[0];
                for (int i = 1; i <= this.currentPage; i++) {
                    pageTop = pageBottom;
                    pageBottom += this.pageHeights[i];
                }
                if (this.currentPage > 0) {
                    shiftY = -pageTop + MenuWidget.battleBoard.bottomBar.cellHeight;
                }
                for (int i = 0; i < this.children.size(); i++) {
                    MenuWidget child;
                    if ((child = (MenuWidget) this.children.elementAt(i)).posY >= pageTop && child.posY < pageBottom) {
                        child.paint(g, 0, shiftY, i == this.selectedChild);
                    }
                }
                g.setClip(0, 0, MenuWidget.battleBoard.screenWidth, MenuWidget.battleBoard.screenHeight);
                // Pages after the first get a top bar with an up arrow that bobs by `blinkFrame`.
                if (this.currentPage > 0) {
                    g.setColor(2370117);
                    g.fillRect(0, 0, this.width, MenuWidget.battleBoard.bottomBar.cellHeight);
                    MenuWidget.battleBoard.arrowSprite.paintFrame(g, 0, MenuWidget.battleBoard.width / 2, -this.blinkFrame, 0x11);
                }
                if (this.currentPage >= this.lastPage) {
                    break;
                }
                g.setColor(2370117);
                // Covers everything below the current page's end, in screen coordinates, and draws
                // a bobbing down arrow while later pages exist.
                coverY = this.pageHeights[this.currentPage];
                if (this.currentPage > 0) {
                    coverY += MenuWidget.battleBoard.bottomBar.cellHeight;
                }
                g.fillRect(0, coverY, this.width + this.slideOffset, MenuWidget.battleBoard.screenHeight - coverY);
                MenuWidget.battleBoard.arrowSprite.paintFrame(g, 1, MenuWidget.battleBoard.screenWidth / 2, MenuWidget.battleBoard.screenHeight + this.blinkFrame, 0x21);
                break;
            }
            // Owned-item strip laid out as in kind 12. The frame comes from column 0 of
            // `ownedItems`; the count check avoids a modulo by zero on an empty strip.
            case 17: {
                g.setClip(0, 0, panelWidth, panelHeight);
                int curY = MenuWidget.margin;
                g.setColor(11515819);
                g.drawLine(MenuWidget.margin, curY, panelWidth - MenuWidget.margin * 2, curY);
                int centerY = curY + (1 + MenuWidget.margin) + MenuWidget.battleBoard.bigCircle.cellHeight / 2;
                int cellX = MenuWidget.battleBoard.sideArrowSprite.cellWidth + this.scrollOffset + this.centerOffset;
                int first = this.firstVisible;
                int last = this.firstVisible + this.visibleCount;
                if (this.scrollOffset > 0) {
                    --first;
                    cellX -= this.lineHeight;
                } else if (this.scrollOffset < 0) {
                    ++last;
                }
                if (this.itemCount != 0) {
                    int i = first;
                    while (i < last) {
                        int index;
                        if ((index = i % this.itemCount) < 0) {
                            index += this.itemCount;
                        }
                        int x = cellX + this.lineHeight / 2;
                        if (index == this.selected) {
                            MenuWidget.battleBoard.bigCircle.paintFrame(g, 1, x, centerY, 0x3);
                        } else {
                            MenuWidget.battleBoard.bigCircle.paintFrame(g, 0, x, centerY, 0x3);
                        }
                        MenuWidget.battleBoard.propertySprite.paintFrame(g, this.ownedItems[index][0], x - MenuWidget.battleBoard.propertySprite.cellWidth / 2, centerY - MenuWidget.battleBoard.propertySprite.cellHeight / 2, 20);
                        cellX += this.lineHeight;
                        ++i;
                    }
                }
                MenuWidget.battleBoard.sideArrowSprite.paintFrame(g, 0, 0, centerY, 0x6);
                MenuWidget.battleBoard.sideArrowSprite.paintFrame(g, 1, panelWidth, centerY, 0xA);
                break;
            }
            case 20: {
                g.setClip(0, 0, panelWidth, panelHeight);
                int curY = MenuWidget.margin;
                // An index of -1 or less draws an escaped placeholder string; otherwise the card
                // shows the item's icon, name, count (when above zero) and price.
                if (this.itemIndex <= -1) {
                    GameCanvas.drawTextAt(g, "\u65e0\u9053\u5177", MenuWidget.margin + MenuWidget.margin + this.slideOffset, MenuWidget.margin + GameCanvas.smallBaseline / 2, 20);
                } else {
                    MenuWidget.battleBoard.propertySprite.paintFrame(g, this.itemIndex, -MenuWidget.battleBoard.propertySprite.offsetX + MenuWidget.margin + this.slideOffset, -MenuWidget.battleBoard.propertySprite.offsetY + curY, 20);
                    int nameY = curY + (MenuWidget.battleBoard.propertySprite.cellHeight) / 2;

                    String text = null;
                    g.setFont(GameCanvas.smallFont);
                    g.setColor(this.textColor);
                    GameCanvas.drawTextAt(g, BattleBoard.treasureNames[this.itemIndex], MenuWidget.margin + MenuWidget.battleBoard.propertySprite.cellWidth + MenuWidget.margin + this.slideOffset, nameY - GameCanvas.smallBaseline / 2, 20);
                    if (this.quantity > 0) {
                        text = "\u4e2a\u6570" + this.quantity;
                        GameCanvas.drawTextAt(g, text, (panelWidth >> 1) + this.slideOffset, nameY - GameCanvas.smallBaseline / 2, 20);
                    }
                    text = "" + BattleBoard.itemPrices[this.itemIndex];
                    MenuWidget.battleBoard.goldSprite.paintFrame(g, 1, panelWidth - MenuWidget.margin - GameCanvas.glyphTextWidth((byte) 1, text) + this.slideOffset, nameY, 0xA);
                    GameCanvas.drawText(g, text, panelWidth - MenuWidget.margin, nameY, 1, 0xA);
                    this.lineGap = GameCanvas.smallLineHeight - GameCanvas.smallBaseline;
                    curY += MenuWidget.battleBoard.propertySprite.cellHeight + MenuWidget.margin;
                    g.setColor(this.textColor);
                    g.drawLine(MenuWidget.margin, curY, panelWidth - MenuWidget.margin - MenuWidget.margin, curY);
                }
                int lineY = curY + (1 + MenuWidget.margin) + MenuWidget.margin;
                g.setColor(this.textColor);
                g.drawLine(MenuWidget.margin, lineY, panelWidth - MenuWidget.margin - MenuWidget.margin + this.slideOffset, lineY);
            }
        }
        // Undoes the content translation. Soft-key labels are drawn only while this widget is the
        // current scene and accepts input.
        g.translate(-ox, -oy);
        g.setClip(0, 0, this.width, this.height);
        if (HelpText.game.scene == this && this.state == 2) {
            if (this.keyEnabled[0]) {
                MenuWidget.battleBoard.drawSoftKey(g, BattleBoard.LEFT_SOFT_KEY, 0, MenuWidget.battleBoard.screenHeight);
            }
            if (this.keyEnabled[1]) {
                MenuWidget.battleBoard.drawSoftKey(g, BattleBoard.RIGHT_SOFT_KEY, 1, MenuWidget.battleBoard.screenHeight);
            }
        }
    }
    /**
     * Draws a single-colour panel: equal fill and edge colours skip the gradient.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int style) {
        drawBorderedPanel(g, x, y, w, h, style, 5779975, 5779975, 0, 0);
    }
    /**
     * Fills the box and, when the two colours differ, draws a gradient from the edge colour toward
     * the fill over the top two fifths, starting 5 pixels down. For example 50 pixels high gives
     * 20 gradient lines. Then border tiles are drawn on the sides whose style bit is unset.
     * `clipRect` narrows the clip, so callers reset it afterwards.
     */
    public static void drawBorderedPanel(Graphics g, int x, int y, int w, int h, int style, int fillColor, int edgeColor, int blendStep, int blendDiv) {
        AnimatedUnit sprite = MenuWidget.battleBoard.menuBarSprite;
        g.clipRect(x, y, w, h);
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        if (edgeColor != fillColor) {
            // gradient over the upper two fifths of the panel
            int gradientRows = h * 2 / 5;
            int lineY = y + 5;
            for (int i = 0; i < gradientRows; i++) {
                g.setColor(BattleBoard.blendColor(BattleBoard.blendColor(edgeColor, fillColor, i, gradientRows), fillColor, blendStep, blendDiv));
                g.fillRect(x, lineY, w, 0x1);
                lineY++;
            }
        }
        if (style == 0xf) {
            return;
        }
        int left = (style & 4) == 0 ? 1 : 0;
        int right = (style & 8) == 0 ? 1 : 0;
        int top = (style & 1) == 0 ? 1 : 0;
        int bottom = (style & 2) == 0 ? 1 : 0;
        // Edge tiles between the corners: whole tiles minus two corners, plus one for a partial
        // tile and one per missing side. For example 100 pixels with 8-pixel tiles gives 12 - 2 +
        // 1 = 11; the clip trims the overhang.
        int columns = w / sprite.cellWidth - 2;
        if (w % sprite.cellWidth != 0) {
            columns++;
        }
        if (left == 0) {
            columns++;
        }
        if (right == 0) {
            columns++;
        }
        int rows = h / sprite.cellHeight - 2;
        if (h % sprite.cellHeight != 0) {
            rows++;
        }
        if (top == 0) {
            rows++;
        }
        if (bottom == 0) {
            rows++;
        }
        // Menu-bar frames: 0, 1 and 2 are top-left, top and top-right; 3 and 4 are left and right;
        // 5, 6 and 7 are bottom-left, bottom and bottom-right.
        int tileX = x;
        if (left != 0) {
            tileX += sprite.cellWidth;
        }
        int bottomY = y + h - sprite.cellHeight;
        for (int i = 0; i < columns; i++) {
            if (top != 0) {
                sprite.paintFrame(g, 1, tileX, y, 0x0);
            }
            if (bottom != 0) {
                sprite.paintFrame(g, 6, tileX, bottomY, 0x0);
            }
            tileX += sprite.cellWidth;
        }
        int tileY = y;
        if (top != 0) {
            tileY += sprite.cellHeight;
        }
        int rightX = x + w - sprite.cellWidth;
        for (int i = 0; i < rows; i++) {
            if (left != 0) {
                sprite.paintFrame(g, 3, x, tileY, 0x0);
            }
            if (right != 0) {
                sprite.paintFrame(g, 4, rightX, tileY, 0x0);
            }
            tileY += sprite.cellHeight;
        }
        if (left != 0 && top != 0) {
            sprite.paintFrame(g, 0, x, y, 0x0);
        }
        if (right != 0 && top != 0) {
            sprite.paintFrame(g, 2, rightX, y, 0x0);
        }
        if (left != 0 && bottom != 0) {
            sprite.paintFrame(g, 5, x, bottomY, 0x0);
        }
        if (right != 0 && bottom != 0) {
            sprite.paintFrame(g, 7, rightX, bottomY, 0x0);
        }
    }
    /**
     * Instance version of `drawBorderedPanel`. It fills, lets the static method add the gradient
     * with style 15 (no border), then draws the border tiles itself by the same counting rules.
     */
    public void drawBorderedBox(Graphics g, int x, int y, int w, int h, int style, int fillColor, int edgeColor, int blendStep, int blendDiv) {
        AnimatedUnit sprite = MenuWidget.battleBoard.menuBarSprite;
        g.clipRect(x, y, w, h);
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        // the edge colour (a side's colour) as the gradient over the top, as drawBorderedPanel draws it
        drawBorderedPanel(g, x, y, w, h, 0xf, fillColor, edgeColor, blendStep, blendDiv);
        if (style == 0xf) {
            return;
        }
        int left = (style & 4) == 0 ? 1 : 0;
        int right = (style & 8) == 0 ? 1 : 0;
        int top = (style & 1) == 0 ? 1 : 0;
        int bottom = (style & 2) == 0 ? 1 : 0;
        int columns = w / sprite.cellWidth - 2;
        if (w % sprite.cellWidth != 0) {
            columns++;
        }
        if (left == 0) {
            columns++;
        }
        if (right == 0) {
            columns++;
        }
        int rows = h / sprite.cellHeight - 2;
        if (h % sprite.cellHeight != 0) {
            rows++;
        }
        if (top == 0) {
            rows++;
        }
        if (bottom == 0) {
            rows++;
        }
        int tileX = x;
        if (left != 0) {
            tileX += sprite.cellWidth;
        }
        int bottomY = y + h - sprite.cellHeight;
        for (int i = 0; i < columns; i++) {
            if (top != 0) {
                sprite.paintFrame(g, 1, tileX, y, 0x0);
            }
            if (bottom != 0) {
                sprite.paintFrame(g, 6, tileX, bottomY, 0x0);
            }
            tileX += sprite.cellWidth;
        }
        int tileY = y;
        if (top != 0) {
            tileY += sprite.cellHeight;
        }
        int rightX = x + w - sprite.cellWidth;
        for (int i = 0; i < rows; i++) {
            if (left != 0) {
                sprite.paintFrame(g, 3, x, tileY, 0x0);
            }
            if (right != 0) {
                sprite.paintFrame(g, 4, rightX, tileY, 0x0);
            }
            tileY += sprite.cellHeight;
        }
        if (left != 0 && top != 0) {
            sprite.paintFrame(g, 0, x, y, 0x0);
        }
        if (right != 0 && top != 0) {
            sprite.paintFrame(g, 2, rightX, y, 0x0);
        }
        if (left != 0 && bottom != 0) {
            sprite.paintFrame(g, 5, x, bottomY, 0x0);
        }
        if (right != 0 && bottom != 0) {
            sprite.paintFrame(g, 7, rightX, bottomY, 0x0);
        }
    }
    /**
     * One row per owned item; `paint` for kind 17 uses column 0 as the property-sprite frame.
     */
    public byte[][] ownedItems;
    /**
     * Small-font line height minus baseline, used as vertical padding around text rows.
     */
    public int lineGap;
}
