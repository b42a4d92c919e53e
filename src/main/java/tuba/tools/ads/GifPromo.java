/*
 * Shows an animated promo banner that, when tapped, sends a local broadcast asking to buy the
 * subscription. AdController calls show when a banner ad fails to load. It also forwards pause and
 * resume, so the animation stops while the screen is paused.
 */
package tuba.tools.ads;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.felipecsl.gifimageview.library.GifImageView;

import tuba.tools.R;
import tuba.tools.filechooser.ByteUtils;

public class GifPromo {

    private GifImageView gifView;

    /**
     * The container is cleared first so the promo replaces any banner. The view is fixed at 320 by
     * 50 dp and centered, and the raw promo resource is read fully into memory before the
     * animation starts.
     */
    void show(FrameLayout promoContainer) {
        promoContainer.removeAllViews();
        promoContainer.setVisibility(View.VISIBLE);

        gifView = new GifImageView(promoContainer.getContext());
        gifView.setOnClickListener(GifPromo::onPromoClicked);
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams((int) ByteUtils.dpToPx(320, promoContainer.getContext()),
                        (int) ByteUtils.dpToPx(50, promoContainer.getContext()));
        lp.gravity = Gravity.CENTER;
        promoContainer.addView(gifView, lp);

        gifView.setBytes(ByteUtils.readAllBytes(promoContainer.getContext().getResources().openRawResource(R.raw.promo)));
        gifView.startAnimation();
    }

    /**
     * HexFileBrowseActivity_ registers for this action and starts the ad-free purchase when it
     * receives it.
     */
    private static void onPromoClicked(View v) {
        final Intent intent = new Intent("tuba.tools.BUY_SUBSCRIPTION");
        LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
    }

    /**
     * pause and resume do nothing until show has created the view.
     */
    void pause() {
        if (gifView != null) {
            gifView.stopAnimation();
        }
    }

    void resume() {
        if (gifView != null) {
            gifView.startAnimation();
        }
    }
}
