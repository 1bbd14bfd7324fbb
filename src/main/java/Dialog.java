import javax.microedition.lcdui.Graphics;

/**
 * Plays the frames of a sprite one after another at a position. The animation is finished once
 * its last frame has shown; flag 0x100000 holds the last frame instead of looping.
 */
public final class Dialog {
    /** Milliseconds each frame stays on screen. */
    static final int FRAME_TIME = 100;

    FontData sprite;
    int x;
    int y;
    int flags;
    int state;
    int frame;
    int frameTimer;

    Dialog(FontData sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
        state = 1;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Restarts the animation in the given state.
     */
    void setAnimation(int state) {
        this.state = state;
        frame = 0;
        frameTimer = 0;
    }

    /**
     * Advances the frame by the time of the last game frame.
     */
    void update() {
        frameTimer += GameCanvas.frameDelta;
        while (frameTimer >= FRAME_TIME && !isFinished()) {
            frameTimer -= FRAME_TIME;
            frame++;
            if (frame >= sprite.frameCount && (flags & 0x100000) == 0) {
                frame = 0;
            }
        }
    }

    boolean isFinished() {
        return sprite == null || frame >= sprite.frameCount - 1 && (flags & 0x100000) != 0;
    }

    /**
     * Draws the current frame centred on the position.
     */
    void draw(Graphics g) {
        if (sprite != null) {
            int shown = frame < sprite.frameCount ? frame : sprite.frameCount - 1;
            sprite.drawFrame(g, shown, x - (sprite.frameWidth(shown) >> 1), y - (sprite.frameHeight(shown) >> 1), 0);
        }
    }
}
