/*
 * Animates and draws one on-screen element, either a sprite animation or a procedural effect
 * chosen by effectKind: a sprite loop, a five-particle burst, a moving dash, a bouncing text label
 * or a flickering beam. The constructors and init fill frames from numbered images or a sliced
 * sheet, and frameOrder maps each step of the current sequence to a frame, with frameIndex
 * pointing into frameOrder. The owner calls update once per tick, which adds 50 to elapsed, moves
 * the offsets and advances the effect or ends it by clearing active, then draws with paint,
 * paintCurrent or paintFrame. createLabel and createEffect set up the non-sprite kinds.
 */
import javax.microedition.lcdui.Graphics;

public class AnimatedUnit {
    public Sprite[] frames;
    /**
     * Sequence of indices into frames; frameIndex selects a step of this sequence, not a frame
     * directly.
     */
    private byte[] frameOrder;

    public int frameIndex = 0;
    public int offsetX = 0;
    public int offsetY = 0;

    public boolean visible = true;

    public int cellWidth;
    public int cellHeight;

    /**
     * Candidate sequences for setAnimation; flipped variants are derived by offsetting into the
     * second half of frames.
     */
    public byte[][] animations;
    /**
     * Vertical value driven by velocity; for labels it starts at zero, goes negative while rising
     * and is clamped back to zero on each landing.
     */
    public int bounce;
    /**
     * Selects behaviour in update and paint: 2 and 4 are particle bursts, 3 a dash, 5 a label, 6 a
     * beam; 0 and any other value take the sprite path.
     */
    public byte effectKind = 0;
    /**
     * Remaining loops for kind 0: -1 never counts down, so the loop repeats, and 0 stops frame
     * advance. For labels, -1 marks the bounce phase.
     */
    public int lifeCount = -1;
    /**
     * Grows by 50 per update and is compared with duration in the same units.
     */
    public int elapsed;
    public int duration;
    public int stepX;
    public int stepY;
    public int velocity;
    public boolean active = true;
    public boolean removeOnEnd;
    public boolean enabled;
    /**
     * While positive, paint jitters the sprite randomly; update counts it down to -1, which leaves
     * shaking off.
     */
    public int shakeTicks = -1;
    public String label;
    public int labelGlyphSet;

    /**
     * Particle positions in fixed point with 10 fraction bits, so 1024 is one pixel; they start at
     * 0, relative to the offset.
     */
    public int[][] points;
    /**
     * Per-update particle speeds in the same fixed-point units as points.
     */
    public short[][] velocities;
    public int color = 0xFFE000;
    public byte[] sizes;
    public boolean[] alive;

    public AnimatedUnit(String name, byte frameCount, boolean fromData) throws Exception {
        this.init(name, frameCount, (byte) 1, (byte) 0, (byte) 0, fromData);
    }

    /**
     * Keeps the given array and uses the identity order; the cell size comes from the first
     * sprite, so the array must not be empty.
     */
    public AnimatedUnit(Sprite[] sprites) {
        this.frames = sprites;
        this.frameOrder = new byte[this.frames.length];

        for (byte i = 0; i < this.frames.length; ++i) {
            this.frameOrder[i] = i;
        }

        this.cellWidth = this.frames[0].width;
        this.cellHeight = this.frames[0].height;
    }

    public AnimatedUnit(String name, byte frameCount, byte mode) throws Exception {
    }

    public AnimatedUnit(String name, byte frameCount, byte mode, byte width, byte height) throws Exception {
        this.init(name, frameCount, mode, width, height, true);
    }

