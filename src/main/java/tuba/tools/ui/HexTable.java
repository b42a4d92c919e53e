/*
 * Draws a scrollable hex dump on an Android View, reading bytes through a DataProvider from
 * dataPointer onward: each row has an offset header from the unedited source, `columns` hex cells
 * and an ASCII strip. layoutGrid, run from onMeasure and after each zoom, sets the cell metrics
 * that onDraw, offsetAt and pointForOffset all share, so it must run before drawing or
 * hit-testing. onTouchEvent handles pinch zoom, drags on the right-edge scrollbar and the paste or
 * fill done when the finger lifts, then passes each event to a GestureDetector whose callbacks
 * scroll, fling, tap and long-press. The `mode` field chooses what drags and taps do: move the
 * start or end of the marked section, place an insertion cursor, or scroll. Marker and cursor
 * positions go to an optional HexView container, and the static clipboard is shared by every
 * instance.
 */
package tuba.tools.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.HashMap;

import tuba.tools.filechooser.ByteUtils;
import tuba.tools.diff.DataProvider;
import tuba.tools.diff.PlainBlock;

/**
 * Listens to its own gestures: the GestureDetector built in the constructor calls back into
 * onDown, onScroll, onFling, onSingleTapUp and onLongPress.
 */
public class HexTable extends View implements GestureDetector.OnGestureListener {
	public interface ByteClickListener {
		/**
		 * bytePos is the absolute byte offset and position is the cell index counted from the
		 * first cell on screen; both come from onSingleTapUp.
		 */
		void onByteClick(View v, long bytePos, int position);
	}

	public interface ZoomListener {
		/**
		 * Called with the clamped column count after each pinch step.
		 */
		void onZoom(int columns);
	}

	public interface ScrollListener {
		/**
		 * Called after every one-row scroll attempt and every scrollbar move, even when
		 * dataPointer did not change.
		 */
		void onScroll(long currentPosition);
	}

	public interface SelectionListener {
		/**
		 * Fired on every selection drag event, whether or not an end moved.
		 */
		void onSelectionChange(View v, long startByte, long endByte);
	}

	/**
	 * Parcelable snapshot of the scroll, zoom and selection state; the Parcel constructor must
	 * read fields in exactly the order writeToParcel writes them.
	 */
	static class TableState extends View.BaseSavedState {
		int touchMode;
		float scrollbarY;
		float pinchDistance;
		int scrollRemainder;
		PlainBlock markedSection;
		long dataPointer;
		long cursor;
		int stateFlag;

		TableState(Parcelable superState) {
			super(superState);
		}

		private TableState(Parcel in) {
			super(in);
			touchMode = in.readInt();
			scrollbarY = in.readFloat();
			pinchDistance = in.readFloat();
			dataPointer=in.readLong();
			scrollRemainder=in.readInt();
			// PlainBlock travels as a Serializable and is cast back here.
			markedSection = (PlainBlock) in.readSerializable();
			cursor=in.readLong();
			stateFlag=in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(touchMode);
			out.writeFloat(scrollbarY);
			out.writeFloat(pinchDistance);
			out.writeLong(dataPointer);
			out.writeInt(scrollRemainder);
			out.writeSerializable(markedSection);
			out.writeLong(cursor);
			out.writeInt(stateFlag);
		}

		/**
		 * Android finds this factory by the field name CREATOR when it rebuilds the saved state.
		 */
		public static final Parcelable.Creator<TableState> CREATOR = new Parcelable.Creator<TableState>() {
			public TableState createFromParcel(Parcel in) {
				return new TableState(in);
			}

			public TableState[] newArray(int size) {
				return new TableState[size];
			}
		};
	}

	/**
	 * Also the prefix of the preference key that stores the column count.
	 */
	public static final String TAG = HexTable.class.getName();

	/**
	 * May be null; drawing and most gesture handlers check for that first.
	 */
	private DataProvider provider;
	/**
	 * Set by layoutGrid from the view height and capped at 128 by setRows.
	 */
	private int rows;
	/**
	 * Kept within 4..24 by setColumns.
	 */
	private int columns;

	private Paint textPaint;
	private Paint valuePaint;
	private Paint gridPaint;
	private Paint emptyPaint;
	private Paint cursorPaint;
	private Paint highlightPaint;

	/**
	 * Finger y while dragging the scrollbar; onDraw draws the drag indicator here.
	 */
	private float scrollbarY = 0;
	private Paint scrollbarPaint;
	private int scrollbarWidth;

	private int zoomStripWidth;
	private Paint zoomPaint;
	/**
	 * Zero means no pinch baseline yet; reset when the finger lifts.
	 */
	private float pinchDistance = 0;
	/**
	 * A touch that lands within this many pixels of the right edge starts a scrollbar drag.
	 */
	private int zoomEdgeWidth;

