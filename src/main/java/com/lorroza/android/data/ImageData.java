/*
 * Stores one image attached to a post, as a local path, a content URI or a server URL (the remote
 * flag), and turns it into JPEG bytes or a thumbnail drawable. findLocalPath resolves content URIs
 * through the media store, and the byte getters, getLoadPath and getImageFileName build on it.
 * fetchDrawableThumbOnThread checks the file cache first. On a miss it runs fetchDrawable on a new
 * thread, which decodes, scales, frames and caches the bitmap, then posts the drawable to
 * ImageDownloadedHandler, which sets it on the ImageView.
 */
package com.lorroza.android.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lorroza.android.util.ActivityUtils;
import com.lorroza.android.util.AppUtils;
import com.lorroza.android.util.CoreAppUtils;
import com.lorroza.android.util.ImageUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@DatabaseTable
public class ImageData implements Serializable {

	private static final long serialVersionUID = -8713878350427267260L;

	@DatabaseField
	String caption;

	/**
	 * Generated by the database on insert, so it stays null until the row is created.
	 */
	@DatabaseField(generatedId = true)
	private Integer imageDataId;

	@DatabaseField(dataType = DataType.DATE_LONG)
	Date createdOn;

	@DatabaseField
	String postId;

	@DatabaseField
	String filePath;

	/**
	 * True when filePath is a server URL rather than a local path or content URI; it picks the
	 * branch in getLoadPath and fetchDrawable.
	 */
	@DatabaseField
	boolean remote;

