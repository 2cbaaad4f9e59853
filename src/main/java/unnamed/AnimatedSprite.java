/*
 * Wraps a MIDP Sprite cut from one image into equal frames and adds optional animation sequences.
 * Each row of sequences lists frame indices: sequence picks the row, step is the position in that
 * row, and frame is the index drawn. setSequence, setFrame and nextFrame keep these in step, and
 * paint skips any frame lying wholly off screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite {
    private Sprite sprite;
    private int startX;
    private int startY;
    private int frameWidth;
    public int frameHeight;
    private boolean flipped;
    /**
     * Assigned from outside after construction; while null, setFrame uses its argument as a raw
     * frame index and nextFrame does nothing.
     */
    public int[][] sequences;
    private int sequence;
    private int step;
    private int frame;

    // Reference pixel (where drawing will occur)
    private int refX = 0;
    private int refY = 0;

    // Animated Sprite class
    public AnimatedSprite(String filename, int _startY, int _startX, int _frameWidth, int _frameHeight, int _refX, int _refY) {
        load(filename, _startY, _startX, _frameWidth, _frameHeight);
        setRefPixel(_refX, _refY);
    }

    private void load(String filename, int _startY, int _startX, int _frameWidth, int _frameHeight) {
        try {
            sprite = new Sprite(Image.createImage(filename), _frameWidth, _frameHeight);
        } catch (Exception ex) {
        }
        startX = _startX;
        startY = _startY;
        frameWidth = _frameWidth;
        frameHeight = _frameHeight;
        sequence = 0;
        step = 0;
        frame = 0;
        flipped = false;
    }

    /**
     * Stores a copy of the reference pixel for paint's culling. The five-argument constructor
     * skips this, leaving both at 0, so paint's position is the frame's top-left.
     */
    private void setRefPixel(int x, int y) {
        sprite.defineReferencePixel(x, y);
        refX = x;
        refY = y;
    }

    public AnimatedSprite(String filename, int _startY, int _startX, int _frameWidth, int _frameHeight) {
        load(filename, _startY, _startX, _frameWidth, _frameHeight);
    }

    /**
     * Codes 0 to 3 pick a quarter-turn rotation; other values leave the transform alone. This
     * replaces any mirror set by setFlipped, and setFlipped likewise replaces any rotation.
     */
    public final void setTransform(int type) {
        switch (type) {
            case 0:
                sprite.setTransform(Sprite.TRANS_NONE);
                break;

            case 1:
                sprite.setTransform(Sprite.TRANS_ROT90);
                break;

            case 2:
                sprite.setTransform(Sprite.TRANS_ROT180);
                break;

            case 3:
                sprite.setTransform(Sprite.TRANS_ROT270);
                break;
        }
    }

    public final void setFlipped(boolean b) {
        flipped = b;
        if (flipped) {
            sprite.setTransform(Sprite.TRANS_MIRROR);
        } else {
            sprite.setTransform(Sprite.TRANS_NONE);
        }
    }

    public final void setSequence(int s) {
        if (s == sequence) {
            return;
        }

        sequence = s;
        step = 0;
        setFrame(0);
    }

    public final void setFrame(int s) {
        try {
            if (sequences == null) {
                frame = s;
                step = s;
            } else {
                frame = sequences[sequence][s];
                step = s;
            }
        } catch (Exception ex) {
            if (sequences == null) {
                step = 0;
                frame = 0;
            } else {
                step = 0;
                frame = sequences[sequence][0];
            }
        }
    }

    public final void nextFrame() {
        if (sequences == null) {
            return;
        }

        step++;

        // Wraps to the row's start: with a row {2,3,4}, step runs 0,1,2 then back to 0, drawing
        // frames 2,3,4,2.
        if (step >= sequences[sequence].length) {
            setFrame(0);
        } else {
            setFrame(step);
        }
    }

    public final void paint(Graphics g, int screenPosX, int screenPosY) {
        // The frame's box starts at screenPosX - refX and screenPosY - refY. With screenPosX 100,
        // refX 8 and frameWidth 16 it spans 92 to 108 and is skipped only if wholly off screen.
        if ((screenPosX - refX) > GameResources.screenWidth) {
            return;
        }
        if ((screenPosY - refY) > GameResources.screenHeight) {
            return;
        }
        if ((screenPosX - refX + frameWidth) < 0) {
            return;
        }
        if ((screenPosY - refY + frameHeight) < 0) {
            return;
        }

        sprite.setFrame(frame);
        sprite.setRefPixelPosition(screenPosX, screenPosY);
        sprite.paint(g);
    }

}
