package cz.alrino.android.tvprogram.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.alrino.android.tvprogram.common.ProjectBaseActivity;
import cz.alrino.android.tvprogram.core.Core;

/**
 * The programme's images full size, one page each, opening at the given one. The first image's
 * bitmap, when already loaded, shows until the loader delivers it.
 */
public class ImageViewerActivity extends ProjectBaseActivity {

	private static final String TRANSITION = "image";
	private static Bitmap sFirstImage;

	public static void call(Activity activity, String[] imageUrls, int startIndex, View sharedView, Bitmap firstImage) {
		sFirstImage = firstImage;
		sharedView.setTransitionName(TRANSITION);
		Intent intent = new Intent(activity, ImageViewerActivity.class);
		intent.putExtra("urls", imageUrls);
		intent.putExtra("index", startIndex);
		activity.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedView, TRANSITION).toBundle());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String[] urls = getIntent().getStringArrayExtra("urls");
		ViewPager pager = new ViewPager(this);
		pager.setBackgroundColor(Color.BLACK);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(ImageViewerActivity.this);
				if (position == 0) {
					image.setTransitionName(TRANSITION);
					image.setImageBitmap(sFirstImage);
				}
				Core.getInstance().getImageLoader().displayImage(urls[position], image);
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setCurrentItem(getIntent().getIntExtra("index", 0));
		setContentView(pager);
	}
}
