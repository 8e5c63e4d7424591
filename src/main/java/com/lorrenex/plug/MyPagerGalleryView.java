package com.lorrenex.plug;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Home banner: one page per banner (its "img" shown with ImageLoader), moving on to the next page
 * every switchTime ms and back to the first after the last. Under it a row of dots marks the
 * current page, and a TextView shows that page's caption. A tap on a page reports its index in
 * the banner list.
 */
public class MyPagerGalleryView extends ViewPager {

	public interface MyOnItemClickListener {
		void onItemClick(int curIndex);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<ImageView> pages = new ArrayList<ImageView>();
	private final List<ImageView> dots = new ArrayList<ImageView>();
	private MyOnItemClickListener myOnItemClickListener;
	private ArrayList<Map<String, String>> banners;
	private TextView captionView;
	private String[] captions;
	private int focusedId, normalId;
	private int switchTime;

	/** Moves to the next page and schedules the move after it. */
	private final Runnable switchTask = new Runnable() {
		@Override
		public void run() {
			int count = pages.size();
			// A hidden tab's banner stays where it is.
			if (count > 1 && isShown()) {
				int next = (getCurrentItem() + 1) % count;
				setCurrentItem(next, next != 0);
			}
			handler.postDelayed(this, switchTime);
		}
	};

	public MyPagerGalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
	}

	/**
	 * @param banners     one map per banner (keys img, name, url, type)
	 * @param imageIds    not used: the banners' images are shown
	 * @param switchTime  ms a page stays before the next one
	 * @param ovalLayout  holder of the dots (may be null)
	 * @param focusedId   drawable of the current dot
	 * @param normalId    drawable of the other dots
	 * @param captionView shows the current page's caption (may be null)
	 * @param captions    captions by page; a page without one shows its banner name
	 */
	public void start(Context context, ArrayList<Map<String, String>> banners, int[] imageIds,
			int switchTime, LinearLayout ovalLayout, int focusedId, int normalId,
			TextView captionView, String[] captions) {
		stopTimer();
		this.banners = banners != null ? banners : new ArrayList<Map<String, String>>();
		this.switchTime = switchTime > 0 ? switchTime : 3000;
		this.focusedId = focusedId;
		this.normalId = normalId;
		this.captionView = captionView;
		this.captions = captions;

		pages.clear();
		for (int i = 0; i < this.banners.size(); i++) {
			ImageView img = newPage(context, i);
			String url = this.banners.get(i).get("img");
			if (url != null && url.length() > 0 && ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().displayImage(url, img);
			}
			pages.add(img);
		}

		dots.clear();
		if (ovalLayout != null) {
			ovalLayout.removeAllViews();
			float density = context.getResources().getDisplayMetrics().density;
			int size = (int) (7 * density + 0.5f);
			int margin = (int) (3 * density + 0.5f);
			for (int i = 0; i < pages.size(); i++) {
				ImageView dot = new ImageView(context);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
				lp.setMargins(margin, 0, margin, 0);
				dot.setLayoutParams(lp);
				dot.setImageResource(normalId);
				ovalLayout.addView(dot);
				dots.add(dot);
			}
		}

		setAdapter(new BannerAdapter());
		setCurrentItem(0, false);
		showIndex(0);
		startTimer();
	}

	public void setMyOnItemClickListener(MyOnItemClickListener listener) {
		this.myOnItemClickListener = listener;
	}

	private ImageView newPage(Context context, final int index) {
		ImageView img = new ImageView(context);
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				itemClick(index);
			}
		});
		return img;
	}

	private void itemClick(int index) {
		if (myOnItemClickListener != null) {
			myOnItemClickListener.onItemClick(index);
		}
	}

	/** Focuses the dot of the page and shows its caption. */
	private void showIndex(int index) {
		for (int i = 0; i < dots.size(); i++) {
			dots.get(i).setImageResource(i == index ? focusedId : normalId);
		}
		if (captionView != null) {
			if (captions != null && index < captions.length) {
				captionView.setText(captions[index]);
			} else if (index < banners.size() && banners.get(index).get("name") != null) {
				captionView.setText(banners.get(index).get("name"));
			}
		}
	}

	private void startTimer() {
		handler.removeCallbacks(switchTask);
		if (pages.size() > 1) {
			handler.postDelayed(switchTask, switchTime);
		}
	}

	private void stopTimer() {
		handler.removeCallbacks(switchTask);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// No switching under the user's finger.
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			stopTimer();
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			startTimer();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startTimer();
	}

	@Override
	protected void onDetachedFromWindow() {
		stopTimer();
		super.onDetachedFromWindow();
	}

	private class BannerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView page = pages.get(position);
			if (page.getParent() != null) {
				((ViewGroup) page.getParent()).removeView(page);
			}
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
