/*
 * Hosts a HexTable together with left and right markers, a position marker and a cursor view, all
 * inflated from one layout, and positions them by setting FrameLayout margins. The table is handed
 * this view through setContainer. Touching a marker tells the table which marker was touched and
 * where inside it the touch started. Click listeners set on this view go to the table.
 */
package tuba.tools.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import tuba.tools.R;

public class HexView extends FrameLayout {
    public static final String TAG = HexView.class.getName();
    private HexTable hexTable;
    private View leftMarker;
    private View rightMarker;
    private View cursor;

    /**
     * Forwarded so that clicks are registered on the table rather than on this container.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        hexTable.setOnClickListener(l);
    }

    public HexView(Context context) {
        this(context, null);
    }

    public HexView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HexView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.hex_view, this);
        hexTable = findViewById(R.id.hex_table);
        hexTable.setContainer(this);
        leftMarker = findViewById(R.id.left_marker);
        leftMarker.setOnTouchListener(this::onMarkerTouch);
        rightMarker = findViewById(R.id.right_marker);
        rightMarker.setOnTouchListener(this::onMarkerTouch);
        cursor = findViewById(R.id.cursor);
        cursor.setBackgroundColor(0x550000FF);
    }

    private boolean onMarkerTouch(View view, MotionEvent event) {
        view.requestFocus();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // On ACTION_DOWN the right marker sets mode 2 and any other marker sets mode 1. The
            // offset is the touch point in the marker's own coordinates. Returning false leaves
            // the event unconsumed.
            hexTable.setMode(view.getId() == R.id.right_marker ? 2 : 1);
            hexTable.setMarkerOffset(new Point((int) event.getX(), (int) event.getY()));
        }
        return false;
    }

    public void showPosMarker(Point point) {
        View posMarker = findViewById(R.id.pos_marker);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) posMarker.getLayoutParams();
        if (lp != null) {
            lp.topMargin = point.y;
            // Centers the marker on point.x: a width of 20 at x 100 gives leftMargin 90. Before
            // the first layout the width is 0, so the left edge sits at x.
            lp.leftMargin = point.x - posMarker.getWidth() / 2;
        }
        posMarker.setVisibility(View.VISIBLE);
        posMarker.setLayoutParams(lp);
        hexTable.invalidate();
    }

    public View getCursor() {
        return cursor;
    }

    public void hidePosMarker() {
        View posMarker = findViewById(R.id.pos_marker);
        posMarker.setVisibility(View.GONE);
    }

    public void setMarkers(Point lp, Point rp) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(outMetrics);
        FrameLayout.LayoutParams params;
        // A null point hides its marker.
        if (lp != null) {
            params = (LayoutParams) leftMarker.getLayoutParams();
            leftMarker.setVisibility(View.VISIBLE);
            if (params != null) {
                params.topMargin = lp.y;
                // The left marker ends at lp.x and the right marker starts at rp.x, so the two sit
                // on either side of their points.
                params.leftMargin = lp.x - leftMarker.getWidth();
                leftMarker.setLayoutParams(params);
            }
        } else
            leftMarker.setVisibility(View.GONE);
        if (rp != null) {
            params = (LayoutParams) rightMarker.getLayoutParams();
            rightMarker.setVisibility(View.VISIBLE);
            if (params != null) {
                params.topMargin = rp.y;
                params.leftMargin = rp.x;
                rightMarker.setLayoutParams(params);
            }
        } else
            rightMarker.setVisibility(View.GONE);
    }

    public void hideMarkers() {
        findViewById(R.id.left_marker).setVisibility(View.GONE);
        findViewById(R.id.right_marker).setVisibility(View.GONE);
    }

}
