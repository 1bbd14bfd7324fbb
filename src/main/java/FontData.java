import javax.microedition.lcdui.Graphics;

/**
 * A sprite or a font read from a pack segment. The art is a placeholder: every frame is a plain
 * flat-colour rectangle. A font is a sprite whose frames are the glyphs of the characters 32 to
 * 126, glyph 0 being the space.
 *
 * Segment layout (little-endian): byte kind (0 sprite, 1 font); for a font, bytes line height,
 * space width, character spacing and line spacing; then a short group count and, per group, a
 * short frame count, short width, short height and three colour bytes (RGB).
 */
public final class FontData {
    /** Height of the text measured by the last GameUtil.measureText call. */
    static int measuredHeight;

    int frameCount;
    /** The palette frames are drawn with; a font's palette is its text colour. */
    int paletteIndex;
    int[] frameWidths;
    int[] frameHeights;
    int[] frameColours;
    int lineSpacing;
    byte[] lineHeights = new byte[1];
    byte[] spaceWidths = new byte[1];
    int[] charSpacing = new int[2];

    static void init() {
        measuredHeight = 0;
    }

    /**
     * Glyph index of a character: characters 32 to 126 map to 0 to 94, anything else to '?'.
     */
    static byte charToGlyph(int character) {
        if (character < 32 || character > 126) {
            character = '?';
        }
        return (byte) (character - 32);
    }

    /**
     * Reads the segment that starts at offset.
     */
    void load(byte[] data, int offset) {
        int kind = data[offset++];
        if (kind == 1) {
            lineHeights[0] = data[offset++];
            spaceWidths[0] = data[offset++];
            charSpacing[1] = data[offset++];
            lineSpacing = data[offset++];
        }
        int groups = (data[offset++] & 0xff) | (data[offset++] & 0xff) << 8;
        int start = offset;
        for (int i = 0; i < groups; i++) {
            frameCount += (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
            offset += 9;
        }
        frameWidths = new int[frameCount];
        frameHeights = new int[frameCount];
        frameColours = new int[frameCount];
        int frame = 0;
        offset = start;
        for (int i = 0; i < groups; i++) {
            int count = (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
            for (int j = 0; j < count; j++, frame++) {
                frameWidths[frame] = (data[offset + 2] & 0xff) | (data[offset + 3] & 0xff) << 8;
                frameHeights[frame] = (data[offset + 4] & 0xff) | (data[offset + 5] & 0xff) << 8;
                frameColours[frame] = (data[offset + 6] & 0xff) << 16 | (data[offset + 7] & 0xff) << 8 | data[offset + 8] & 0xff;
            }
            offset += 9;
        }
    }

    /**
     * Flat-colour frames need no decoding, so preparing a frame only checks that it exists.
     */
    boolean prepareFrame(int frame, int flags, int x, int y) {
        return frame >= 0 && frame < frameCount;
    }

    boolean prepareFrameWith(int frame, int flags, int x, int y, FontData palette) {
        return prepareFrame(frame, flags, x, y);
    }

    void finishLoad() {
    }

    void release() {
        frameWidths = null;
        frameHeights = null;
        frameColours = null;
        frameCount = 0;
    }

    void setPalette(int palette) {
        paletteIndex = palette;
    }

    int frameWidth(int frame) {
        return frame >= 0 && frame < frameCount ? frameWidths[frame] : 0;
    }

    int frameHeight(int frame) {
        return frame >= 0 && frame < frameCount ? frameHeights[frame] : 0;
    }

    int getHeight() {
        return lineHeights[0] & 0xff;
    }

    /**
     * Fills rect with the frame's left, top, right and bottom.
     */
    void getFrameRect(int[] rect, int frame, byte x, byte y, int flags) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + frameWidth(frame);
        rect[3] = y + frameHeight(frame);
    }

    /**
     * Draws a frame with its top-left corner at (x, y), in its colour shifted by the palette.
     */
    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        if (frame < 0 || frame >= frameCount) {
            return;
        }
        g.setColor(frameColours[frame] ^ paletteIndex * 0x5a3c1e & 0xffffff);
        g.fillRect(x, y, frameWidths[frame], frameHeights[frame]);
    }

    /**
     * Draws a box in colour 0xAARRGGBB, filled or as an outline; alpha 0 draws nothing.
     */
    static void drawBox(Graphics g, int x, int y, int width, int height, int colour, boolean filled) {
        if ((colour & 0xff000000) == 0) {
            return;
        }
        g.setColor(colour & 0xffffff);
        if (filled) {
            g.fillRect(x, y, width, height);
        } else {
            g.drawRect(x, y, width - 1, height - 1);
        }
    }

    static void fillArea(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    static void clipArea(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }
}
