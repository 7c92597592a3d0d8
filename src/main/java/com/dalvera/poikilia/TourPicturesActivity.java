/*
 * Shows a grid of thumbnails for the photo group tied to a tour layer. onCreate resolves the layer
 * from the tour id extra, gets the user from saved state or from the layer's group id, and closes
 * the activity when there is none. loadPhotos either re-adds retained LoadedPhoto items or starts
 * GetPhotoListTask, whose result goes to showPhotos and then to GetThumbnailsTask. That task
 * fetches each thumbnail through the file cache in the background and hands each one to the
 * adapter on the UI thread. mTask always points at the task in flight, and progress is drawn on
 * the parent activity's window.
 */
package com.dalvera.poikilia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvera.poikilia.model.Layer;

import java.util.ArrayList;

public class TourPicturesActivity extends NoSearchActivity

{

	/**
	 * Pairs a thumbnail bitmap with its photo, so the adapter can draw the bitmap and still return
	 * the photo for a position.
	 */
	private static class LoadedPhoto {

		LoadedPhoto(Bitmap b, Flickr.Photo p) {
			mBitmap = b;
			mPhoto = p;
		}

		Bitmap mBitmap;
		Flickr.Photo mPhoto;
	}

	/**
	 * Number of photos requested per page from the group.
	 */
	private static final int PHOTOS_COUNT_PER_PAGE = 100;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in initialize.
	 */
	private static final String STATE_USER = "com.google.android.photostream.state_user";
	private static final String STATE_PAGE = "com.google.android.photostream.state_page";
	private static final String STATE_PAGE_COUNT = "com.google.android.photostream.state_pagecount";

	private Flickr.User mUser;

	/**
	 * Holds the list task, then the thumbnail task. Each clears it in onPostExecute, and onDestroy
	 * cancels it if it is still running.
	 */
	private AsyncTask<?, ?, ?> mTask;
	private LayoutInflater mInflater;
	private GridView mGridView;
	/**
	 * Page number sent to the list request; it starts at 1 and is restored from saved state.
	 */
	private int mCurrentPage = 1;
	private int mPageCount = 0;
 /**
  * Set in showPhotos to the list being loaded, whose order matches the grid positions because
  * thumbnails are added in list order.
  */
 public static Flickr.PhotoList mImageList;
	private GalleryPickerAdapter mAdapter;
	private Layer mLayer;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// With no intent, mLayer stays null, so getUserFromLayer returns null and initialize
		// fails.
		Intent intent = getIntent();
		if (intent != null) {
			String id = intent.getStringExtra("com.dalvera.poikilia.TOUR_ID");
			mLayer = LayersTree.getLayer(id);
		}

		// Without a user nothing can be fetched, so the activity finishes before any layout is
		// set.
		if (!initialize(savedInstanceState)) {
			finish();
			return;
		}

		setContentView(R.layout.flickr_gallery);  


		if (mLayer!=null) {
			TextView tv = (TextView)findViewById(R.id.name); 
			tv.setText(mLayer.flickrname);
		}


		mInflater = LayoutInflater.from(this);

