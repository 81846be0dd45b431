/*
 * Presents a tutorial as pages of a ViewFlipper that the user moves through by swiping
 * horizontally on any of four images. Two indicator images fade out after a short delay and then
 * stay hidden. onCreate renumbers the flipper's children 1, 2, 3… as their view ids, and the inner
 * swipe detector compares the current page's id with 1 and 4 to stop at the first page and to
 * close the screen after the fourth. A touch-down records the start point, and a touch-up longer
 * than 100 pixels horizontally goes to the next or previous page.
 */
package com.teltebex.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ViewFlipper;

public class TutorialActivity extends Activity {

	ViewFlipper viewFlipper;
	ImageView puscicadesno;
	ImageView puscicalevo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		puscicadesno = (ImageView) findViewById(R.id.puscicadesno);
		puscicalevo = (ImageView) findViewById(R.id.puscicalevo);

		Animation fadeOut = new AlphaAnimation(1.00f, 0.00f); // Change alpha from
														// fully visible to
														// invisible
		fadeOut.setStartOffset(1000); // Start after 1 second
		fadeOut.setDuration(1000); // Lasts 1 second
		// Hiding the images at the end keeps them invisible once the fade is over, because the
		// animation sets no fill-after and the views would otherwise reappear at full alpha.
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				puscicadesno.setVisibility(View.INVISIBLE);
				puscicalevo.setVisibility(View.INVISIBLE);
			}
		});
		puscicadesno.startAnimation(fadeOut);
		puscicalevo.startAnimation(fadeOut);

		ActivitySwipeDetector activitySwipeDetector = new ActivitySwipeDetector(
				this);

		// The detector's checks for ids 1 and 4 depend on these replaced ids, so they treat the
		// first and fourth child as the first and last pages.
		for (int i = 0; i < viewFlipper.getChildCount(); i++) {
			viewFlipper.getChildAt(i).setId(i + 1);
		}
		ImageView imageview;
		imageview = (ImageView) this.findViewById(R.id.imageView1);
		imageview.setOnTouchListener(activitySwipeDetector);
		imageview = (ImageView) this.findViewById(R.id.imageView2);
		imageview.setOnTouchListener(activitySwipeDetector);
		imageview = (ImageView) this.findViewById(R.id.imageView3);
		imageview.setOnTouchListener(activitySwipeDetector);
		imageview = (ImageView) this.findViewById(R.id.imageView4);
		imageview.setOnTouchListener(activitySwipeDetector);
	}

	/**
	 * Shared by all four images, so one gesture's start point stays in the fields below until its
	 * touch-up arrives.
	 */
	public class ActivitySwipeDetector implements View.OnTouchListener {

		static final String logTag = "ActivitySwipeDetector";
		private Activity activity;
		/**
		 * Compared with differences of MotionEvent x/y, which are in the touched view's pixels.
		 */
		static final int MIN_DISTANCE = 100;
		private float downX, downY, upX, upY;

		public ActivitySwipeDetector(Activity activity) {
			this.activity = activity;
		}

		public void onRightToLeftSwipe() {
			Log.i(logTag, "right to left");
			// The activity closes when a forward swipe happens on the fourth page, and the flip
			// below still runs because the method does not return here.
			if (viewFlipper.getCurrentView().getId() == 4) {
				TutorialActivity.this.finish();
			}
			viewFlipper.setInAnimation(TutorialActivity.this, R.anim.in_left);
			viewFlipper.setOutAnimation(TutorialActivity.this, R.anim.out_left);
			viewFlipper.showNext();
		}

		public void onLeftToRightSwipe() {
			// Backward swipes on the first page are ignored, so the flipper does not wrap around
			// to the last page.
			if (viewFlipper.getCurrentView().getId() != 1) {
				viewFlipper
						.setInAnimation(TutorialActivity.this, R.anim.in_right);
				viewFlipper.setOutAnimation(TutorialActivity.this,
						R.anim.out_right);
				viewFlipper.showPrevious();
			}
		}

		public void onTopToBottomSwipe() {
		}

		public void onBottomToTopSwipe() {
		}

		/**
		 * Returning true for ACTION_DOWN makes the view send the rest of the gesture, including
		 * ACTION_UP, to this listener. The delta is start minus end: down at x=300 and up at x=150
		 * gives deltaX=150, which is above 100 and positive, so it counts as a right-to-left swipe
		 * and shows the next page. Any other action returns false.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				downX = event.getX();
				downY = event.getY();
				result = true;
				break;
			}
			case MotionEvent.ACTION_UP: {
				upX = event.getX();
				upY = event.getY();

				float deltaX = downX - upX;
				float deltaY = downY - upY;

				// swipe horizontal?
				if (Math.abs(deltaX) > MIN_DISTANCE) {
					// left or right
					if (deltaX < 0) {
						this.onLeftToRightSwipe();
						result = true;
						break;
					}
					if (deltaX > 0) {
						this.onRightToLeftSwipe();
						result = true;
						break;
					}

					// swipe vertical?
					if (Math.abs(deltaY) > MIN_DISTANCE) {
						// top or down
						if (deltaY < 0) {
							this.onTopToBottomSwipe();
							result = true;
							break;
						}
						if (deltaY > 0) {
							this.onBottomToTopSwipe();
						}
						result = true;
						break;
					}
				}

				return result;
			}
			}
			return result;
		}

	}
}
