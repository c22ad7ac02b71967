/*
 * Shows a list of pictures full screen in a swipeable pager, starting at the index passed in the
 * Intent, and lets the user delete the shown picture or set it as the wallpaper. mPosition is the
 * state shared by every path: swipes update it, and onResume and the delete handler shift or clamp
 * it when entries go. The same list object is held by the activity and its adapter, so every
 * change to it must be followed by notifyDataSetChanged and setTitle. Tapping a picture toggles
 * the title and bottom bars. Setting a wallpaper opens a progress dialog that the wallpaper
 * service's completion callback closes.
 */
package com.selrorel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selrorel.analysis.umeng.UMengAnalysisUtil;
import com.selrorel.db.ShareFileHistroyObj;
import com.selrorel.service.WallPaperSetAsyncService;
import com.selrorel.sharing.R;
import com.selrorel.tools.FileManagerImageLoader;
import com.selrorel.tools.Utils;
import com.selrorel.view.CustomDialog;
import com.selrorel.view.PhotoView;
import com.selrorel.view.PhotoViewAttacher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PictureDetailActivity extends Activity implements View.OnClickListener,WallPaperSetAsyncService.SetWallpaperCallback{

	private ViewPager mPager;
	/**
	 * Mirrors whether the title and bottom bars are hidden; onPhotoTap reads it to choose between
	 * showView and hideView.
	 */
	private boolean hideView = true;
	/**
	 * Index of the shown picture in mImageList; it is -1 once the list has been emptied by a
	 * delete or by the pruning in onResume.
	 */
	private int mPosition;
	private ArrayList<ShareFileHistroyObj> mImageList;
	private DetailPagerAdapter mPagerAdapter;
	private ProgressDialog mProgressDialog;
	private View mSetWallPaperBtn;
	private ImageButton mDeleteBtn;
	private TextView mPagerTitle;
	private View mPagerTitleLayout;
	private View mBottomLayout;
	private View picBackView;
	/**
	 * Read from the "type" extra with default 1; only 0 makes a delete remove the file from
	 * storage.
	 */
	private int mType = 1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_picture_detail);
		findView();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void findView() {
		mPager = (ViewPager) findViewById(R.id.pager);
		mSetWallPaperBtn = findViewById(R.id.file_setwall_relativeLayout);
		mDeleteBtn = (ImageButton) findViewById(R.id.pic_detail_delete_btn);
		mPagerTitle = (TextView) findViewById(R.id.pager_title_tv);
		mPagerTitleLayout = findViewById(R.id.pager_title_layout);
		mBottomLayout = findViewById(R.id.pic_bottom_layout);
		picBackView = findViewById(R.id.pic_detail_title_back_layout);
		// The bars start hidden, which matches the initial value of hideView.
		hideView();

		// Keeps one page on each side of the shown one, so at most three picture pages are
		// inflated at once.
		mPager.setOffscreenPageLimit(1);

		mSetWallPaperBtn.setOnClickListener(this);
		mDeleteBtn.setOnClickListener(this);
		picBackView.setOnClickListener(this);

		mPager.setOnPageChangeListener(onPageChangeListener);
		// Runs last because it needs mPager and mPagerTitle, which are bound above.
		initData();
	}

	private void hideView() {
		hideView = true;
		mBottomLayout.setVisibility(View.GONE);
		mPagerTitleLayout.setVisibility(View.GONE);
	}

	private void showView() {
		hideView = false;
		mBottomLayout.setVisibility(View.VISIBLE);
		mPagerTitleLayout.setVisibility(View.VISIBLE);

	}

	@Override
	protected void onResume() {
		super.onResume();
		UMengAnalysisUtil.getInstance().onResume();
		// Drops entries whose file no longer exists, for example files deleted while this screen
		// was paused. The list is refilled in place because the adapter holds this same list
		// object. Each entry dropped before the shown one moves it one place to the front.
		if (mImageList != null) {
			ArrayList<ShareFileHistroyObj> saveInfos = new ArrayList<ShareFileHistroyObj>();
			int length = mImageList.size();
			int shown = mPosition;
			for (int i = 0; i < length; i++) {
				ShareFileHistroyObj mediaFileInfo = mImageList.get(i);
				File file = new File(mediaFileInfo.getPath());
				if (file.exists()) {
					saveInfos.add(mediaFileInfo);
				} else if (i < shown) {
					mPosition--;
				}
			}
			mImageList.clear();
			mImageList.addAll(saveInfos);
			// Example: three pictures with index 2 shown, and only that file deleted; the loop
			// keeps two entries and leaves mPosition at 2, and this clamps it to 1. If every file
			// is gone, the result is -1.
			mPosition = Math.min(mPosition, mImageList.size() - 1);
			// The adapter is null when the Intent carried no pictures, and then there is no pager
			// or title to refresh.
			if (mPagerAdapter != null) {
				mPagerAdapter.notifyDataSetChanged();
				// Passing false jumps straight to the page without a scroll animation.
				mPager.setCurrentItem(mPosition, false);
				setTitle();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		UMengAnalysisUtil.getInstance().onPause();
	}

	private void initData() {
		Intent intent = getIntent();
		mType = intent.getIntExtra("type", 1);
		mPosition = intent.getIntExtra("position", 0);
		mImageList = intent.getParcelableArrayListExtra("imageList");
		// With a missing or empty list no adapter is attached, so the pager stays empty and the
		// title is never set.
		if (mImageList != null && mImageList.size() > 0) {
			mPagerAdapter = new DetailPagerAdapter(this, mImageList);
			mPager.setAdapter(mPagerAdapter);
			mPager.setCurrentItem(mPosition);
			setTitle();
		}
	}

	/**
	 * Example: mPosition 0 in a list of 5 shows "1/5". With an emptied list, mPosition -1 gives
	 * "0/0".
	 */
	private void setTitle() {
		mPagerTitle.setText(String.format("%d/%d", (mPosition+1), mImageList.size()));
	}
	
	/**
	 * Builds the dialog on the first call only; later calls show the same instance again, so the
	 * on_cancel_able value from the first call is the one kept.
	 */
	protected void showWaitDialog(final boolean on_cancel_able) {
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, "Loading...",
					"Please wait...", true, on_cancel_able);
			mProgressDialog.setCanceledOnTouchOutside(false);
			// Replaces the standard progress content with a custom loading layout.
			mProgressDialog.setContentView(R.layout.mobogenie_loading);
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {

						}

					});
		} else {
			mProgressDialog.show();
		}
	}

	/**
	 * Any exception from dismiss is caught and ignored, so this can be called even when no dialog
	 * is showing.
	 */
	protected void dismissDialog() {
		try {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Supplies one zoomable picture page per list entry and reads the activity's own list
	 * directly.
	 */
	static class DetailPagerAdapter extends PagerAdapter {

		private PictureDetailActivity mContext;
		private LayoutInflater mInflater;
		private List<ShareFileHistroyObj> mImages;
		private FileManagerImageLoader imageLoader;

		public DetailPagerAdapter(PictureDetailActivity context,
				List<ShareFileHistroyObj> medias) {
			super();
			this.mContext = context;
			this.mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mImages = medias;
			// The loader is a shared instance; if it does not exist yet, it is prepared with the
			// application context first.
			imageLoader = FileManagerImageLoader.getInstance();
			if(imageLoader == null){
				FileManagerImageLoader.prepare(mContext.getApplication());
				imageLoader = FileManagerImageLoader.getInstance();
			}
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes notifyDataSetChanged rebuild every live page, so after
			// a removal each index shows the entry that now sits there.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return mImages != null ? mImages.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			if (mImages == null || mContext == null) {
				return null;
			}
			// Inflated without a parent; it is attached to the container a few lines below.
			View view = mInflater.inflate(R.layout.item_picture_detail, null,
					false);
			PhotoView imgProduct = (PhotoView) view
					.findViewById(R.id.picture_detail_iv);
			View loadingView = view.findViewById(R.id.picture_detail_loading);
			// Every page shares the activity's tap listener, so a tap on any picture toggles the
			// bars.
			imgProduct.setOnViewTapListener(mContext.onPhotoTap);
			DisplayMetrics dm = new DisplayMetrics();
			Display display = mContext.getWindowManager().getDefaultDisplay();
			display.getMetrics(dm);
			ShareFileHistroyObj mediaFileInfo = mImages.get(position);
			// Queues a load on the shared loader for this entry, passing the image view, the
			// loading view and the screen width in pixels taken from the display metrics.
			imageLoader.addTask(mediaFileInfo, imgProduct, loadingView, null,
					dm.widthPixels, 0, true);
			// The page view is also returned as the page key, which isViewFromObject compares by
			// identity.
			container.addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Asks for confirmation; only the positive button changes the list or the storage.
	 */
	protected void showDeleteDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("MShare");
		builder.setMessage(R.string.file_delete_confirm);
		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// With every picture gone mPosition is -1, and nothing happens.
						if (mImageList == null || mPosition < 0 || mPosition >= mImageList.size()) {
							return;
						}
						ShareFileHistroyObj mediaFileInfo = mImageList.get(mPosition);
						// The file is removed from storage only when mType is 0; for other types
						// only the list entry, the broadcast and the file-system notice are
						// handled.
						if (mType == 0) {
							File file = new File(mediaFileInfo.getPath());
							if (file.exists()) {
								file.delete();
							}
						}else if (mType == 1) {
						}
						// Announces the removal under the action "remove_image", carrying the
						// entry's id.
						Intent intent = new Intent("remove_image");
						intent.putExtra("remove_id", mediaFileInfo.get_id());
						sendBroadcast(intent);
						Utils.notifyFileSystemChanged(PictureDetailActivity.this,mediaFileInfo.getPath());
						mImageList.remove(mPosition);
						// Example: deleting index 2 of three leaves two entries and sets mPosition
						// to 1; deleting the last remaining picture sets it to -1.
						if (mPosition >= mImageList.size()) {
							mPosition = mImageList.size() - 1;
						}
						mPagerAdapter.notifyDataSetChanged();
						setTitle();
						// With nothing left to show the screen closes; setTitle above has already
						// shown "0/0".
						if (mImageList.size() == 0) {
							finish();
						}
					}
				});
		builder.create().show();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pic_detail_title_back_layout:
			this.finish();
			break;
		case R.id.pic_detail_delete_btn:
			showDeleteDialog();
			break;
		case R.id.file_setwall_relativeLayout:
			// Ignores the tap when no picture is shown, for example after every picture was
			// deleted.
			if (mPosition == -1 || mPosition >= mImageList.size() || mPosition < 0) {
				return;
			}
			
			showWaitDialog(true);

			FileInputStream fis = null;
			ShareFileHistroyObj mediaFile = mImageList
					.get(mPosition);
			try {
				// The stream is opened only to check that the file can be opened; if it cannot,
				// the dialog is closed and no wallpaper task starts.
				fis = new FileInputStream(mediaFile
						.getPath());
				// The bitmap is decoded on the calling UI thread; decodeFile returns null for a
				// file it cannot decode.
				Bitmap bitmap = BitmapFactory
						.decodeFile(mediaFile.getPath());
				 // The progress dialog stays open until onWallpaperSetComplete closes it.
				 new WallPaperSetAsyncService(this,this, bitmap).execute();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				dismissDialog();
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					dismissDialog();
				}
			}
			break;

		}
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// Keeps mPosition in step with swipes so that delete and set-wallpaper act on the page
			// the user sees.
			mPosition = position;
			setTitle();
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
	
	protected PhotoViewAttacher.OnViewTapListener onPhotoTap = new PhotoViewAttacher.OnViewTapListener() {
		
		@Override
		public void onViewTap(View view, float x, float y) {
			if (hideView) {
				showView();
			}else {
				hideView();
			}
			
		}
	};

	@Override
	public void onWallpaperSetstart() {
		
	}


	@Override
	public void onWallpaperSetComplete(Boolean result) {
		// Closes the dialog opened by the set-wallpaper click, whatever the result.
		dismissDialog();
		// A false result, e.g. a picture that could not be decoded or set, shows no success.
		if (result) {
			Toast.makeText(this, getString(R.string.Set_success), Toast.LENGTH_SHORT).show();
		}
	}
}
