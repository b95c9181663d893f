package com.lorroza.android.protoapp_old;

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

    private static final long serialVersionUID = 5858142876913076090L;

    @DatabaseField (generatedId = true)
    private Integer imageDataId;

    @DatabaseField (dataType = DataType.DATE_LONG)
    Date createdOn;

    @DatabaseField
	Integer postId;

    /**
     * The imageDataId is a unique itentifer for
     * the data associated with a local image.
     */
	public Integer getImageDataId() {
		return imageDataId;
	}

    /**
     * Set the imageDataId to a unique value. This value
     * helps dereference the image from its true location
     * @param imageDataId
     */
	public void setImageDataId(Integer imageDataId) {
		this.imageDataId = imageDataId;
	}

    /**
     * Get the date this image was created
     */
    public Date getCreatedOn() {
		return createdOn;
	}

    /**
     * Set the date this image was created
     * @param createdOn
     */
	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

    /**
     * Get the internal identifer for the post to which this image belongs
     */
	public Integer getPostId() {
		return postId;
	}

    /**
     * Set the post to which this image belongs
     * @param postId
     */
	public void setPostId(Integer postId) {
		this.postId = postId;
	}
	
	@DatabaseField
	String filePath;

    /**
     * Return the path to the source image
     * which this ImageData represents.
     */
	public String getFilePath() {
		return filePath;
	}

    /**
     * Set the path to which this ImageData represents.
     * @param filePath
     */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

    /**
     * Whether a given image is remote, i.e. has passed back
     * through the service.
     */
    @DatabaseField
	boolean remote;
	
	public boolean isRemote() {
		return remote;
	}
	public void setRemote(boolean remote) {
		this.remote = remote;
	}
	
	/**
	 * Returns the image at filePath as JPEG bytes at quality 90, scaled and framed to a square of
	 * longestSide on each side. A content URI in filePath is first resolved to a file path through
	 * the media store.
	 */
	public byte[] getImageData(Context context, int longestSide) throws IOException {
		Bitmap bmp;
		String filePath = findLocalPath(context);
		// Load local instance of new image
		bmp = ImageUtilities.loadLocalImage(filePath, longestSide);
        bmp = ImageUtilities.scaleAndFrame(bmp, longestSide, longestSide);
		// The 100 KB figure is only the starting buffer size. The stream grows if the JPEG is
		// larger.
		ByteArrayOutputStream outstream = new ByteArrayOutputStream(100 * 1024);
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, outstream);
		outstream.flush();
		byte[] bytes = outstream.toByteArray();
		return bytes;
	}

    /**
     * Remote images load from the service URL, rebuilt for the given account. Local images load
     * from their resolved file path.
     */
    public String getLoadPath(Context context, com.lorroza.android.data.WebAccount webAccount) {
        return remote ?
            ActivityUtils.fixRemoteUri(filePath, webAccount) :
            findLocalPath(context);
    }

    /**
     * A filePath that starts with "content" is treated as a content URI and resolved through the
     * MediaStore DATA column. Any other value is returned unchanged. A null filePath throws here.
     */
    private String findLocalPath(Context context) {
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        String filePath = getFilePath();
        boolean localContent = getFilePath().startsWith("content");
        if (localContent) {
            // This is a content uri. Resolve it into a file path
            Cursor cursor = context.getContentResolver().query(Uri.parse(filePath), filePathColumn, null, null, null);
            // The first row's DATA column is taken as the file path. With no row, or no cursor, the
            // uri is returned as it is and fails to load as a file.
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                filePath = cursor.getString(columnIndex);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return filePath;
    }

    /**
     * Builds a thumbnail whose sides are at most thumbMaxDim, caches it under urlString, and
     * returns it. Returns null on IOException. Remote images are downloaded. Local images use the
     * EXIF thumbnail when there is one, and the full file otherwise.
     */
    public Drawable fetchDrawable(String urlString, int thumbMaxDim, Context context) {
		try {
            AppUtils.logD("image url:"+urlString);
            Bitmap bitmap = null;
            if (remote) {
                InputStream is = fetch(urlString);
                bitmap = BitmapFactory.decodeStream(is);
            } else {
                ExifInterface exif = new ExifInterface(urlString);
                byte[] bytes = exif.getThumbnail();
                String orientation = exif.getAttribute("Orientation");
                AppUtils.logI("Orientation: "+orientation);
                if (bytes != null) {
                    Bitmap tmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // EXIF thumbnails are stored unrotated, so the orientation from the EXIF data
                    // is applied while scaling.
                    bitmap = ImageUtilities.scaleRotateBitmapFromExif(tmp, exif, thumbMaxDim);
                } else {
                    bitmap = ImageUtilities.loadLocalImage(urlString, thumbMaxDim);
                }
            }
			// Both branches end in the same square frame, so cached thumbnails all have the same
			// shape.
			bitmap = ImageUtilities.scaleAndFrame(bitmap, thumbMaxDim, thumbMaxDim);
            CoreAppUtils.saveCachedFile(context, urlString, bitmap);
			return new BitmapDrawable(bitmap);
		} catch (IOException e) {
			AppUtils.logE("Image load failed", e);
		}
		return null;
	}
	
	/**
	 * Shows the cached thumbnail at once if one exists. Otherwise the thumbnail is built on a new
	 * thread and handed back through a Handler in a message with what = 1.
	 */
	public void fetchDrawableThumbOnThread(final com.lorroza.android.data.WebAccount activeUser, final ImageView imageView, final int thumbMaxDim, final Context context) {
        final String urlString = getLoadPath(context, activeUser);
        File cachedFile = CoreAppUtils.getCachedFile(context, urlString);
        if (cachedFile != null) {
            Bitmap fileContent = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
            imageView.setImageBitmap(fileContent);
        } else {
            // The Handler is created here, on the calling thread, so the ImageView is updated on
            // that thread's looper and not on the worker thread.
            final Handler handler = new com.lorroza.android.data.ImageData.ImageDownloadedHandler(imageView);
            Thread thread = new Thread() {
                @Override
                public void run() {
                    Drawable drawable = fetchDrawable(urlString, thumbMaxDim, context);
                    Message message = handler.obtainMessage(1, drawable);
                    handler.sendMessage(message);
                }
            };
            thread.start();
        }
	}
	
	/**
	 * Returns the response body stream without checking the HTTP status. The caller decodes the
	 * stream and never closes it.
	 */
	private InputStream fetch(String urlString) throws IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
	    HttpGet request = new HttpGet(urlString);
	    HttpResponse response = httpClient.execute(request);
	    return response.getEntity().getContent();
	}
}
