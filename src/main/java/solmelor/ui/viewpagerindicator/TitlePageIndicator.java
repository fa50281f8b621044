package solmelor.ui.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows the title of the pager's current page, taken from an adapter that is a TitleProvider,
 * and follows the pager's page changes.
 */
public class TitlePageIndicator extends TextView implements PageIndicator {
	
	private ViewPager viewPager_;
	private ViewPager.OnPageChangeListener listener_;
	
	public TitlePageIndicator(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
	}
	
	public TitlePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	@Override
	public void setViewPager(ViewPager view) {
		viewPager_ = view;
		viewPager_.setOnPageChangeListener(this);
		showTitle(viewPager_.getCurrentItem());
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		viewPager_.setCurrentItem(item);
		showTitle(item);
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		listener_ = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener_ != null) {
			listener_.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		showTitle(position);
		if (listener_ != null) {
			listener_.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener_ != null) {
			listener_.onPageScrollStateChanged(state);
		}
	}
	
	private void showTitle(int position) {
		PagerAdapter adapter = viewPager_.getAdapter();
		if (adapter instanceof TitleProvider && position >= 0 && position < adapter.getCount()) {
			setText(((TitleProvider) adapter).getTitle(position));
		}
	}
}
