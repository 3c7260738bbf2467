/**
 * Holds the state of one layer run: the source it follows, its origin, the offsets and scales that
 * transform layers write through setValue, the play position, spawn countdowns and rows of random
 * parameters. reset puts every field back to its default so the same context can start a new run.
 */
public final class RenderContext
{
    public RenderContext() {}

    public final void reset()
    {
        layer = null;
        position = 0;
        source = null;
        GameEngine.zeroVector(origin);
        GameEngine.zeroVector(scratch);
        GameEngine.zeroVector(offsets);
        scales[0] = scales[1] = scales[2] = 65536;
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
        for (int r = 0; r < counterRows.length; r++) {
            for (int c = 0; c < counterRows[r].length; c++) {
                counterRows[r][c] = 0;
            }
        }
    }

    /**
     * The source may be null, a MapObject whose pos is returned, or an int[] used as is; any other
     * type fails the cast.
     */
    public final int[] getSourceArray()
    {
        if (null == source) {
            return GameEngine.zeroPosition;
        } else if (source instanceof MapObject) {
            MapObject obj = (MapObject) source;
            return obj.pos;
        } else {
            return (int[]) source;
        }
    }

    public final void setValue(int action, int value)
    {
        // Codes 1 to 3 set the x, y and z offset and 4 to 6 set the scales. Any other code, such
        // as 0, is ignored, which lets a transform drive a single axis.
        switch (action) {
            case 1:
                offsets[0] = value;
                break;
            case 2:
                offsets[1] = value;
                break;
            case 3:
                offsets[2] = value;
                break;
            case 4:
                scales[0] = value;
                break;
            case 5:
                scales[1] = value;
                break;
            case 6:
                scales[2] = value;
                break;
        }
    }

    public SpriteLayer layer;
    public int position;
    public Object source;
    public int[] offsets = new int[3];
    public int[] origin = new int[3];
    public int[] scratch = new int[3];
    public int[] counters = new int[8];
    public int[][] counterRows = new int[8][4];
    public int[] scales = new int[3];
}