	/**
	 * x of the first hex column, leaving room for the 8-character offset header.
	 */
	private int firstColumnOffset;
	private int halfCharWidth;
	/**
	 * Distance from a row's top to its text baseline; offsetAt subtracts it from y.
	 */
	private int baselineOffset;

	private int rowHeight;
	private int charWidth;
	private int columnWidth;

	/**
	 * Gesture state for scroll, pinch or scrollbar drag, separate from the editing `mode` below.
	 */
	private int touchMode = MODE_SCROLL;
	private static final int MODE_SCROLL = 0;
	private static final int MODE_ZOOM = 1;
	private static final int MODE_SCROLLBAR = 2;

	/**
	 * One Paint per highlight color, so onDraw does not create a Paint for every cell.
	 */
	private HashMap<Integer, Paint> paintCache = new HashMap<Integer, Paint>();
	private GestureDetector gestureDetector;
	private FlingRunnable flingRunnable;

	/**
	 * Absolute offset of the top-left cell; seek and the scrollbar drag snap it to a row start.
	 */
	private volatile long dataPointer = 0;
	/**
	 * Vertical drag distance gathered until it passes 25 px either way, which then scrolls one
	 * row.
	 */
	private int scrollRemainder = 0;
	private ByteClickListener byteClickListener;
	private ScrollListener scrollListener;
	private SelectionListener selectionListener;
	private ZoomListener zoomListener;

	/**
	 * Editing state; the constants are bit values, but every check compares with ==, so one mode
	 * is active at a time.
	 */
	private int mode = 0;
	protected static final int MODE_MARK_BLOCK_START = 1;
	protected static final int MODE_MARK_BLOCK_END = 2;
	protected static final int MODE_MARK_SINGLE_BYTE = 4;
	protected static final int MODE_MARK_BYTE_FILL = 8;

	/**
	 * Reused for each row's ASCII text and emptied after the row is drawn.
	 */
	private StringBuilder asciiBuffer = new StringBuilder();
	private PlainBlock markedSection = new PlainBlock();
	/**
	 * A second range set from outside, highlighted the same way as markedSection.
	 */
	private PlainBlock editSelection = new PlainBlock();
	/**
	 * Offset between the finger and the marker it drags, applied by extendSelection.
	 */
	private Point markerOffset;
	private int stateFlag;
	private static byte[] clipboard;
	private HexView container;
	/**
	 * Insertion point for paste and fill, set by dragging in those modes or by setPastAfter.
	 */
	private long cursor;
	/**
	 * True when the finger is right of the hex cells; the cursor is then drawn at the right edge
	 * of the byte before it.
	 */
	private boolean rightSide;
	private int fillDataSize;
	private byte fillValue;

	/**
	 * Builds all paints, sizes the scrollbar, zoom strip and edge from dp values, and restores the
	 * saved column count; rows stay 0 until layoutGrid runs.
	 */
	public HexTable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		// Only the density is used, to scale the cursor line width.
		display.getMetrics(metrics);

		this.gestureDetector = new GestureDetector(context, this);

		this.valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		valuePaint.setColor(Color.GREEN);
		valuePaint.setTypeface(Typeface.MONOSPACE);

		this.highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		highlightPaint.setColor(Color.rgb(102, 0, 102));

		this.emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		emptyPaint.setColor(Color.GRAY);
		emptyPaint.setTypeface(Typeface.MONOSPACE);

		this.gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gridPaint.setColor(Color.GRAY);

		scrollbarWidth = (int) ByteUtils.dpToPx(8, context);
		this.scrollbarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		scrollbarPaint.setColor(Color.GREEN);
		scrollbarPaint.setStrokeWidth(scrollbarWidth);

		zoomStripWidth = (int) ByteUtils.dpToPx(32, context);
		this.zoomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		zoomPaint.setColor(Color.GREEN);
		zoomPaint.setStrokeWidth(zoomStripWidth);
		zoomEdgeWidth = (int) ByteUtils.dpToPx(40, context);

		this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(Typeface.MONOSPACE);

		this.cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		cursorPaint.setColor(Color.GRAY);
		cursorPaint.setStrokeWidth(5 * metrics.density);

