import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Level
{
    // in 1024-unit columns
    private final int width;
    public final Vector summons;

    /**
     * Reads the width in columns and the summon points, each a column and a row.
     */
    public Level(final DataInputStream dis) throws IOException
    {
        // A signed byte, so at most 127 columns.
        this.width = dis.readByte();
        final int count = dis.readShort();
        this.summons = new Vector(count);
        for (int i = 0; i < count; ++i)
        {
            final int column = dis.readShort();
            final int row = dis.readShort();
            // Summons sit at the middle of their column and the top of their row. For example,
            // column 3, row 5 gives (3584, 5120).
            this.summons.addElement(new Summon((column << 10) + 512, row << 10));
        }
    }

    public int getWidth()
    {
        return this.width;
    }
}
