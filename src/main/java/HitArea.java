/**
 * Describes a rectangle tagged with a kind and an extra value, which is 0 unless one is given.
 * contains tests whether a point lies strictly inside, so with x=10 and width=5 only xx from 11 to
 * 14 passes.
 */
final class HitArea {
    public int x, y, width, height;
    public int kind;
    public int extra;

    HitArea(int sx, int sy, int sw, int sh, int sType) {
        x = sx;
        y = sy;
        height = sh;
        width = sw;
        kind = sType;
        extra = 0;
    }

    HitArea(int sx, int sy, int sw, int sh, int sType, int sExtra) {
        x = sx;
        y = sy;
        height = sh;
        width = sw;
        kind = sType;
        extra = sExtra;
    }

    // Points on the border are treated as outside.
    public final boolean contains(int xx, int yy) {
        if (xx <= x || xx >= x + width || yy <= y || yy >= y + height)
        {
            return false;
        }
        return true;
    }
}
