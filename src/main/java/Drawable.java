import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite asset: per animation its frame count, ticks per frame and three boxes (body, hit and
 * whole frame) relative to the feet. The art is missing, so drawing fills the body box as a plain
 * rectangle, mirrored by flag bit 0.
 *
 * Data: /sprite{asset}.txt, one line per animation "anim frames ticks" followed by the body, hit
 * and whole boxes as "left top right bottom"; the animation "*" applies to every one not listed.
 * An optional last number names the one frame that carries the hit box: it lasts one tick, so a
 * strike lands once, and the other frames have none.
 * A missing resource leaves the default below.
 */
public class Drawable {

    // the row of each animation: frames, ticks, body[4], hit[4], whole[4], hit frame (-1: all)
    private static final short[] DEFAULT = {4, 3, -8, -16, 8, 0, -10, -14, 10, -2, -12, -20, 12, 0, -1};

    private short[] fallback = DEFAULT;
    private short[][] rows = new short[0][];
    private int color = 0x808080;
    public int spriteIndex;

    public Drawable() {
    }

    Drawable(int asset) {
        // The sum is masked to 24 bits, so each asset gets its own tint. Asset 1 gives 0x404040 +
        // 0x1f3b5 = 0x4233F5.
        color = 0x404040 + asset * 0x1f3b5 & 0xffffff;
        InputStream in = Drawable.class.getResourceAsStream("/sprite" + asset + ".txt");
        if (in == null) {
            return;
        }
        String[] lines = GameEngine.readLines(in);
        for (int i = 0; i < lines.length; i++) {
            String[] cols = GameEngine.split(lines[i]);
            // A line needs the animation plus 14 numbers (frames, ticks and three boxes); a
            // shorter line is skipped.
            if (cols.length < 15) {
                continue;
            }
            short[] row = new short[15];
            // Stays -1 when the line has no hit-frame column, so every frame keeps the hit box.
            row[14] = -1;
            // Column k + 1 fills cell k; columns past the hit frame are ignored.
            for (int k = 0; k < 15 && k + 1 < cols.length; k++) {
                row[k] = Short.parseShort(cols[k + 1]);
            }
            if (cols[0].equals("*")) {
                fallback = row;
                continue;
            }
            int anim = Integer.parseInt(cols[0]);
            // The table grows to exactly anim + 1 slots. The gaps stay null, and row() sends them
            // to the "*" row.
            if (anim >= rows.length) {
                short[][] grown = new short[anim + 1][];
                System.arraycopy(rows, 0, grown, 0, rows.length);
                rows = grown;
            }
            // A later line for the same animation replaces the earlier one.
            rows[anim] = row;
        }
    }

    private short[] row(int anim) {
        if (anim >= 0 && anim < rows.length && rows[anim] != null) {
            return rows[anim];
        }
        return fallback;
    }

    public int frameCount(int anim) {
        return row(anim)[0];
    }

    public int frameTicks(int anim, int frame) {
        short[] r = row(anim);
        // Without a hit frame, r[14] is -1, which a frame counted from 0 never matches.
        return r[14] == frame ? 1 : r[1];
    }

    /**
     * Box 0 is the body, 1 the hit box and -1 the whole frame; bit 0 of flags mirrors it.
     */
    public void fillBounds(int[] box, int anim, int frame, int boxIdx, int flags, int offX, int offY) {
        short[] r = row(anim);
        // Any index other than 0 or 1 reads the whole-frame box.
        int at = boxIdx == 0 ? 2 : boxIdx == 1 ? 6 : 10;
        if (boxIdx == 1 && r[14] >= 0 && r[14] != frame) {
            // no hit box: its left and right edges meet
            box[0] = box[2] = -offX;
            box[1] = box[3] = -offY;
            return;
        }
        // Mirroring swaps and negates the edges: left -4 and right 10 become left -10 and right 4.
        if ((flags & 1) != 0) {
            box[0] = -r[at + 2];
            box[2] = -r[at];
        } else {
            box[0] = r[at];
            box[2] = r[at + 2];
        }
        box[1] = r[at + 1];
        box[3] = r[at + 3];
        box[0] -= offX;
        box[2] -= offX;
        box[1] -= offY;
        box[3] -= offY;
    }

    public void fillSprite(int[] box, int anim, int flags) {
        fillBounds(box, anim, 0, 0, flags, 0, 0);
    }

    public void fillFrame(int[] box, int anim, int boxIdx, int flags, int offX, int offY) {
        fillBounds(box, anim, 0, boxIdx, flags, offX, offY);
    }

    /**
     * Draws at the world point (x, y) less the view offset, the origin at the feet.
     */
    public void draw(Graphics g, int anim, int frame, int x, int y, int flags, int offX, int offY) {
        if (g == null) {
            return;
        }
        int[] box = new int[4];
        // Passing offX - x places the box on screen. Feet at x 400 with the view at 320 put a body
        // edge of -8 at 72.
        fillBounds(box, anim, frame, 0, flags, offX - x, offY - y);
        // Any nonzero spriteIndex draws in the alternate tint.
        g.setColor(spriteIndex == 0 ? color : color ^ 0x303030);
        // At least one pixel each way, so an empty box still shows.
        g.fillRect(box[0], box[1], Math.max(1, box[2] - box[0]), Math.max(1, box[3] - box[1]));
    }

    public void drawState(Graphics g, int anim, int x, int y, int flags) {
        draw(g, anim, 0, x, y, flags, GameEngine.cameraX, GameEngine.cameraY);
    }

    public void drawFrame(Graphics g, int anim, int x, int y, int flags, int offX, int offY) {
        draw(g, anim, 0, x, y, flags, offX, offY);
    }
}
