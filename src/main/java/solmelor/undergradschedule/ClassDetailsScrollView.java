/*
 * A ScrollView that also feeds its touches to a GestureDetector and turns fast vertical flings
 * into course changes: a downward fling past the threshold calls previousCourse and an upward one
 * calls nextCourse on the listener given to setCourseChangeListener. Each constructor wires the
 * same detector and touch listener and keeps the context, which velocityThreshold uses to scale
 * the base speed by screen density. index_ is stored and read back for the caller.
 */
package solmelor.undergradschedule;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;

public class ClassDetailsScrollView extends ScrollView implements
   GestureDetector.OnGestureListener, View.OnTouchListener {

	private final GestureDetector gestureDetector_;
	CourseChangeListener flingListener_;
	int index_;
	Context context_;
	/**
	 * Static, so one scaled threshold is shared by every instance; it starts at the base and is
	 * replaced the first time a context is available.
	 */
	public static float velocityThreshold_ = ClassDetailsScrollView.COURSE_CHANGE_VELOCITY_THRESHOLD_BASE;
	private static final float COURSE_CHANGE_VELOCITY_THRESHOLD_BASE = 1250f;
	
	/**
	 * While the shared value still equals the base and a context is known, it becomes base times
	 * density, e.g. 1250 × 2.0 = 2500 pixels per second on a density-2 screen. Later calls return
	 * that cached value. At density 1.0 the value stays equal to the base, so the metrics are read
	 * again on each call with the same result.
	 */
	private float velocityThreshold() {
		if (velocityThreshold_ == COURSE_CHANGE_VELOCITY_THRESHOLD_BASE && context_ != null) {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) context_.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
			velocityThreshold_ = COURSE_CHANGE_VELOCITY_THRESHOLD_BASE * dm.density;
		}
		return velocityThreshold_;
	}

	
	public ClassDetailsScrollView(Context context) {
		super(context);
		gestureDetector_ = new GestureDetector(this);
		this.setOnTouchListener(this);
		context_ = context;
	}
	public ClassDetailsScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector_ = new GestureDetector(this);
		this.setOnTouchListener(this);
		context_ = context;
	}
	public ClassDetailsScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		gestureDetector_ = new GestureDetector(this);
		this.setOnTouchListener(this);
		context_ = context;
	}
	
	/**
	 * Implemented by the owner of the pages; the two notify methods call it and do nothing while
	 * no listener is set.
	 */
	interface CourseChangeListener {
		public void nextCourse();
		public void previousCourse();
	}

	public void setCourseChangeListener(CourseChangeListener ccl) {
		flingListener_ = ccl;
	}
	
	public int getIndex() {
		return index_;
	}

	public void setIndex(int index) {
		this.index_ = index;
	}
	
	public void notifyChangeCourseListenerPrevious() {
		if (flingListener_ != null) {
			flingListener_.previousCourse();
		}
	}
	
	public void notifyChangeCourseListenerNext() {
		if (flingListener_ != null) {
			flingListener_.nextCourse(); 
		}
	}
	
	@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
      float velocityY) {
		Log.d("TAG", ""+ velocityY);
		// A positive velocityY is a downward fling and moves to the previous course; a negative
		// one beyond the threshold moves to the next. Slower flings return false, so the gesture
		// counts as unhandled.
		if (velocityY > velocityThreshold()) {
			notifyChangeCourseListenerPrevious();
		} else if (-1 * velocityY > velocityThreshold()) {
			notifyChangeCourseListenerNext();
		}
		else {
			return false;
		}
		return true;
	}

	@Override public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override public void onLongPress(MotionEvent e) {
	}

	@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
      float distanceY) {
		return false;
	}

	@Override public void onShowPress(MotionEvent e) {
	}

	@Override public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * The ScrollView's own touch handling still runs for every event the detector does not report
	 * as handled, so normal scrolling keeps working. With these callbacks the detector reports
	 * true only for the up event that ends an accepted fling.
	 */
	@Override public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector_.onTouchEvent(event);
	}
	
	

}