    /**
     * Mode 0 loads images name0, name1 and so on and takes the cell size from width and height;
     * mode 1 loads them the same way but always passes true to the Sprite loader and leaves the
     * cell size unset; mode 2 cuts one image into width by height cells. Each of these modes wraps
     * every sprite with new Sprite(s, 0) and sets frameOrder to the identity. Any other mode
     * leaves frames full of nulls and frameOrder unset.
     */
    private void init(String name, byte frameCount, byte mode, byte width, byte height, boolean fromData) throws Exception {
        this.frames = new Sprite[frameCount];
        int i;

        if (mode == 0) {
            this.cellWidth = width;
            this.cellHeight = height;
            Sprite[] sprites = new Sprite[frameCount];

            // An exception from the loader ends the loop early and is swallowed, so slots after
            // the first failing name stay null.
            try {
                for (i = 0; i < frameCount; ++i) {
                    StringBuffer sb = new StringBuffer(name);
                    sb.append(i);
                    sprites[i] = new Sprite(sb.toString(), fromData);
                }
            } catch (Exception e) {
            }

            // Frame i shows loaded image mapping[i], so frames 1 and 2 share image 1 and frames 0
            // and 8 share image 0; this needs at most 11 frames and at least 9 loaded images.
            if (name.equals("action_icons")) {
                byte[] mapping = {0, 1, 1, 2, 3, 4, 5, 6, 0, 7, 8};
                for (i = 0; i < frameCount; ++i) {
                    this.frames[i] = new Sprite(sprites[mapping[i]], 0);
                }
            } else {
                for (i = 0; i < frameCount; ++i) {
                    this.frames[i] = new Sprite(sprites[i], 0);
                }
            }

            this.frameOrder = new byte[frameCount];
            for (byte idx = 0; idx < frameCount; ++idx) {
                this.frameOrder[idx] = idx;
            }
            return;
        }

        if (mode == 1) {
            Sprite[] sprites = new Sprite[frameCount];

            try {
                for (i = 0; i < frameCount; ++i) {
                    StringBuffer sb = new StringBuffer(name);
                    sb.append(i);
                    sprites[i] = new Sprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            for (i = 0; i < frameCount; ++i) {
                this.frames[i] = new Sprite(sprites[i], 0);
            }

            this.frameOrder = new byte[frameCount];
            for (byte idx = 0; idx < frameCount; ++idx) {
                this.frameOrder[idx] = idx;
            }
            return;
        }

        if (mode == 2) {
            this.cellWidth = width;
            this.cellHeight = height;
            Sprite[] sprites = new Sprite[frameCount];
            Sprite src = new Sprite(name, fromData);
            // Cells are numbered row by row: a 64x32 sheet with 16x16 cells gives 4 columns and 2
            // rows, and the cell at column 1, row 1 lands at index 5. rows times cols must not
            // exceed frameCount, or sprites overflows.
            int cols = src.width / this.cellWidth;
            int rows = src.height / this.cellHeight;
            int index = 0;
            int row;
            int col;

            for (row = 0; row < rows; ++row) {
                for (col = 0; col < cols; ++col) {
                    sprites[index] = new Sprite(src, col, row, this.cellWidth, this.cellHeight);
                    ++index;
                }
            }

            for (i = 0; i < frameCount; ++i) {
                this.frames[i] = new Sprite(sprites[i], 0);
            }

            this.frameOrder = new byte[frameCount];
            for (byte idx = 0; idx < frameCount; ++idx) {
                this.frameOrder[idx] = idx;
            }
            return;
        }
    }

    /**
     * Shares frames, frameOrder and animations with other rather than copying them, and leaves
     * effect fields such as effectKind, stepX and label at their defaults.
     */
    public AnimatedUnit(AnimatedUnit other) {
        this.frames = other.frames;
        this.frameOrder = other.frameOrder;
        this.frameIndex = other.frameIndex;
        this.offsetX = other.offsetX;
        this.offsetY = other.offsetY;
        this.bounce = other.bounce;
        this.visible = other.visible;
        this.cellWidth = other.cellWidth;
        this.cellHeight = other.cellHeight;
        this.duration = other.duration;
        this.animations = other.animations;
    }

    /**
     * Frameless unit sized only by its cell dimensions, used for labels and particle effects.
     */
    public AnimatedUnit(int cellWidth, int cellHeight) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    private AnimatedUnit() {
    }

    public final int getSequenceLength() {
        return this.frameOrder.length;
    }

    public final int getFrameCount() {
        return this.frames.length;
    }

    /**
     * Indices at or past the sequence length are ignored.
     */
    public final void setFrame(int idx) {
        if (idx < this.frameOrder.length) {
            this.frameIndex = idx;
        }
    }

    public final void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public final void nextFrame() {
        ++this.frameIndex;
        if (this.frameIndex >= this.frameOrder.length) {
            this.frameIndex = 0;
        }
    }

    /**
     * Restarting at step 0 with elapsed 0 gives the first frame of the new sequence a full
     * duration before it advances; the array is kept by reference.
     */
    public final void setOrder(byte[] order) {
        this.frameOrder = order;
        this.frameIndex = 0;
        this.elapsed = 0;
    }

    /**
     * Flipped frames are taken to sit in the second half of frames: with 16 frames, sequence
     * {0,1,2} becomes {8,9,10}. A null animations or an index past its end leaves the order
     * unchanged.
     */
    public final void setAnimation(int idx, boolean flipped) {
        if (this.animations == null || idx >= this.animations.length) {
            return;
        }

        byte[] seq = this.animations[idx];

        if (flipped) {
            byte[] flippedSeq = new byte[seq.length];
            for (int i = 0; i < flippedSeq.length; ++i) {
                flippedSeq[i] = (byte) (seq[i] + (this.getFrameCount() / 2));
            }
            seq = flippedSeq;
        }

        this.setOrder(seq);
    }

    /**
     * The particle and dash kinds ignore frame and anchor and draw through paint; every other
     * kind, kind 6 included, draws the given sprite shifted by the offset at the anchor unless
     * hidden.
     */
    public final void paintFrame(Graphics g, int frame, int x, int y, int anchor) {
        if (this.effectKind == 2 || this.effectKind == 4 || this.effectKind == 3) {
            this.paint(g, x, y);
        } else {
            if (!this.visible) {
                return;
            }
            x += this.offsetX;
            y += this.offsetY;
            this.frames[frame].drawAligned(g, x, y, anchor);
        }
    }

    public final void paintCurrent(Graphics g, int x, int y, int anchor) {
        // Resolves the current step through frameOrder to a frame index.
        this.paintFrame(g, this.frameOrder[this.frameIndex], x, y, anchor);
    }

    public void paint(Graphics g, int x, int y) {
        // Procedural kinds draw and return first; labels and sprites then apply visibility and the
        // offset. Any exception while drawing is caught and printed, so paint returns normally.
        try {
            if (this.effectKind == 2 || this.effectKind == 4) {
                g.setColor(this.color);
                for (int i = 0; i < 5; ++i) {
                    if (this.alive[i]) {
                        // Shifting right by 10 turns fixed point into pixels: a point of 5120
                        // draws 5 pixels from x plus offsetX.
                        g.fillRect((this.points[i][0] >> 10) + x + this.offsetX,
                                   (this.points[i][1] >> 10) + y + this.offsetY,
                                   this.sizes[i], this.sizes[i]);
                    }
                }
                return;
            }

            if (this.effectKind == 6) {
                // Kind 6 ignores x and y and draws at offsetX, offsetY; update toggles frameIndex
                // between 0 and 1, so the colour alternates each tick.
                if (this.frameIndex == 0) {
                    g.setColor(0xEFD700);
                } else {
                    g.setColor(0xFFFFFF);
                }
                // Facing right, a 30-pixel circle starts at offsetX and a 30-pixel-tall bar runs
                // from its centre to the right screen edge; facing left, the circle ends at
                // offsetX and the bar runs from the left edge to the circle's centre.
                if (this.stepX > 0) {
                    int centerX = this.offsetX + 15;
                    g.fillArc(this.offsetX, this.offsetY - 15, 30, 30, 0, 360);
                    g.fillRect(centerX, this.offsetY - 15, GameCanvas.screenWidth - centerX, 30);
                    return;
                }
                g.fillArc(this.offsetX - 30, this.offsetY - 15, 30, 30, 0, 360);
                g.fillRect(0, this.offsetY - 15, this.offsetX - 15, 30);
                return;
            }

            if (this.effectKind == 3) {
                // A 4 by 2 pixel black dash at the offset, slanting up toward the side stepX
                // points to; x and y are not used.
                g.setColor(0);
                if (this.stepX > 0) {
                    g.drawLine(this.offsetX, this.offsetY, this.offsetX + 4, this.offsetY - 2);
                } else {
                    g.drawLine(this.offsetX - 4, this.offsetY - 2, this.offsetX, this.offsetY);
                }
                return;
            }

            if (!this.visible) {
                return;
            }

            x += this.offsetX;
            y += this.offsetY;

            // A label replaces the sprite entirely and is never shaken.
            if (this.label != null) {
                GameCanvas.drawText(g, this.label, x, y, this.labelGlyphSet, 0x21);
                return;
            }

            if (this.shakeTicks > 0) {
                x += GameCanvas.randomRange(-4, 5);
                y += GameCanvas.randomRange(-1, 2);
            }

            byte idx = this.frameOrder[this.frameIndex];
            this.frames[idx].draw(g, x, y);
        } catch (Exception e) {
            System.out.println("wore");
        }
    }

    /**
     * Builds a kind-5 text unit sized to the text in glyphSet; dx drifts it sideways each tick and
     * speed is the starting velocity fed into bounce. lifeCount stays -1, so update starts in the
     * bounce phase.
     */
    public static AnimatedUnit createLabel(String text, int dx, int speed, byte glyphSet) {
        AnimatedUnit unit = new AnimatedUnit(GameCanvas.glyphTextWidth(glyphSet, text), GameCanvas.fontHeight(glyphSet));
        unit.labelGlyphSet = glyphSet;
        unit.label = text;
        unit.stepX = dx;
        unit.velocity = speed;
        unit.effectKind = 5;
        return unit;
    }

    /**
     * With a source, the unit shares its frames and sequence; otherwise it starts empty at size 0
     * by 0, and types 2 and 4 get five particles. Every result has removeOnEnd set, so a kind-0
     * effect deactivates once its loops are used up.
     */
    public static AnimatedUnit createEffect(AnimatedUnit source, int dx, int dy, int vel, int life, int duration, byte type) {
        AnimatedUnit unit = null;

        if (source != null) {
            unit = new AnimatedUnit(source);
        } else {
            unit = new AnimatedUnit(0, 0);

            if (type == 2 || type == 4) {
                if (type == 4) {
                    unit.color = 0xEEEEFF;
                }
                unit.points = new int[5][2];
                unit.velocities = new short[5][2];
                unit.sizes = new byte[5];
                unit.alive = new boolean[5];
                for (int i = 0; i < 5; ++i) {
                    unit.alive[i] = true;
                    if (type == 4) {
                        // Java's % keeps the sign, so each component is -3 to 3 whole pixels per
                        // tick in fixed point; for example 2 becomes 2048.
                        unit.velocities[i][0] = (short) ((GameCanvas.random.nextInt() % 4) << 10);
                        unit.velocities[i][1] = (short) ((GameCanvas.random.nextInt() % 4) << 10);
                    } else {
                        // Type 2 spreads horizontally within -4096..4095 (about 4 pixels) and
                        // vertically within -2048..2047 (about 2 pixels) per tick.
                        unit.velocities[i][0] = (short) (Math.abs(GameCanvas.random.nextInt()) % 8192 - 4096);
                        unit.velocities[i][1] = (short) (Math.abs(GameCanvas.random.nextInt()) % 4096 - 2048);
                    }
                    // Each particle is 1 or 2 pixels square.
                    unit.sizes[i] = (byte) (Math.abs(GameCanvas.random.nextInt()) % 2 + 1);
                }
            }
        }

        unit.effectKind = type;
        unit.lifeCount = life;
        unit.duration = duration;
        unit.stepX = dx;
        unit.stepY = dy;
        unit.velocity = vel;
        unit.removeOnEnd = true;
        return unit;
    }

    public void update() {
        if (!this.active) {
            return;
        }

        // Each call counts as 50 units against duration and the label hold time.
        this.elapsed += 50;

        if (this.shakeTicks >= 0) {
            --this.shakeTicks;
        }

        switch (this.effectKind) {
            case 2:
            case 4:
                this.updateParticles();
                return;
            case 3:
                // The dash moves every tick, and this case never clears active.
                this.setOffset(this.offsetX + this.stepX, this.offsetY + this.stepY);
                return;
            case 5: {
                // While lifeCount is -1 the label bounces: velocity grows by one per tick, and on
                // landing (bounce >= 0) it reverses at half speed, truncated. Starting at speed
                // -6, bounce falls to -21 and lands after 13 ticks, then rebounds with -3, then
                // -1, and stops when halving gives 0. It then switches to a hold phase with
                // lifeCount 1 and deactivates once elapsed reaches 400, eight updates later.
                if (this.lifeCount == -1) {
                    this.setOffset(this.offsetX + this.stepX, this.offsetY);
                    this.bounce += this.velocity;
                    if (this.bounce >= 0) {
                        this.bounce = 0;
                        this.velocity = -this.velocity / 2;
                        if (this.velocity != 0) {
                            // A nonzero rebound leaves the switch, so the next tick continues the
                            // bounce.
                            break;
                        }
                        this.lifeCount = 1;
                        this.elapsed = 0;
                        return;
                    } else {
                        ++this.velocity;
                        return;
                    }
                }
                if (this.elapsed >= 400) {
                    this.active = false;
                }
                return;
            }
            case 6:
                // Flips frameIndex between 0 and 1 for the colour flicker in paint, until elapsed
                // reaches duration.
                this.frameIndex = (this.frameIndex + 1) % 2;
                if (this.elapsed >= this.duration) {
                    this.active = false;
                }
                return;
            default:
                // Sprite path: the frame advances only when elapsed reaches duration, after which
                // elapsed resets, so a duration of 100 advances every second update. For kind 0,
                // each wrap back to step 0 uses one loop; when lifeCount reaches 0 the unit parks
                // on its last step and deactivates if removeOnEnd is set.
                this.setOffset(this.offsetX + this.stepX, this.offsetY + this.stepY);
                this.bounce += this.velocity;
                if (this.lifeCount != 0 && this.elapsed >= this.duration) {
                    this.nextFrame();
                    if (this.effectKind == 0 && this.frameIndex == 0 && this.lifeCount > 0) {
                        --this.lifeCount;
                        if (this.lifeCount <= 0) {
                            this.setFrame(this.getSequenceLength() - 1);
                            if (this.removeOnEnd) {
                                this.active = false;
                            }
                        }
                    }
                    this.elapsed = 0;
                }
        }
    }

    public final void updateParticles() {
        // Kind 2 fades by subtracting 0x040400 per tick, lowering red and green by 4 each:
        // 0xFFE000 becomes 0xFBDC00.
        if (this.effectKind != 4) {
            this.color -= 263168;
        }

        for (int i = 0; i < 5; ++i) {
            if (this.alive[i]) {
                // Kind 4 applies a quarter-pixel friction toward zero on each axis; its speeds are
                // multiples of 1024, so they reach exactly 0, and a speed of 3072 stops after 12
                // ticks.
                if (this.effectKind == 4) {
                    this.points[i][0] += this.velocities[i][0];
                    this.points[i][1] += this.velocities[i][1];
                    if (this.velocities[i][0] < 0) {
                        this.velocities[i][0] += 256;
                    } else if (this.velocities[i][0] > 0) {
                        this.velocities[i][0] -= 256;
                    }
                    if (this.velocities[i][1] < 0) {
                        this.velocities[i][1] += 256;
                    } else if (this.velocities[i][1] > 0) {
                        this.velocities[i][1] -= 256;
                    }
                } else {
                    this.points[i][0] += this.velocities[i][0];
                    this.points[i][1] += this.velocities[i][1];
                    // Kind 2 gains a quarter pixel of downward speed per tick.
                    this.velocities[i][1] += 256;
                }
            }
        }

        // The burst ends when elapsed reaches duration.
        if (this.elapsed >= this.duration) {
            this.active = false;
        }
    }
}