		mGridView = (GridView) findViewById(R.id.gvPopPhotos);
		mAdapter = new GalleryPickerAdapter(mInflater);

		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// The grid position indexes the adapter, which is filled in list order.
				GalleryViewActivity.show(TourPicturesActivity.this, position, mLayer.flickrname);

			}
		});

		loadPhotos();

	}


	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Only a running task is cancelled; the thumbnail loop checks isCancelled to stop early.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}

	}

	/**
	 * Returns true only when a user was found. After recreation, the user and paging come from the
	 * bundle instead of the layer.
	 */
	private boolean initialize(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mUser = savedInstanceState.getParcelable(STATE_USER);
			mCurrentPage = savedInstanceState.getInt(STATE_PAGE);
			mPageCount = savedInstanceState.getInt(STATE_PAGE_COUNT);
		}
		else
			mUser = getUserFromLayer();

		return mUser != null;
	} 


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		// Search is consumed and ignored, and back ends the tour through TourTabActivity. Every
		// other key goes to the default handling.
		switch (keyCode) {

		case KeyEvent.KEYCODE_SEARCH:
			break;

		case KeyEvent.KEYCODE_BACK:
			TourTabActivity.endTour(this);
			break;
		default:
			res = super.onKeyDown(keyCode, event);
		break;
		} 
		return res;
	}


	private Flickr.User getUserFromLayer() {
		// The layer's group id is used as the user id; a missing layer gives null.
		return mLayer == null ? null : Flickr.User.fromId(mLayer.flickrgroup);
	} 


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(STATE_USER, mUser);
		outState.putInt(STATE_PAGE, mCurrentPage);
		outState.putInt(STATE_PAGE_COUNT, mPageCount);
	}

	private void loadPhotos() {
		// Non-null only when a previous instance retained data across a configuration change. It
		// is then cast to a LoadedPhoto array and shown without any network request.
		Object data = getLastNonConfigurationInstance();

		if (data == null) {
			// A layer without a group starts no task, so the grid stays empty.
			if (mLayer.flickrgroup != null) {
				mTask = new GetPhotoListTask().execute(mCurrentPage);
			}
		} else {
			LoadedPhoto[] photos = (LoadedPhoto[]) data;
			for (LoadedPhoto photo : photos)
				mAdapter.addItem(photo);
		}

	} 

	private void showPhotos(Flickr.PhotoList photos) {
		mImageList = photos;
		mTask = new GetThumbnailsTask().execute(photos);
	}

	private class GetPhotoListTask extends AsyncTask<Integer, Void, Flickr.PhotoList> {

		@Override
		protected void onPreExecute() {

			// The parent window shows a spinner while the list is fetched; the determinate bar
			// stays hidden until thumbnails start.
			getParent().setProgressBarVisibility(false);
			getParent().setProgressBarIndeterminateVisibility(true);
		}


		@Override
		public Flickr.PhotoList doInBackground(Integer... params) {
			// params[0] is the page number passed to execute.
			return Flickr.get().getGroupPhotos(mUser, PHOTOS_COUNT_PER_PAGE, params[0], TourPicturesActivity.this);
		}

		@Override
		public void onPostExecute(Flickr.PhotoList photos) {
			// Cleared first so that showPhotos can store the thumbnail task in mTask.
			mTask = null;
			showPhotos(photos);
			TextView tv = (TextView)findViewById(R.id.status_label);
			// An empty list hides the grid and shows the status message. The thumbnail task still
			// starts and finishes without items.
			if(photos.getCount()==0)
			{
				tv.setVisibility(View.VISIBLE);
				mGridView.setVisibility(View.GONE);
				tv.setText(R.string.no_images_avail);
			}
			else
			{
				mGridView.setVisibility(View.VISIBLE);
				tv.setVisibility(View.GONE);
			}

		}

	}

	private class GetThumbnailsTask extends
	AsyncTask<Flickr.PhotoList, Object, Flickr.PhotoList> {
		@Override
		public Flickr.PhotoList doInBackground(Flickr.PhotoList... params) {
			Flickr.PhotoList photos = params[0];

			int count = photos.getCount();
			// Kept for onProgressUpdate to turn the index into a fraction.
			mSize = count;
			for (int i = 0; i < count && !isCancelled(); i++) {
				Flickr.Photo photo = photos.get(i);
				Bitmap b = null;

				try {
					String url = photo.getUrl(Flickr.PhotoSize.SMALL_SQUARE);
					// The bitmap is read only after caching succeeds. Any exception is swallowed,
					// which leaves b null, so the placeholder is used.
					if(FileManager.cachePublicImage(TourPicturesActivity.this, url))
					{
						b= FileManager.getCachedPublicImage(TourPicturesActivity.this, url);
					}

				} catch (Exception e) {
				}

				if (isCancelled()) break;

				// fall back to the placeholder image when the thumbnail could not be loaded
				if (b == null) {
					try {

						b = BitmapFactory.decodeResource(getResources(), R.drawable.content_dummy);

					} catch (Exception e) {
					}
				}

				// The index travels with the item so the UI thread can compute progress while it
				// appends the photo.
				publishProgress(new LoadedPhoto(b, photo), i);
			}
			return photos;
		}

		@Override
		public void onProgressUpdate(Object... value) {

			int i = ((Integer)value[1]).intValue();

			// Window progress runs from 0 to 10000. Index 25 of 100 gives 2500, a quarter; the
			// last item gives 9900, and onPostExecute sets PROGRESS_END.
			getParent().setProgress((int) (10000.0 * i / mSize));
			mAdapter.addItem((LoadedPhoto) value[0]);
			mAdapter.updateDisplay();
		}



		int mSize;

		@Override
		protected void onPreExecute() {

			getParent().setProgressBarVisibility(true);
			getParent().setProgressBarIndeterminateVisibility(true);
			getParent().setProgress(0);

		}

		@Override
		public void onPostExecute(Flickr.PhotoList result) {
			// The page count is read from the returned list once all thumbnails are processed.
			mPageCount = result.getPageCount();
			mTask = null;
			getParent().setProgress(Window.PROGRESS_END);
			getParent().setProgressBarVisibility(false);
			getParent().setProgressBarIndeterminateVisibility(false);

		}


	}

	/**
	 * Grid adapter over LoadedPhoto items, appended either during thumbnail loading or when
	 * retained items are restored.
	 */
	class GalleryPickerAdapter extends BaseAdapter {


		ArrayList<LoadedPhoto> mItems;
		LayoutInflater mInflater;

		GalleryPickerAdapter(LayoutInflater inflater) {
			mItems = new ArrayList<LoadedPhoto>();
			mInflater = inflater;
		}

		public void addItem(LoadedPhoto photo) {
			mItems.add(photo);
		}

		public void updateDisplay() {
			notifyDataSetChanged();
		}

		public void clear() {
			mItems.clear();
		}

		public int getCount() {
			return mItems.size();
		}

		/**
		 * Returns the photo, not the bitmap, for the clicked position.
		 */
		public Flickr.Photo getItem(int position) {
			return mItems.get(position).mPhoto;
		}

		public long getItemId(int position) {
			return position;
		}

		public String baseTitleForPosition(int position) {
			return mItems.get(position).mPhoto.getTitle();
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView image;
			

			// A new view is built only when none is recycled. Recycled views keep their size and
			// scale type, so only the bitmap is reset below.
			if (convertView == null) { 
				image = new ImageView(TourPicturesActivity.this); 
				
				// four square cells per row
				int cellSize = (((getWindowManager().getDefaultDisplay().getWidth()-40)/4));
				// For a 480-pixel-wide display, cellSize = (480 - 40) / 4 = 110, giving 110×110 cells.
				image.setLayoutParams(new AbsListView.LayoutParams(cellSize,cellSize));
				// FIT_CENTER keeps the thumbnail's aspect ratio inside the square cell.
				image.setScaleType(ImageView.ScaleType.FIT_CENTER); 
				image.setPadding(0, 0, 0, 0); 
			} else { 
				image = (ImageView) convertView; 
				
			}	


			LoadedPhoto item = mItems.get(position);

			// A null bitmap, when even the placeholder failed to decode, leaves the cell blank.
			image.setImageBitmap(item.mBitmap);

			return image;
		}
	}
}
