/*
 * Keeps an inclusive range start..end with a marker and a stored length. The setters recompute
 * length as the absolute gap plus one, so setting start 5 and then end 3 gives 3.
 */
package tuba.tools.diff;

import java.io.Serializable;

public abstract class DiffBlock implements Serializable,ByteSource {

    private long start;
    private long end;
    private long marker;
    private long length;

    public void reset(){
        this.start = this.end = this.length = 0;
    }

    public DiffBlock(){
        reset();
    }

    public DiffBlock(long st, long en,long marker){
        setStart(st);
        setEnd(en);
        setMarker(marker);
        // Replaces the setters' result: a ByteBlock with empty data passes end = start - 1, which
        // gives 0 here rather than 2.
        length = en-st+1;
    }

    public long getLength() {
        return length;
    }

    public void setEnd(long end) {
        this.end = end;
        length = Math.abs(end-start)+1;
    }

    public long getEnd() {
        return end;
    }

    public void setStart(long start) {
        this.start = start;
        length = Math.abs(end-start)+1;
    }

    public long getStart() {
        return start;
    }

    public void setMarker(long marker) {
        this.marker = marker;
    }

    public long getMarker() {
        return marker;
    }
}
