/*
 * Wraps an MIDP Image for drawing, either whole or as one clipped cell of a sprite sheet. Images
 * load from the packed data table through GameCanvas.findData or from numbered intro PNG files.
 * setAlign and translate set a draw offset inside an area, and alignMode can mirror the anchor
 * sides. Each draw call adds that offset to the position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    public Image image;
    public int width;
    public int height;
    private int offsetX;
    private int offsetY;
    private int frameX;
    private int frameY;
    private boolean clipEnabled = false;

    // One cell of a sprite sheet: shares the image and is drawn clipped to the cell
    public Sprite(Sprite sprite, int frameCol, int frameRow, int frameW, int frameH) {
        this.image = sprite.image;
        this.width = frameW;
        this.height = frameH;
        // Offsets add to the parent's, so a cell cut from a cell still points into the shared
        // sheet; for example column 2, row 1 at 16x16 gives frameX 32 and frameY 16.
        this.frameX = frameCol * frameW + sprite.frameX;
        this.frameY = frameRow * frameH + sprite.frameY;
        this.clipEnabled = true;
    }

    public int alignMode;

    /**
     * Copies every field of the source sprite and only sets a new alignMode.
     */
    public Sprite(Sprite sprite, int alignMode) {
        this.image = sprite.image;
        this.width = sprite.width;
        this.height = sprite.height;
        this.offsetX = sprite.offsetX;
        this.offsetY = sprite.offsetY;
        this.frameX = sprite.frameX;
        this.frameY = sprite.frameY;
        this.clipEnabled = sprite.clipEnabled;
        this.alignMode = alignMode;
    }

    public Sprite(String name, boolean fromData) throws Exception {
        byte[] data;
        // The image is only set when fromData is true and the name is found in the data table.
        if (this.image == null && fromData && (data = GameCanvas.findData(name)) != null) {
            this.image = Image.createImage(data, 0, data.length);
        }
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
        this.clipEnabled = false;
    }

    // Positions the sprite inside an area by anchor; alignMode 1 swaps left and right
    public final void setAlign(int anchor, int areaWidth, int areaHeight) {
        // Clipped cells ignore area alignment and take their anchor in drawAligned instead.
        if (this.clipEnabled) return;
        // 13 keeps the LEFT, HCENTER and RIGHT bits, 50 keeps TOP, VCENTER and BOTTOM; alignMode 2
        // swaps top and bottom the same way mode 1 swaps sides.
        int horizontal = anchor & 13;
        anchor = anchor & 50;
        if (this.alignMode == 1) {
            if ((horizontal & 4) != 0) {
                horizontal = 8;
            } else if ((horizontal & 8) != 0) {
                horizontal = 4;
            }
        } else if (this.alignMode == 2) {
            if ((anchor & 16) != 0) {
                anchor = 32;
            } else if ((anchor & 32) != 0) {
                anchor = 16;
            }
        }
        // Left and top anchors leave the offset unchanged rather than resetting it; for example
        // width 40 centred in 240 gives offsetX 100.
        if (((anchor = horizontal | anchor) & 8) != 0) {
            this.offsetX = areaWidth - this.width;
        } else if ((anchor & 1) != 0) {
            this.offsetX = areaWidth - this.width >> 1;
        }
        if ((anchor & 32) != 0) {
            this.offsetY = areaHeight - this.height;
            return;
        }
        if ((anchor & 2) == 0) return;
        this.offsetY = areaHeight - this.height >> 1;
    }

    public final void translate(int dx, int dy) {
        this.offsetX += dx;
        this.offsetY += dy;
    }

    public final void draw(Graphics graphics, int x, int y) {
        this.drawAligned(graphics, x, y, 20);
    }

    /**
     * For cells the anchor is applied by hand because the whole sheet is drawn at anchor 0. The
     * sheet is shifted back by frameX and frameY under a clip the size of the cell, and the
     * caller's clip is restored afterwards. For example a cell at frameX 32 drawn at x 100 puts
     * the sheet at 68.
     */
    public final void drawAligned(Graphics graphics, int x, int y, int anchor) {
        if (this.clipEnabled) {
            if ((anchor & 8) != 0) {
                x -= this.width;
            } else if ((anchor & 1) != 0) {
                x -= this.width >> 1;
            }
            if ((anchor & 32) != 0) {
                y -= this.height;
            } else if ((anchor & 2) != 0) {
                y -= this.height >> 1;
            }
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            x += this.offsetX;
            y += this.offsetY;
            graphics.clipRect(x, y, this.width, this.height);
            graphics.drawImage(this.image, x - this.frameX, y - this.frameY, 0);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
        graphics.drawImage(this.image, x + this.offsetX, y + this.offsetY, anchor);
    }

    public Sprite(String name, int index) throws Exception {
        // Only the name "intro" loads an image, from a path such as "/intro3.png" for index 3.
        if (this.image == null && name.equals("intro")) {
            this.image = Image.createImage(new StringBuffer().append("/").append(name).append(index).append(".png").toString());
        }
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
        this.clipEnabled = false;
    }
}
