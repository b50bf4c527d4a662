/*
 * Lets the user drag one child, looked up by id, within this view's padded area, and on release
 * settles it at a corner chosen per axis by velocity or by which half it is in. ViewDragHelper
 * drives the drag through DragHelperCallback, which stores the child's pixel position for onLayout
 * and its relative offsets from 0 to 1. onSizeChanged recomputes the ranges and reapplies those
 * offsets. Touch events are also passed to an optional GestureDetector.
 */
package me.telnoro.telnoro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

public class FloatingViewLayout extends ViewGroup {

    private GestureDetector gestureDetector_ = null;
  private final ViewDragHelper dragHelper_;
  private View targetView_ = null;
  /**
   * Drag ranges are this view's size minus its padding and the target's measured size, which is the
   * free space the target can travel. They are recomputed on every size change.
   */
  private int horizontalDragRange_ = 0;
  private int verticalDragRange_ = 0;
  /**
   * Last position reported by the drag helper; onLayout places the target here so relayouts keep
   * it in place.
   */
  private int targetLeft_ = 0;
  private int targetTop_ = 0;
  /**
   * Fraction of the drag range, 0 at the top/left bound and 1 at the bottom/right bound.
   */
  private float horizontalDragOffset_ = 0.f;
  private float verticalDragOffset_ = 0.f;

  public FloatingViewLayout(Context context) {
    this(context, null);
  }

  public FloatingViewLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FloatingViewLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    dragHelper_ = ViewDragHelper.create(this, 1.f, new DragHelperCallback());
  }

    public void setGestureDetector(GestureDetector gestureDetector) {
        gestureDetector_ = gestureDetector;
    }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // A child with this id is required: sizing, layout and the drag callbacks all use targetView_
    // directly.
    targetView_ = findViewById(R.id.videoViewTarget);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Recompute the drag ranges and keep the target at its relative position.
    horizontalDragRange_ = getWidth() - getPaddingLeft() - getPaddingRight() - targetView_.getMeasuredWidth();
    verticalDragRange_ = getHeight() - getPaddingTop() - getPaddingBottom() - targetView_.getMeasuredHeight();
    // The offsets survive a resize: offset 0.5 with a new range of 740 slides the target to left
    // padding + 370.
    smoothSlideTo(horizontalDragOffset_, verticalDragOffset_);
  }

  boolean smoothSlideTo(float horizontalSlideOffset, float verticalSlideOffset) {
    final int leftBound = getPaddingLeft();
    final int topBound = getPaddingTop();

    // The cast truncates: padding 20, offset 0.25 and range 741 give 20 + 185.25, so 205.
    final int x = (int) (leftBound + horizontalSlideOffset * horizontalDragRange_);
    final int y = (int) (topBound + verticalSlideOffset * verticalDragRange_);

    // While motion remains, computeScroll keeps calling continueSettling each frame until the
    // slide ends.
    if (dragHelper_.smoothSlideViewTo(targetView_, x, y)) {
      ViewCompat.postInvalidateOnAnimation(this);
      return true;
    }
    return false;
  }

  @Override
  public void computeScroll() {
    if (dragHelper_.continueSettling(true)) {
      ViewCompat.postInvalidateOnAnimation(this);
    }
  }

  @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
    final int action = ev.getActionMasked();

    // Only a down event decides interception, which happens when the helper wants it or the touch
    // is on the target; other actions cancel the helper's drag state.
    if (action == MotionEvent.ACTION_DOWN) {
      // Check if the target is a viable target for capture.
      return dragHelper_.shouldInterceptTouchEvent(ev)
        || dragHelper_.isViewUnder(targetView_, (int)ev.getX(), (int)ev.getY());
    }

    dragHelper_.cancel();
    return super.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Let the drag helper process the event, then forward it to the gesture detector.
    dragHelper_.processTouchEvent(ev);
    if (gestureDetector_ != null) {
        gestureDetector_.onTouchEvent(ev);
    }
    // Returning false on a down outside the target declines the gesture, so this view gets none of
    // its later events.
    return dragHelper_.isViewUnder(targetView_, (int) ev.getX(), (int) ev.getY());
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // First pass. Measure based on child LayoutParams width/height.
    measureChildren(widthMeasureSpec, heightMeasureSpec);

    // The size comes from the specs alone, not the children; under UNSPECIFIED it can be 0.
    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    setMeasuredDimension(
      resolveSizeAndState(widthSize, widthMeasureSpec, 0),
      resolveSizeAndState(heightSize, heightMeasureSpec, 0)
      );
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Only the target is laid out, at its stored drag position.
    targetView_.layout(
      targetLeft_, targetTop_,
      targetLeft_ + targetView_.getMeasuredWidth(),
      targetTop_ + targetView_.getMeasuredHeight()
      );
  }

  private class DragHelperCallback extends ViewDragHelper.Callback {

    @Override
    public boolean tryCaptureView(View child, int pointerId) {
        return child == targetView_;
    }

    @Override
    public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
      // Remember the positions for re-layout
      targetLeft_ = left;
      targetTop_ = top;
      // Update drag offsets
      horizontalDragOffset_ = horizontalDragRange_ != 0 ? (float)(left - getPaddingLeft()) / horizontalDragRange_ : 0.f;
        verticalDragOffset_
            = verticalDragRange_ != 0 ? (float)(top - getPaddingTop()) / verticalDragRange_ : 0.f;
      // Force re-layout
      requestLayout();
    }

    @Override
    public void onViewReleased(View releasedChild, float xvel, float yvel) {
      // Settle right, left, top or bottom.
      final int leftBound = getPaddingLeft();
      final int rightBound = leftBound + horizontalDragRange_;
      final int topBound = getPaddingTop();
      final int bottomBound = topBound + verticalDragRange_;
      // Velocity picks the side on each axis; at zero velocity the side past the halfway offset
      // wins, e.g. xvel 0 with offset 0.6 settles at rightBound.
      final int left = (xvel > 0 || xvel == 0 && horizontalDragOffset_ > 0.5f)
        ? rightBound : leftBound;
      final int top = (yvel > 0 || yvel == 0 && verticalDragOffset_ > .5f)
        ? bottomBound : topBound;
      // Settling then continues frame by frame in computeScroll.
      dragHelper_.settleCapturedViewAt(left, top);
      invalidate();
    }

    @Override
    public int getViewHorizontalDragRange(View child) {
      return horizontalDragRange_;
    }

    @Override
    public int getViewVerticalDragRange(View child) {
      return verticalDragRange_;
    }

    @Override
    public int clampViewPositionHorizontal(View child, int left, int dx) {
      int leftBound = getPaddingLeft();
      // Bounds here use the target's current size, not the stored ranges.
      int rightBound = getWidth() - targetView_.getWidth() - getPaddingRight();
      return Math.min(Math.max(left, leftBound), rightBound);
    }

    @Override
    public int clampViewPositionVertical(View child, int top, int dy) {
      int topBound = getPaddingTop();
      int bottomBound = getHeight() - targetView_.getHeight() - getPaddingBottom();
      return Math.min(Math.max(top, topBound), bottomBound);
    }
  }
}
