package tuba.tools.diff;

/**
 * A range of positions with no data, such as a selection or a search match.
 */
public class PlainBlock extends DiffBlock {

    public PlainBlock() {
        super();
    }

    public PlainBlock(long start, long end) {
        super(start, end, 0);
    }

    @Override
    public byte[] toBytes() {
        return new byte[0];
    }
}
