/*
 * Animates an image from a small source view up to the bounds of a container, and back again on
 * tap. The zoom-in hides the source view, shows the image view, then moves and scales it from the
 * source's bounds to the container's; a tap runs the reverse, then restores the source and hides
 * the image. The runningAnimator field holds whichever animation is in progress, so each new
 * animation cancels the previous one first; both animations' listeners clear it.
 */
package pl.cysavo.pda.android.shared.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import pl.cysavo.pda.android.shared.view.DeletableImageView;

public class ImageZoomAnimator {

    private int animationDuration;
    private Animator runningAnimator;

    public ImageZoomAnimator(Context appContext) {
        // The platform's short animation time is read once and used for both directions.
        animationDuration = appContext.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public void zoomFromView(final View from, final DeletableImageView thumb, final View container, final Bitmap toShow) {

        // Cancelling before the image view is reused matters: a running zoom-out's cancel listener
        // hides the image view, and this call shows it again further down.
        if (runningAnimator != null) {
            runningAnimator.cancel();
        }

        thumb.setImageBitmap(toShow);

        final Rect start = new Rect();
        final Rect end = new Rect();
        final Point offset = new Point();
        from.getGlobalVisibleRect(start);
        // The offset is the container's global origin; subtracting it from both rects puts them in
        // the container's coordinates.
        container.getGlobalVisibleRect(end, offset);
        start.offset(-offset.x, -offset.y);
        end.offset(-offset.x, -offset.y);

        // Widen the start bounds so that they keep the aspect ratio of the end bounds
        final float scale;
        // Example: start is 100x100 and end is 400x800. The end ratio 0.5 is not above 1, so scale
        // = 100/400 = 0.25 and delta = (0.25*800 - 100)/2 = 50, which grows start to 100x200, the
        // same 1:2 shape.
        if ((float) end.width() / end.height() > (float) start.width() / start.height()) {
            scale = (float) start.height() / end.height();
            float delta = (scale * end.width() - start.width()) / 2;
            start.left -= delta;
            start.right += delta;
        } else {
            scale = (float) start.width() / end.width();
            float delta = (scale * end.height() - start.height()) / 2;
            start.top -= delta;
            start.bottom += delta;
        }

        from.setAlpha(0f);
        thumb.setVisibility(View.VISIBLE);

        // Scaling around the top-left corner keeps View.X and View.Y equal to the scaled image's
        // top-left, which is what the rects describe.
        thumb.setPivotX(0f);
        thumb.setPivotY(0f);

        AnimatorSet set = new AnimatorSet();
        set
                .play(ObjectAnimator.ofFloat(thumb, View.X, start.left, end.left))
                .with(ObjectAnimator.ofFloat(thumb, View.Y, start.top, end.top))
                .with(ObjectAnimator.ofFloat(thumb, View.SCALE_X, scale, 1f))
                .with(ObjectAnimator.ofFloat(thumb, View.SCALE_Y, scale, 1f));
        set.setDuration(animationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                runningAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                runningAnimator = null;
            }
        });
        set.start();
        runningAnimator = set;

        thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (runningAnimator != null) {
                    runningAnimator.cancel();
                }

                AnimatorSet set = new AnimatorSet();
                // Single-value animators start from the current property values, so a tap during
                // the zoom-in reverses from wherever the image is at that moment.
                set
                        .play(ObjectAnimator.ofFloat(thumb, View.X, start.left))
                        .with(ObjectAnimator.ofFloat(thumb, View.Y, start.top))
                        .with(ObjectAnimator.ofFloat(thumb, View.SCALE_X, scale))
                        .with(ObjectAnimator.ofFloat(thumb, View.SCALE_Y, scale));
                set.setDuration(animationDuration);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        from.setAlpha(1f);
                        thumb.setVisibility(View.GONE);
                        runningAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        from.setAlpha(1f);
                        thumb.setVisibility(View.GONE);
                        runningAnimator = null;
                    }
                });
                set.start();
                runningAnimator = set;
            }
        });
    }
}