		// Reads the value setZoomColumns stores, defaulting to 8, then clamps it through
		// setColumns.
		int zoom = PreferenceManager.getDefaultSharedPreferences(getContext())
				.getInt(TAG + ".columns", 8);
		setColumns(zoom);
	}

	public ZoomListener getOnZoomListener() {
		return zoomListener;
	}

	public void setOnZoomListener(ZoomListener zoomListener) {
		this.zoomListener = zoomListener;
	}

	public SelectionListener getOnSelectionChangeListener() {
		return selectionListener;
	}

	public void setOnSelectionChangeListener(
			SelectionListener onSelectionChangeListener) {
		this.selectionListener = onSelectionChangeListener;
	}

	public ScrollListener getOnScrollListener() {
		return scrollListener;
	}

	public void setOnScrollListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public int getFillDataSize() {
		return fillDataSize;
	}

	public void setFillDataSize(int fillDataSize) {
		this.fillDataSize = fillDataSize;
	}

	/**
	 * Does not redraw; setProvider invalidates right after calling it.
	 */
	public void resetPosition() {
		dataPointer = 0;
	}

	public boolean hasMarkedSection() {
		return markedSection.getLength() != 0;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean hasClipboard() {
		return clipboard != null;
	}

	public PlainBlock getMarkedSection() {
		return markedSection;
	}

	/**
	 * Copies the ends into the existing block, so later changes to the argument do not move the
	 * selection.
	 */
	public void setMarkedSection(PlainBlock markedSection) {
		this.markedSection.setStart(markedSection.getStart());
		this.markedSection.setEnd(markedSection.getEnd());
	}

	public void setEditSelection(PlainBlock editSelection) {
		this.editSelection.setStart(editSelection.getStart());
		this.editSelection.setEnd(editSelection.getEnd());
	}

	/**
	 * Looks up the cached Paint for a color and creates it on first use.
	 */
	private Paint paintForColor(int color) {
		Paint paint = paintCache.get(color);
		if (paint == null) {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(color);
			paintCache.put(color, paint);
		}
		return paint;
	}

	/**
	 * Replaces the static clipboard with the marked bytes read one at a time from the provider,
	 * then leaves marking mode and clears the selection; an empty selection, or a length that
	 * casts to a negative int, returns false with nothing copied.
	 */
	public boolean copySelectionToClipboard() {
		if (!hasMarkedSection())
			return false;
		int length = (int) markedSection.getLength();
		if (length < 0) {
			return false;
		}
		clipboard = new byte[length];
		for (int i = 0; i < markedSection.getLength(); i++) {
			clipboard[i] = provider.byteAt(markedSection.getStart() + i);
		}

		this.mode = 0;
		clearMarkedSection();
		invalidate();
		return true;
	}

	public long getDataPointer() {
		return dataPointer;
	}

	public void deleteSelection() {
		long start = 0;
		long end = 0;
		// Puts the lower offset first, so a section whose ends are stored in either order is
		// passed to patchRange as (low, high).
		if (markedSection.getStart() < markedSection.getEnd()) {
			start = markedSection.getStart();
			end = markedSection.getEnd();
		} else {
			start = markedSection.getEnd();
			end = markedSection.getStart();
		}
		provider.patchRange(start, end);
		this.mode = 0;
		clearMarkedSection();
		invalidate();
	}

	/**
	 * Writes `length` copies of value starting at start; a negative length throws
	 * NegativeArraySizeException before anything is written.
	 */
	public void fillRange(long start, int length, byte value) {
		byte[] bytes = new byte[length];
		Arrays.fill(bytes, value);
		provider.writeBytes(start, bytes);
		this.mode = 0;
		clearMarkedSection();
		invalidate();
	}

	/**
	 * With an empty clipboard nothing is written, but mode and selection are still reset.
	 */
	public void pasteClipboard(long start) {
		if (clipboard != null) {
			provider.writeBytes(start, clipboard);
		}
		this.mode = 0;
		clearMarkedSection();
		invalidate();
	}

	public HexTable(Context context) {
		this(context, null);
	}

	public HexTable(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Fits columns*4+9 character cells across the width: the 8.5-character header and, per column,
	 * two hex digits, a gap and one ASCII character.
	 */
	public void layoutGrid(int width, int height) {
		// Integer division happens before the float conversion: width 1080 with 8 columns gives
		// 1080/41 = 26.0.
		float cellWidth = width / (columns * 4 + 9);
		float textSize = 6;
		// Grows the text size from 6 until one '0' is at least cellWidth wide.
		while (true) {
			textPaint.setTextSize(textSize);
			if (textPaint.measureText("0") >= cellWidth) {
				break;
			}
			textSize++;
		}
		// Only the value and empty paints get one size larger; textPaint keeps the loop's size,
		// and charWidth is measured with it.
		textSize++;
		valuePaint.setTextSize(textSize);
		emptyPaint.setTextSize(textSize);

		charWidth = (int) this.textPaint.measureText("0");
		int charWidth = this.charWidth;
		firstColumnOffset = (int) (charWidth * 8 + charWidth / 2f);
		rowHeight = (int) (textSize + charWidth);
		columnWidth = (int) (cellWidth * 2 + charWidth);
		halfCharWidth = charWidth / 2;
		baselineOffset = charWidth * 2;
		// If textSize is 44 and charWidth 26, rowHeight is 70 and baselineOffset 52, so a 1800 px
		// height gives (1800-52)/70 = 24 rows.
		setRows((height - baselineOffset) / rowHeight);
	}

	public DataProvider getProvider() {
		return provider;
	}

	public void setProvider(DataProvider provider) {
		this.provider = provider;
		resetPosition();

		invalidate();
	}

	public void setRows(int rows) {
		// Caps rows at 128; there is no lower bound.
		if (rows > 128) {
			this.rows = 128;
		} else {
			this.rows = rows;
		}
	}

	/**
	 * Clamps into 4..24, so pinch steps of 4 from the default 8 visit 4, 8, 12 and so on up to 24.
	 */
	public void setColumns(int columns) {
		if (columns > 24) {
			this.columns = 24;
		} else if (columns < 4) {
			this.columns = 4;
		} else {
			this.columns = columns;
		}
	}

	public int getRows() {
		return rows;
	}

	public int getColumns() {
		return columns;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		// Re-derives every grid metric each time the view is measured.
		layoutGrid(width, height);
	}

	/**
	 * Hides the container's markers, empties the section and also leaves any marking mode.
	 */
	public void clearMarkedSection() {
		if (container != null) {
			container.hideMarkers();
		}
		markedSection.reset();
		mode = 0;
	}

	public void clearEditSelection() {
		editSelection.reset();
	}

	/**
	 * markerOffset corrects for where the finger holds the marker. The end marker stands at its
	 * cell's right edge (see drawMarkedSection), so a column width is taken off too. The end may
	 * never move before the start, and the start may never move after the end.
	 */
	private void extendSelection(float x, float y, boolean right) {
		if (markerOffset != null) {
			if (right) {
				x -= markerOffset.x + columnWidth;
			} else {
				x += markerOffset.x;
			}
			y -= markerOffset.y;
		}
		// offsetAt returns a cell index relative to dataPointer, or -1 left or right of the hex
		// area.
		int pos = offsetAt(x, y);
		long bytePos = dataPointer + pos;
		if (right && bytePos != markedSection.getEnd()) {
			if (bytePos < provider.size() && bytePos >= markedSection.getStart()) {
				markedSection.setEnd(bytePos);

				// A drag within two rows of the bottom or top scrolls one row so the selection can
				// grow past the screen: with 24 rows and 8 columns, pos 176 is row 22, which is at
				// or past 24-2, so it scrolls forward.
				if (pos / columns >= rows - 2) {
					scrollForward();
				} else if (pos / columns <= 2) {
					scrollBackward();
				}
			}
		} else if (!right && bytePos != markedSection.getStart()) {
			if (bytePos >= 0 && bytePos <= markedSection.getEnd()) {
				markedSection.setStart(bytePos);

				if (pos / columns >= rows - 2) {
					scrollForward();
				} else if (pos / columns <= 2) {
					scrollBackward();
				}
			}
		}

		if (selectionListener != null) {
			selectionListener.onSelectionChange(this,
					markedSection.getStart(), markedSection.getEnd());
		}
	}

	/**
	 * Copies the range into markedSection and notifies the selection listener at once.
	 */
	public void setSelection(final long startPos, final long endPos) {
		this.setMarkedSection(new PlainBlock(startPos, endPos));
		if (selectionListener != null) {
			selectionListener.onSelectionChange(this,
					markedSection.getStart(), markedSection.getEnd());
		}
	}

	/**
	 * Places the container's position marker at the bottom of the cursor cell, then draws a
	 * vertical bar at the cursor's left boundary, or at the previous byte's right edge when
	 * rightSide is set.
	 */
	private void drawCursor(Canvas canvas) {
		if (container != null) {
			long pos = rightSide ? cursor - 1 : cursor;
			Point p = pointForOffset(pos);
			if (p != null) {
				p.y += rowHeight;
				if (rightSide) {
					p.x += columnWidth;
				}
				container.showPosMarker(p);
			} else {
				container.hidePosMarker();
			}
		}

		// With 8 columns, dataPointer 0 and cursor 16, rightSide gives offset 15, column 7 then 8
		// on row 1, i.e. the end of row 1; without it the bar is at column 0 of row 2.
		long offset = (cursor - dataPointer);
		if (rightSide) {
			offset -= 1;
		}
		// offset minus its rounded-down multiple of columns, i.e. the column within the row.
		long start = (offset)
				- (offset / columns * columns);
		long y = offset / columns;
		if (rightSide) {
			start += 1;
		}
		// A cursor above the first visible byte is not drawn.
		if (offset >= 0) {
			float x = firstColumnOffset + start * columnWidth;
			canvas.drawLine(x, y * rowHeight, x, (y + 1) * rowHeight, cursorPaint);
		}
	}

	public void setMarkerOffset(Point pt) {
		this.markerOffset = pt;
	}

	/**
	 * Only positions the container's markers: start at the bottom-left of its cell, end at the
	 * bottom-right of its cell; an end that is off screen is passed as null.
	 */
	private void drawMarkedSection() {
		Point startPoint = pointForOffset(markedSection.getStart());
		Point endPoint = pointForOffset(markedSection.getEnd());
		if (container != null) {
			if (startPoint != null) {
				startPoint.y += rowHeight;
			}
			if (endPoint != null) {
				endPoint.y += rowHeight;
				endPoint.x += columnWidth;
			}
			container.setMarkers(startPoint, endPoint);
		}
	}

	/**
	 * Top-left pixel of a byte's cell, or null outside the screen; diff equal to rows*columns is
	 * accepted because onDraw also draws row `rows`. With 8 columns and dataPointer 64, offset 83
	 * gives diff 19, row 2, column 3.
	 */
	private Point pointForOffset(long offset) {
		long diff = offset - dataPointer;
		if (diff < 0 || diff > rows * columns) {
			return null;
		}
		int y = (int) (diff / columns);
		int x = (int) (diff % columns);
		Point pt = new Point(firstColumnOffset + x * columnWidth, y
				* rowHeight);
		return pt;
	}

	/**
	 * Fills both the hex cell and the matching ASCII character for a byte that lies inside the
	 * selection.
	 */
	private void drawSelectionHighlight(Canvas canvas, PlainBlock selection, int y, int x, long offset) {
		if (selection.getLength() > 0
				&& ByteUtils.inRange(offset, selection.getStart(), selection.getEnd())
				|| selection.getLength() > 0
				&& ByteUtils.inRange(offset, selection.getStart(), selection.getEnd())) {
			int left = firstColumnOffset + x * columnWidth;
			int top = y * rowHeight;
			int right = left + columnWidth;
			int bottom = top + rowHeight;

			canvas.drawRect(left, top, right, bottom, highlightPaint);

			// The ASCII strip starts after the last hex column, one character per column.
			left = firstColumnOffset + (columns * columnWidth)
					+ x * charWidth + halfCharWidth;
			right = left + charWidth;
			canvas.drawRect(left, top, right, bottom, highlightPaint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// (0,0) is top-left
		// Texts are painted on the baseline, you have to add its text height
		// manually.
		for (int i = 0; i <= columns; i += 4) {
			float xpos = firstColumnOffset + i * columnWidth;
			canvas.drawLine(xpos, 0, xpos, canvas.getHeight(), gridPaint);
		}

		// Draws rows 0..rows inclusive, so one extra, possibly partial, row appears at the bottom.
		for (int y = 0; y <= rows; y++) {
			long position = dataPointer + y * columns;
			if (provider != null) {
				String origHeader = null;
				// If the row's first byte is edited, the header shows the original offset of the
				// first unchanged byte, looking up to and including the next row's first byte; if
				// all of those changed, no header is drawn.
				if (!provider.isUnchanged(position)) {
					for (int i = 0; i <= columns; i++) {
						if (provider.isUnchanged(position + i)) {
							origHeader = ByteUtils
									.toPaddedHex(
											provider.toOriginalPosition(position
													+ i),
											4);
							break;
						}
					}
				} else {
					origHeader = ByteUtils.toPaddedHex(
							provider.toOriginalPosition(position), 4);
				}
				if (origHeader != null) {
					canvas.drawText(origHeader, 0, rowHeight * y + baselineOffset, textPaint);
				}
			}
			for (int x = 0; x < columns; x++) {
				long cellPosition = position + x;
				if (provider != null) {
					// Background highlight
					int left = firstColumnOffset + x * columnWidth;
					int top = rowHeight * y;
					int right = left + columnWidth;
					int bottom = top + rowHeight;

					// Background color per cell comes from the provider.
					int highlight = provider.colorAt(cellPosition);
					canvas.drawRect(left, top, right, bottom, paintForColor(highlight));
				}
				drawSelectionHighlight(canvas, markedSection, y, x, cellPosition);
				drawSelectionHighlight(canvas, editSelection, y, x, cellPosition);
				String value;
				// Cells before 0 or past the end show a gray "00" and add nothing to the ASCII
				// strip; a null byte shows as blanks.
				if (provider != null && cellPosition < provider.size() && cellPosition >= 0) {
					Byte v = provider.byteAt(cellPosition);
					char ascii;
					if (v == null) {
						value = "  ";
						ascii = ' ';
					} else {
						value = ByteUtils.byteToHex(v);
						ascii = ByteUtils.byteToChar(v);
					}
					asciiBuffer.append(ascii);
					canvas.drawText(value, firstColumnOffset + x * columnWidth + halfCharWidth, rowHeight * y
							+ baselineOffset, valuePaint);
				} else {
					value = "00";
					canvas.drawText(value, firstColumnOffset + x * columnWidth + halfCharWidth, rowHeight * y
							+ baselineOffset, emptyPaint);
				}
			}
			canvas.drawText(asciiBuffer.toString(), firstColumnOffset + columns * columnWidth + halfCharWidth,
					rowHeight * y + baselineOffset, textPaint);
			asciiBuffer.setLength(0);
		}

		if (provider != null) {
			// The thumb is a short vertical line whose top is at height * dataPointer / size:
			// height 1000, size 4096 and dataPointer 2048 put it at 500; a zero size is treated as
			// 1. While dragging, a horizontal strip at the finger replaces it.
			if (touchMode != MODE_SCROLLBAR) {
				int sx = getWidth() - (scrollbarWidth / 2);
				long totalSize = provider.size();
				if (totalSize == 0) {
					totalSize = 1;
				}
				int y = (int) (((float) getHeight() / totalSize) * dataPointer);
				canvas.drawLine(sx, y, getWidth() - (scrollbarWidth / 2), y + scrollbarWidth * 2, scrollbarPaint);
			} else {
				canvas.drawLine(getWidth() - zoomStripWidth,
						scrollbarY,
						getWidth(),
						scrollbarY,
						zoomPaint);
			}
		}

		// The cursor is shown only in the paste and fill modes.
		if (mode == MODE_MARK_SINGLE_BYTE
				|| mode == MODE_MARK_BYTE_FILL) {
			drawCursor(canvas);
		}
		if (markedSection.getLength() > 0) {
			drawMarkedSection();
		}
	}

	/**
	 * Stores the clamped count so the constructor restores it next time, then relays the grid out
	 * for the current size.
	 */
	public void setZoomColumns(int columns) {
		setColumns(columns);
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
				.putInt(TAG + ".columns", this.columns).commit();
		layoutGrid(getWidth(), getHeight());
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Two or more fingers: the first reading only sets the baseline; after that each change of
		// 30 px or more steps the zoom by 4 columns and becomes the new baseline. From baseline
		// 200, a distance of 240 spreads the fingers, so 8 columns become 4.
		if (event.getPointerCount() >= 2) {
			touchMode = MODE_ZOOM;
			float distance = (float) Math.sqrt(Math.pow(event.getX(1)
					- event.getX(0), 2)
					+ Math.pow(event.getY(1) - event.getY(0), 2));
			if (pinchDistance == 0) {
				pinchDistance = distance;
			} else {
				if (Math.abs(distance - pinchDistance) < 30) {
					return true;
				}
				// Spreading at the minimum 4 columns is ignored; pinching in at 24 still reaches
				// setZoomColumns, which clamps it back to 24.
				if (pinchDistance < distance && columns == 4) {
					// Too small
					return true;
				}
				int change = pinchDistance < distance ? -4 : 4;
				pinchDistance = distance;

				setZoomColumns(columns + change);
				if (zoomListener != null) {
					zoomListener.onZoom(columns);
				}
			}
			// Returns before the GestureDetector, so a pinch does not also scroll.
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float x = event.getX();
			float y = event.getY();
			// A touch at the right edge starts a scrollbar drag, except while either selection end
			// is being moved.
			if (getWidth() - x <= zoomEdgeWidth && mode != MODE_MARK_BLOCK_END
					&& mode != MODE_MARK_BLOCK_START) {
				touchMode = MODE_SCROLLBAR;
				scrollbarY = y;
			}
			// With an empty selection in end-marking mode, touching down starts the section at the
			// touched byte.
			if (mode == MODE_MARK_BLOCK_END) {
				long bytePos = dataPointer + offsetAt(x, y);
				if (bytePos <= provider.size() - 1 && markedSection.getLength() == 0) {
					markedSection.setStart(bytePos);
					markedSection.setEnd(bytePos);
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Lifting the finger commits a pending paste or fill at the cursor, hides the position
			// marker and leaves the mode.
			touchMode = MODE_SCROLL;
			pinchDistance = 0;
			if (mode == MODE_MARK_SINGLE_BYTE) {
				if (container != null) {
					container.hidePosMarker();
				}
				if (cursor >= 0) {
					pasteClipboard(cursor);
				}
				this.mode = 0;
			} else if (mode == MODE_MARK_BYTE_FILL) {
				if (container != null) {
					container.hidePosMarker();
				}
				if (cursor >= 0) {
					fillRange(cursor, fillDataSize, fillValue);
				}
				this.mode = 0;
			}
		}
		// Every single-touch event is redrawn and then passed on to the GestureDetector.
		invalidate();
		return gestureDetector.onTouchEvent(event);
	}

	private int offsetAt(float x, float y) {
		int columnWidth = this.columnWidth;
		int firstColumnOffset = this.firstColumnOffset;
		int columns = this.columns;

		// The right bound allows columns+1 widths, so a touch just past the last column yields
		// index `columns`.
		if (x < firstColumnOffset || x > firstColumnOffset
				+ columnWidth * (columns + 1)) {
			return -1;
		}
		int pos = (int) ((x - firstColumnOffset) / columnWidth);
		int line = (int) ((y - baselineOffset) / rowHeight);
		return pos + line * columns;
	}

	public int getRowHeight() {
		return rowHeight;
	}

	public int getFirstColumnOffset() {
		return firstColumnOffset;
	}

	public void setRowHeight(int rowHeight) {
		this.rowHeight = rowHeight;
	}

	public int getColumnWidth() {
		return columnWidth;
	}

	public void setColumnWidth(int columnWidth) {
		this.columnWidth = columnWidth;
	}

	public byte getFillValue() {
		return fillValue;
	}

	public void setFillValue(byte fillValue) {
		this.fillValue = fillValue;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		if (flingRunnable != null) {
			flingRunnable.stop();
		}
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Flings are ignored while a section is marked, so a selection drag is not turned into a
		// fling.
		if (provider != null) {
			if (markedSection.getLength() == 0) {
				// The fling runs on its own thread and reports through a Handler made here, which
				// handles messages on the looper of the calling thread.
				flingRunnable = new FlingRunnable(new ScrollHandler(this), velocityY);
				Thread t = new Thread(flingRunnable);
				t.start();

				invalidate();
			}
		}
		return true;
	}

	/**
	 * Moves one row down unless the new top would be at or past the end: with size 100 and 8
	 * columns, dataPointer 96 stays at 96.
	 */
	public void scrollForward() {
		if (provider == null) return;
		long newPointer = dataPointer + columns;
		if (newPointer < provider.size()) {
			dataPointer = newPointer;
		}
		if (scrollListener != null) {
			scrollListener.onScroll(dataPointer);
		}
	}

	/**
	 * Moves one row up unless that would go below 0.
	 */
	public void scrollBackward() {
		if (provider == null) return;
		long newPointer = dataPointer - columns;
		if (newPointer >= 0) {
			dataPointer = newPointer;
		}
		if (scrollListener != null) {
			scrollListener.onScroll(dataPointer);
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (provider == null) {
			return true;
		}
		float curX = e2.getX();
		float curY = e2.getY();
		// In marking modes a drag moves one end of the selection.
		if (mode == MODE_MARK_BLOCK_START) {
			extendSelection(curX, curY, false);
		} else if (mode == MODE_MARK_BLOCK_END) {
			extendSelection(curX, curY, true);
		} else if (mode == MODE_MARK_SINGLE_BYTE
				|| mode == MODE_MARK_BYTE_FILL) {
			// The cursor is placed two rows above the touched cell; a negative result keeps the
			// previous cursor.
			int position = offsetAt(curX, curY);
			rightSide = curX > firstColumnOffset + columnWidth * columns;
			long newCursor = position + dataPointer - columns * 2;
			if (newCursor < 0) {
				return true;
			}
			cursor = newCursor;
		} else {
			// A plain drag drops any marked section before scrolling.
			if (markedSection.getLength() != 0) {
				clearMarkedSection();
			}
			if (touchMode == MODE_SCROLLBAR) {
				scrollbarY = curY;
				// Adding zoomEdgeWidth shifts the mapping downward. With height 1000, curY 460, a
				// 40 px edge and size 4096, this gives 500 / 1000 * 4096 = 2048. The result is
				// then clamped to [0, size - 1], as scrollForward never passes the last byte, and
				// snapped down to a row start.
				dataPointer = Math.round((curY + zoomEdgeWidth) / (float) getHeight() * provider.size());
				if (dataPointer < 0) {
					dataPointer = 0;
				} else if (dataPointer > provider.size() - 1) {
					dataPointer = provider.size() - 1;
				}
				dataPointer = dataPointer - (dataPointer % columns);
				if (scrollListener != null) {
					scrollListener.onScroll(dataPointer);
				}
			} else {
				// The limit is checked before the new distance is added, so the event that crosses
				// 25 px only stores it and the next event scrolls and drops its own distance.
				// distanceY is positive when the finger moves up, which scrolls forward.
				if (scrollRemainder > 25) {
					scrollForward();
					scrollRemainder = 0;
				} else if (scrollRemainder < -25) {
					scrollBackward();
					scrollRemainder = 0;
				} else {
					scrollRemainder += distanceY;
				}
			}
		}
		invalidate();
		return true;
	}

	public void setPastAfter(long after) {
		this.cursor = after;
	}

	/**
	 * Adds baselineOffset back because offsetAt subtracts it, so the row is found from the raw y.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (provider == null) {
			return true;
		}
		float x = e.getX();
		float y = e.getY();

		int pos = offsetAt(x, y + baselineOffset);
		long bytePos = dataPointer + pos;

		// In marking modes a tap moves whichever end is closer, or the end it lies beyond: with
		// start 10 and end 20, a tap on 30 sets the end and a tap on 14 sets the start; a tap on
		// 15 is equally far from both and changes nothing.
		if (mode == MODE_MARK_BLOCK_END
				|| mode == MODE_MARK_BLOCK_START) {
			if (bytePos < 0 || bytePos >= provider.size()) {
				return true;
			}
			long startDiff = Math.abs(markedSection.getStart() - bytePos);
			long endDiff = Math.abs(markedSection.getEnd() - bytePos);

			// Offset at end
			if (bytePos > markedSection.getEnd()
					|| endDiff < startDiff) {
				markedSection.setEnd(bytePos);
			}
			// Offset at start
			if (bytePos < markedSection.getStart()
					|| startDiff < endDiff) {
				markedSection.setStart(bytePos);
			}
			invalidate();
			return true;
		}

		mode = 0;
		invalidate();

		// Taps left or right of the hex area report no click.
		if (pos < 0) {
			return true;
		}

		if (byteClickListener != null) {
			byteClickListener.onByteClick(this, bytePos, pos);
		}
		return true;
	}

	public void setOnByteClickListener(ByteClickListener byteClickListener) {
		this.byteClickListener = byteClickListener;
	}

	public void flushProvider() {
		provider.commit();
	}

	public void seek(long to) {
		// Offsets up to and including the size are accepted; with 8 columns, seeking to 100 shows
		// row 96 at the top.
		if (provider != null && to <= provider.size()) {
			to = (to / columns) * columns; // Snap to the start of the row

			provider.byteAt(to);
			dataPointer = to;
			invalidate();
		}
	}

	public String getCurrentPath() {
		return provider.getPath();
	}

	@Override
	public void onLongPress(MotionEvent event) {
		// Long press is ignored during a pinch and for providers that are not editable; otherwise
		// it fires the View's long-click handling and starts an empty section one row above the
		// pressed cell, clamped to 0.
		if (touchMode != MODE_ZOOM) {
			if (provider == null || !provider.isEditable()) {
				return;
			}
			performLongClick();
			int pos = offsetAt(event.getX(), event.getY() + baselineOffset);
			long bytePos = dataPointer + pos;
			bytePos = bytePos - columns;
			if (bytePos < 0) {
				bytePos = 0;
			}
			setMarkedSection(new PlainBlock(bytePos, bytePos));
		}
	}

	public HexView getContainer() {
		return container;
	}

	public void setContainer(HexView container) {
		this.container = container;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		// Do nothing
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		TableState ss = new TableState(superState);
		ss.touchMode = touchMode;
		ss.scrollbarY = scrollbarY;
		ss.pinchDistance = pinchDistance;
		ss.dataPointer = dataPointer;
		ss.scrollRemainder = scrollRemainder;
		// The selection is stored by reference rather than copied.
		ss.markedSection = markedSection;
		ss.cursor = cursor;
		ss.stateFlag = stateFlag;
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// States of another type go straight to the superclass.
		if (!(state instanceof TableState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		TableState ss = (TableState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		touchMode = ss.touchMode;
		scrollbarY = ss.scrollbarY;
		pinchDistance = ss.pinchDistance;
		dataPointer = ss.dataPointer;
		scrollRemainder = ss.scrollRemainder;
		markedSection = ss.markedSection;
		cursor = ss.cursor;
		stateFlag = ss.stateFlag;
	}

	/**
	 * Each message scrolls one row: positive velocity, a downward fling, scrolls back, negative
	 * scrolls forward, and zero only redraws.
	 */
	private static class ScrollHandler extends Handler {
		final HexTable table;

		private ScrollHandler(HexTable table) {
			this.table = table;
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			float velocityY = data.getFloat("velocity");
			if (velocityY > 0) {
				table.scrollBackward();
			} else if (velocityY < 0) {
				table.scrollForward();
			}
			table.invalidate();
		}
	}
}
