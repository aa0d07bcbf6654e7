/*
 * Runs a full-screen MIDP game. A background thread plays two stripe-wipe splash screens, then
 * makes a BattleBoard the current scene and ticks and repaints it about every 65 ms until the loop
 * is stopped. Key events become bit flags that scenes poll as held, pressed and last-key state,
 * and each press is also forwarded to the scene. Hiding the canvas sets a shared pause flag, which
 * replaces play with a resume screen until '*' is pressed. Static helpers load named blobs from
 * two packed resource files, draw text with AnimatedUnit glyph sets, give random numbers and read
 * and write single-record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
extends Canvas
implements Runnable,
CommandListener {
    /**
     * Font.getFont(face 0 = system, style 2 = italic, size 8 = small); the next font uses style 1,
     * which is bold, not italic.
     */
    public static final Font italicFont = Font.getFont(0, 2, 8);
    public static final Font smallFont = Font.getFont(0, 1, 8);
    public static final int smallBaseline = smallFont.getBaselinePosition();
    public static final int smallLineHeight = GameCanvas.smallBaseline + 6;
    public static final int italicBaseline = GameCanvas.italicFont.getBaselinePosition();
    public static final int italicLineHeight = GameCanvas.italicBaseline + 8;
    /**
     * For each glyph set, the lowest and highest character codes drawGlyphs handles; charMap is
     * indexed by code minus charMin, and a -1 entry means the character is drawn with the system
     * font.
     */
    public static final short[] charMin = new short[]{45, 43};
    public static final short[] charMax = new short[]{57, 57};
    public static final byte[][] charMap = new byte[][]{{10, 11, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {12, -1, 11, -1, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}};
    private static Display display;
    /**
     * Width of each white splash stripe; run shrinks it from 16 to 0 while drawSplash paints one
     * stripe every 16 pixels, so the image shows through more each frame.
     */
    private static int stripeWidth = 16;
    public static int screenWidth;
    public static int screenHeight;
    private boolean running = false;
    public HelpText scene;
    /**
     * heldKeys has a bit set while a key is down; pressedKeys keeps a bit from press until
     * consumeKey clears it, so a short tap between two ticks is not lost.
     */
    public int heldKeys = 0;
    public int pressedKeys;
    public int lastKey = 0;
    public long lastKeyTime;
    public static AnimatedUnit[] glyphSets = new AnimatedUnit[2];
    public static Random random = new Random();
    public static boolean[] featureFlags = new boolean[]{true, false, false};
    public static String[] optionNames;
    public boolean wasHidden;
    public boolean resumePending = false;
    /**
     * -1 means no state is saved; hideNotify fills it and the run loop resets it pauseCountdown
     * ticks after a resume.
     */
    public static int savedStateIndex = -1;
    public static int savedStateCode;
    public static boolean paused = false;
    public boolean splashShowing = true;
    public int splashPhase = 0;
    public Image splashImage;
    public static int stateIndex;
    public static int stateCode;
    public static byte[][] dataTable;
    public static String[] stringTable;
    public static boolean[] unlocked;
    public static int pauseCountdown;

    /**
     * Key state is cleared so keys held while the canvas was hidden do not stay stuck down.
     */
    public final void showNotify() {
        this.clearKeys();
        if (this.scene == null) return;
        this.scene.update();
    }

    /**
     * Unless resumePending is set, hiding pauses the game and, when featureFlags[2] is on and
     * stateCode is 0, copies the current state. resumePending is then cleared only when wasHidden
     * is false. With no scene yet, hiding just pauses.
     */
    public final void hideNotify() {
        this.clearKeys();
        if (this.scene != null) {
            if (!this.resumePending) {
                paused = true;
                if (featureFlags[2] && stateCode == 0) {
                    savedStateIndex = stateIndex;
                    savedStateCode = stateCode;
                }
            }
            if (this.wasHidden) return;
            this.resumePending = false;
            return;
        }
        paused = true;
    }

    // Reads the resource name table, then the packed resource blobs in the same order
    public static void loadResources() throws Exception {
        // The name count comes first, then one UTF string per name; index i in stringTable names
        // blob i in game.bin, which is how findData pairs them.
        InputStream input = GameMidlet.instance.getClass().getResourceAsStream("/string.pac");
        DataInputStream dataInput = new DataInputStream(input);
        try {
            GameCanvas.stringTable = new String[dataInput.readInt()];
            int index = 0;
            while (index < GameCanvas.stringTable.length) {
                GameCanvas.stringTable[index] = dataInput.readUTF();
                ++index;
            }
            dataInput.close();
            input.close();
            System.gc();
        }
        catch (Exception e) {
            e.printStackTrace();
            System.gc();
        }
        // One blob is read per name, so game.bin must hold exactly as many blobs as string.pac
        // holds names, in the same order.
        GameCanvas.dataTable = new byte[GameCanvas.stringTable.length][];
        input = GameMidlet.instance.getClass().getResourceAsStream("/game.bin");
        dataInput = new DataInputStream(input);
        try {
            int index = 0;
            while (index < GameCanvas.stringTable.length) {
                // big-endian 32-bit length before each blob
                int size = dataInput.read() & 255;
                size <<= 8;
                size |= dataInput.read() & 255;
                size <<= 8;
                size |= dataInput.read() & 255;
                // The fourth byte is merged here; for example bytes 0,0,1,2 give 258, and
                // readFully then fills all 258 bytes or throws.
                GameCanvas.dataTable[index] = new byte[(size <<= 8) | dataInput.read() & 255];
                dataInput.readFully(GameCanvas.dataTable[index]);
                ++index;
            }
            dataInput.close();
            input.close();
            System.gc();
        }
        catch (Exception e) {
            e.printStackTrace();
            System.gc();
        }
    }

    /**
     * Linear search by exact name; returns the first matching blob, or null when no name matches.
     */
    public static byte[] findData(String name) throws Exception {
        int index = 0;
        while (index < GameCanvas.stringTable.length) {
            if (name.equals(GameCanvas.stringTable[index])) {
                return GameCanvas.dataTable[index];
            }
            ++index;
        }
        return null;
    }

    public static InputStream openStream(String name) throws Exception {
        return new ByteArrayInputStream(GameCanvas.findData(name) );
    }

    public static void initGlyphSets() throws Exception {
        GameCanvas.glyphSets[0] = new AnimatedUnit("chars", (byte)12, (byte)0, (byte)6, (byte)7);
        GameCanvas.glyphSets[1] = new AnimatedUnit("lchars", (byte)13, (byte)0, (byte)8, (byte)11);
    }

    /**
     * Assumes every character takes one cell width, so a 4-character string is 4 * cellWidth wide.
     */
    public static int glyphTextWidth(byte set, String text) {
        return GameCanvas.glyphSets[set].cellWidth * text.length();
    }

    public static int fontHeight(byte set) {
        return GameCanvas.glyphSets[set].cellHeight;
    }

    /**
     * Anchor bits follow MIDP Graphics: 8 RIGHT and 1 HCENTER shift x, 32 BOTTOM and 2 VCENTER
     * shift y; for example RIGHT with 3 characters moves x left by 3 cell widths. Glyphs are then
     * drawn from the top-left.
     */
    public static void drawText(Graphics graphics, String text, int x, int y, int set, int anchor) {
        if ((anchor & 8) != 0) {
            x -= GameCanvas.glyphTextWidth((byte)set, text);
        } else if ((anchor & 1) != 0) {
            x -= GameCanvas.glyphTextWidth((byte)set, text) / 2;
        }
        if ((anchor & 32) != 0) {
            y -= GameCanvas.fontHeight((byte)set);
        } else if ((anchor & 2) != 0) {
            y -= GameCanvas.fontHeight((byte)set) / 2;
        }
        GameCanvas.drawGlyphs(graphics, text, x, y, set);
    }

    // Draws characters in the set's range from bitmap glyphs; unmapped ones fall back to the system font
    public static void drawGlyphs(Graphics graphics, String text, int x, int y, int set) {
        int length = text.length();
        int index = 0;
        while (index < length) {
            char ch = text.charAt(index);
            // Characters outside the set's range are skipped and advance x by nothing.
            if (ch < GameCanvas.charMin[set] || ch > GameCanvas.charMax[set]) {
                ++index;
                continue;
            }
            // For example code 48 in set 0 gives index 48 - 45 = 3, and charMap[0][3] is frame 0.
            byte frame = GameCanvas.charMap[set][ch - GameCanvas.charMin[set]];
            if (frame != -1) {
                GameCanvas.glyphSets[set].setFrame(frame);
                GameCanvas.glyphSets[set].paint(graphics, x, y);
                x += GameCanvas.glyphSets[set].cellWidth;
                ++index;
                continue;
            }
            // The fallback character is drawn top-left (anchor 20) in the current font, and x
            // advances by that font's width for it.
            String glyph = new String(new byte[]{(byte)ch});
            graphics.drawString(glyph, x, y, 20);
            x += graphics.getFont().stringWidth(glyph);
            ++index;
        }
    }

    public static void setColor(Graphics graphics, int color) {
        graphics.setColor(color);
    }

    public static void drawTextAt(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.drawString(text, x, y, anchor);
    }

    public static void fillColorRect(Graphics graphics, int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * The new scene is updated before it becomes current, and keys are cleared so a press from the
     * old scene does not carry over.
     */
    public final void setScene(HelpText newScene) {
        this.clearKeys();
        newScene.update();
        this.scene = newScene;
    }

    /**
     * serviceRepaints blocks until paint has run, so each run-loop tick finishes drawing before
     * the frame time is measured.
     */
    public final void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    private void drawSplash(Graphics graphics) {
        // Phase 0 draws the constructor's image, phase 1 the image run loads. Both cover the
        // screen with white stripes at 16-pixel steps, each stripeWidth wide, so at width 16 the
        // screen is solid white.
        switch (this.splashPhase) {
            case 0: {
                if (this.splashImage != null) {
                    graphics.drawImage(this.splashImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
                }
                int stripe = 0;
                while (stripe * 16 < GameCanvas.screenWidth) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0 + stripe * 16, 0, stripeWidth, GameCanvas.screenHeight);
                    ++stripe;
                }
                return;
            }
            case 1: {
                graphics.drawImage(this.splashImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
                int stripe = 0;
                while (stripe * 16 < GameCanvas.screenWidth) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0 + stripe * 16, 0, stripeWidth, GameCanvas.screenHeight);
                    ++stripe;
                }
                return;
            }
        }
    }

    public final void paint(Graphics graphics) {
        if (this.splashShowing) {
            this.drawSplash(graphics);
            return;
        }
        if (GameCanvas.paused) {
            graphics.setFont(GameCanvas.smallFont);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(16777215);
            // The y expression is (screenHeight - smallBaseline) >> 1 because subtraction binds
            // tighter than shift; anchor 17 is TOP|HCENTER.
            graphics.drawString("\u6062\u590d(*)", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - GameCanvas.smallBaseline >> 1, 17);
            return;
        }
        // paint reaches this only after the splash has ended, and run sets scene before it clears
        // splashShowing.
        this.scene.paint(graphics);
    }

    public GameCanvas(MIDlet midlet) {
        this.setFullScreenMode(true);
        this.running = false;
        this.heldKeys = 0;
        this.lastKey = 0;
        this.resumePending = false;
        this.splashShowing = true;
        this.splashPhase = 0;
        try {
            // HelpText scenes get a static back-reference to this canvas.
            HelpText.game = this;
            // The screen size is fixed at 240x320 rather than read from the canvas.
            GameCanvas.screenWidth = 240;
            GameCanvas.screenHeight = 320;
            GameCanvas.display = Display.getDisplay(midlet);
            GameCanvas.display.setCurrent(this);
            this.splashImage = Image.createImage("/mw.png");
            // The thread runs run(), which owns the splash sequence and the game loop.
            new Thread(this).start();
            return;
        }
        catch (Exception e) {
            this.showFatalError(e.toString());
            return;
        }
    }

    public static int randomBelow(int max) {
        return GameCanvas.randomRange(0, max);
    }

    public static int randomRange(int min, int max) {
        // Gives a value from min up to max - 1; max must exceed min, since a zero range divides by
        // zero.
        return min + Math.abs(random.nextInt()) % (max - min);
    }

    public static int nextRandom() {
        return random.nextInt();
    }

    public static byte[] loadRecord(String name, int slot) throws Exception {
        RecordStore recordStore = null;
        // Each slot has its own store, named name followed by the slot number, for example "save"
        // and 2 give "save2".
        String storeName = new StringBuffer().append(name).append(slot).toString();
        byte[] data = null;
        try {
            // false means a missing store is not created; the exception leaves data null, so a
            // missing save reads as null.
            recordStore = RecordStore.openRecordStore(storeName, false);
            data = recordStore.getRecord(1);
        }
        catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ignored) {
            }
        }
        try {
            recordStore.closeRecordStore();
            return data;
        }
        catch (Exception e) {
            return data;
        }
    }

    public static void saveRecord(String name, int slot, byte[] data) throws Exception {
        RecordStore recordStore = null;
        String storeName = new StringBuffer().append(name).append(slot).toString();
        try {
            // The old store is deleted first, so the reopened store is normally empty and
            // addRecord creates record 1, the id loadRecord reads.
            RecordStore.deleteRecordStore(storeName);
        }
        catch (Exception ignored) {
        }
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
        }
        catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ignored) {
            }
            // A write failure is rethrown after the store is closed, so callers know the save did
            // not happen.
            throw e;
        }
        try {
            recordStore.closeRecordStore();
        }
        catch (Exception ignored) {
        }
    }

    public static int availableSize(String name) {
        RecordStore recordStore = null;
        int size = 0;
        try {
            // The name is used without a slot number, and the store is created if absent; 0 is
            // returned when opening or querying fails.
            recordStore = RecordStore.openRecordStore(name, true);
            size = recordStore.getSizeAvailable();
        }
        catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ignored) {
            }
        }
        try {
            recordStore.closeRecordStore();
        }
        catch (Exception ignored) {
        }
        return size;
    }

    // Maps soft keys, arrows and the number pad to the game's key bits
    public final int getGameAction(int keyCode) {
        int action = 0;
        switch (keyCode) {
            case -5: {
                action = 16;
                break;
            }
            case -1: {
                action = 1;
                break;
            }
            case -4: {
                action = 8;
                break;
            }
            case -2: {
                action = 2;
                break;
            }
            case -3: {
                action = 4;
                break;
            }
            case -6: {
                action = BattleBoard.LEFT_SOFT_KEY;
                break;
            }
            case -7: {
                action = BattleBoard.RIGHT_SOFT_KEY;
                break;
            }
            case 50: {
                action = 1;
                break;
            }
            case 56: {
                action = 2;
                break;
            }
            case 52: {
                action = 4;
                break;
            }
            case 54: {
                action = 8;
                break;
            }
            case 53: {
                action = 16;
                break;
            }
            case 48: {
                action = 32;
                break;
            }
            case 49: {
                action = 64;
                break;
            }
            case 51: {
                action = 128;
                break;
            }
            case 55: {
                action = 256;
                break;
            }
            case 57: {
                action = 512;
            }
        }
        return action;
    }

    /**
     * Maps a number-pad bit back to its key code, for example 16 to 53, and returns the platform's
     * name for that key; other actions leave the code 0.
     */
    public final String keyName(int action) {
        int keyCode = 0;
        switch (action) {
            case 1: {
                keyCode = 50;
                break;
            }
            case 2: {
                keyCode = 56;
                break;
            }
            case 4: {
                keyCode = 52;
                break;
            }
            case 8: {
                keyCode = 54;
                break;
            }
            case 16: {
                keyCode = 53;
                break;
            }
            case 32: {
                keyCode = 48;
                break;
            }
            case 64: {
                keyCode = 49;
                break;
            }
            case 128: {
                keyCode = 51;
                break;
            }
            case 256: {
                keyCode = 55;
                break;
            }
            case 512: {
                keyCode = 57;
            }
        }
        return super.getKeyName(keyCode);
    }

    public final void keyPressed(int keyCode) {
        if (GameCanvas.paused) {
            // only '*' resumes from the pause screen
            if (keyCode != 42) return;
            GameCanvas.paused = false;
            // Once resumed, the run loop clears savedStateIndex after 10 ticks. The key that
            // resumes is not passed to the scene.
            pauseCountdown = 10;
            return;
        }
        int action = this.getGameAction(keyCode);
        this.pressKey(action);
        if (this.scene == null) return;
        this.scene.onKeyPress(action);
    }

    public final boolean isAnyKeyHeld() {
        if (this.heldKeys == 0) return false;
        return true;
    }

    public final void clearKeys() {
        this.lastKey = 0;
        this.heldKeys = 0;
        this.pressedKeys = 0;
    }

    /**
     * Returns true once per press and clears the bits; with a mask of several bits it reports
     * whether any were pressed and clears all of them.
     */
    public final boolean consumeKey(int action) {
        boolean pressed = (this.pressedKeys & action) != 0;
        this.pressedKeys &= ~ action;
        return pressed;
    }

    public final boolean isKeyHeld(int action) {
        if ((this.heldKeys & action) == 0) return false;
        return true;
    }

    public final void keyReleased(int keyCode) {
        this.releaseKey(this.getGameAction(keyCode));
    }

    /**
     * True when action is the most recent key and it has been held at least 400 ms; releaseKey
     * clears lastKey, so a released key never counts.
     */
    public final boolean isLongPress(int action) {
        if (this.lastKey != action) return false;
        if (System.currentTimeMillis() - this.lastKeyTime < 400) return false;
        return true;
    }

    public final void pressKey(int action) {
        this.lastKey = action;
        this.lastKeyTime = System.currentTimeMillis();
        this.heldKeys |= action;
        this.pressedKeys |= action;
    }

    public final void releaseKey(int action) {
        // lastKey is cleared only when the released key is the one pressed last, so releasing an
        // older key keeps the long-press timing.
        if (action == this.lastKey) {
            this.lastKey = 0;
        }
        this.heldKeys &= ~ action;
    }

    private void showFatalError(String message) {
        // Stopping the flag ends the game loop; its Exit command then closes the MIDlet through
        // commandAction.
        this.running = false;
        Form form = new Form("Fatal error!");
        form.append(message);
        form.addCommand(new Command("Exit", 7, 1));
        form.setCommandListener(this);
        GameCanvas.display.setCurrent(form);
    }

    /**
     * The only command shown is the fatal-error Exit, so any command ends the MIDlet.
     */
    public final void commandAction(Command command, Displayable displayable) {
        GameMidlet.instance.notifyDestroyed();
    }

    public final void stopLoop() {
        this.running = false;
    }

    public final void run() {
        try {
            // two splash screens, each revealed by shrinking white stripes
            while (this.splashPhase < 2) {
                // Each phase starts fully white; 16 steps of 62 ms wipe the stripes away in about
                // one second.
                stripeWidth = 16;
                try {
                    switch (this.splashPhase) {
                        case 1: {
                            // If loading fails, splashImage keeps the phase 0 image, so phase 1
                            // shows it again.
                            this.splashImage = Image.createImage("/company.png");
                            break;
                        }
                    }
                }
                catch (Exception ignored) {
                }
                while (stripeWidth > 0) {
                    --stripeWidth;
                    this.repaint();
                    this.serviceRepaints();
                    Thread.sleep(62);
                }
                // Only the first splash stays on screen for an extra second after the wipe.
                if (this.splashPhase != 1) {
                    Thread.sleep(1000);
                }
                ++this.splashPhase;
            }
            if (this.splashPhase >= 2) {
                this.splashPhase = 0;
                this.splashShowing = false;
                this.splashImage = null;
            }
            optionNames = new String[]{"\u6e38\u620f\u5e2e\u52a9", "\u6218\u6597\u52a8\u753b", "\u80cc\u666f\u58f0\u97f3" };
            // The scene is set directly rather than through setScene, so its update is not called
            // here.
            BattleBoard board = new BattleBoard(GameCanvas.display);
            this.scene = board;
            this.running = true;
            board.loadResources();
            while (this.running) {
                long frameStart = System.currentTimeMillis();
                if (this.isShown() && !GameCanvas.paused) {
                    // savedStateIndex is counted down only while the game is shown and not paused.
                    if (savedStateIndex >= 0 && --pauseCountdown <= 0) {
                        savedStateIndex = -1;
                    }
                    this.scene.onTick();
                    this.repaintNow();
                }
                int elapsed = (int)(System.currentTimeMillis() - frameStart);
                int frameTime = 65;
                // The loop aims for 65 ms per frame but always sleeps at least 10 ms; for example
                // a 50 ms tick sleeps 15 ms and a 60 ms tick sleeps 10 ms.
                int delay = frameTime - elapsed < 10 ? 10 : frameTime - elapsed;
                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                        continue;
                    }
                    catch (Exception e) {
                        continue;
                    }
                }
            }
            // Reached once running is false, after stopLoop or showFatalError.
            if (GameMidlet.instance != null) {
                GameMidlet.instance.notifyDestroyed();
                GameMidlet.instance.destroyApp(false);
            }
            return;
        }
        catch (Exception e) {
            System.out.println(e.toString());
            return;
        }
    }
}