	public ImageData() {

	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public Integer getImageDataId() {
		return imageDataId;
	}

	public void setImageDataId(Integer imageDataId) {
		this.imageDataId = imageDataId;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean isRemote() {
		return remote;
	}

	public void setRemote(boolean remote) {
		this.remote = remote;
	}

	/**
	 * Full image re-encoded as JPEG at quality 90, passing a very large dimension limit to
	 * loadLocalImage instead of a thumbnail size; returns null when the file cannot be decoded.
	 */
	public byte[] getImageData1(Context context) throws IOException {
		String path = findLocalPath(context);
		Bitmap bitmap = ImageUtilities.loadLocalImage(path, 99999999);
		if (bitmap == null) {
			return null;
		}
		// 100 KB is only the starting buffer capacity; ByteArrayOutputStream grows past it as
		// needed.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(100 * 1024);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		baos.flush();
		return baos.toByteArray();
	}

	/**
	 * Loads with maxThumbDim as the limit, then scaleAndFrame fits the bitmap into a maxThumbDim
	 * square before JPEG encoding at quality 90; null when decoding fails.
	 */
	public byte[] getImageData(Context context, int maxThumbDim) throws IOException {
		String path = findLocalPath(context);
		Bitmap bitmap = ImageUtilities.loadLocalImage(path, maxThumbDim);
		if (bitmap == null) {
			return null;
		}
		bitmap = ImageUtilities.scaleAndFrame(bitmap, maxThumbDim, maxThumbDim);
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(100 * 1024);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		baos.flush();
		return baos.toByteArray();
	}

	/**
	 * Remote images get their URL adjusted for the account by fixRemoteUri; local ones are
	 * resolved through findLocalPath. The result is both the key for the file cache and the source
	 * that fetchDrawable opens.
	 */
	public String getLoadPath(Context context, WebAccount webAccount) {
		if (remote) {
			String fix = ActivityUtils.fixRemoteUri(filePath, webAccount);
			return fix;
		} else {
			return findLocalPath(context);
		}
	}

	/**
	 * Precondition: filePath must be non-null, since startsWith is called on it. Only values
	 * starting with "content" are looked up; any other value, such as a plain file path, is
	 * returned unchanged.
	 */
	public String findLocalPath(Context context) {
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		String filePath = this.getFilePath();

		// content:// URIs are resolved to a file path through the media store
		Cursor cursor = null;
		boolean filePathStartsWithContent = this.getFilePath().startsWith("content");
		if (filePathStartsWithContent) {
			cursor = context.getContentResolver().query(Uri.parse(filePath), filePathColumn, null, null, null);
			// With no row, or no cursor, the uri is returned as it is and fails to load as a file.
			if (cursor != null && cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				filePath = cursor.getString(columnIndex);
			}
			// Closed after the read whether or not a row was found.
			if (cursor != null) {
				cursor.close();
			}
		}
		return filePath;
	}

	/**
	 * The no-argument Handler constructor binds to the looper of the creating thread, so
	 * handleMessage and the ImageView update run there rather than on the worker thread.
	 */
	public static class ImageDownloadedHandler extends Handler {

		private ImageView imageView;

		public ImageDownloadedHandler(ImageView iv) {
			super();
			this.imageView = iv;
		}

		@Override
		public void handleMessage(Message message) {
			// message.obj is null when loading failed, which clears the view's image.
			imageView.setImageDrawable((Drawable) message.obj);
		}
	}

	/**
	 * Downloads over HTTP when remote, or reads from disk otherwise. The bitmap is scaled and
	 * framed into a maxThumbDim square, written to the file cache under urlString, and wrapped as
	 * a drawable. Returns null on any decode failure or IOException.
	 */
	public Drawable fetchDrawable(String urlString, int maxThumbDim, Context context) {
		try {
			AppUtils.logD("image url:" + urlString);
			Bitmap bitmap;
			if (remote) {
				InputStream is = fetch(urlString);
				bitmap = BitmapFactory.decodeStream(is);
			} else {
				// A local file prefers its embedded EXIF thumbnail, which is passed with the EXIF
				// data to scaleRotateBitmapFromExif. Without one, the whole file is loaded with
				// maxThumbDim as the limit.
				ExifInterface exifInterface = new ExifInterface(urlString);
				byte[] thumbBytes = exifInterface.getThumbnail();

				String tag = android.media.ExifInterface.TAG_ORIENTATION;

				String attr = exifInterface.getAttribute(tag);
				AppUtils.logI("Orientation: " + attr);
				if (thumbBytes != null) {
					Bitmap decodeByteArray = BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length);
					bitmap = ImageUtilities.scaleRotateBitmapFromExif(decodeByteArray, exifInterface, maxThumbDim);
				} else {
					bitmap = ImageUtilities.loadLocalImage(urlString, maxThumbDim);
				}
			}
			if (bitmap == null) {
				return null;
			}
			Bitmap bitmap2 = ImageUtilities.scaleAndFrame(bitmap, maxThumbDim, maxThumbDim);
			if (bitmap2 == null) {
				return null;
			}
			// Cached under the same urlString that fetchDrawableThumbOnThread looks up, so a later
			// call for this image is served from the cache without a thread.
			CoreAppUtils.saveCachedFile(context, urlString, bitmap2);
			return new BitmapDrawable(context.getResources(), bitmap2);
		} catch (IOException e) {
			AppUtils.logE("Image load failed", e);
			return null;
		}
	}

	/**
	 * A cache hit is decoded and set synchronously on the calling thread. A miss creates a
	 * Handler, so the caller must be on a thread with a looper, usually the UI thread.
	 */
	public void fetchDrawableThumbOnThread(final WebAccount webAccount, final ImageView imageView, final int defaultSize,
			final Context context) {
		final String urlString = getLoadPath(context, webAccount);
		File cachedFile = CoreAppUtils.getCachedFile(context, urlString);
		if (cachedFile != null) {
			Bitmap decodeFile = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
			imageView.setImageBitmap(decodeFile);
			return;
		}

		final Handler handler = new ImageDownloadedHandler(imageView);

		// fetchDrawable does network and disk I/O, so it runs off the calling thread, and its
		// result is handed back through the handler.
		Thread thread = new Thread() {
			@Override
			public void run() {
				final Drawable drawable = fetchDrawable(urlString, defaultSize, context);
				Message message = handler.obtainMessage(1, drawable);
				handler.sendMessage(message);
			}
		};
		thread.start();
	}

	/**
	 * Executes a GET and returns the response entity's content stream for
	 * BitmapFactory.decodeStream.
	 */
	private InputStream fetch(String urlString) throws IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(urlString);
		HttpResponse response = httpClient.execute(request);
		return response.getEntity().getContent();
	}

	/**
	 * Last path segment of the resolved path, e.g. /sdcard/DCIM/a.jpg gives a.jpg. A content URI
	 * that failed to resolve yields its own last segment.
	 */
	public String getImageFileName(Context context) {
		String localPath = findLocalPath(context);
		File file = new File(localPath);
		String name = file.getName();
		return name;
	}
}
