/*
 * Uploads a post's images one at a time and appends an image entry for each one to a JSON array
 * the caller supplies. runImageUploadJob fills a Job and calls run. For each image, run gets a
 * transient item id, uploads the local file under it, then records the id and caption. The first
 * failure stops the loop, and run returns false.
 */
package com.lorroza.android.v6;

import com.lorroza.android.SquareSpaceContext;
import com.lorroza.android.data.ImageData;
import com.lorroza.android.data.Post;
import com.lorroza.android.util.AppUtils;
import com.lorroza.android.v6.api.ApiCommonDataClient;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Job {

    public Post post;
    public String collectionId;
    public int n_total;
    public int n_done;
    public int status;

    private JSONArray body;
    private List<ImageData> data;

    SquareSpaceContext context;

    /**
     * Returns null when there are no images; otherwise returns the result of run. images must not
     * be null, since its size is read before that check.
     */
    public static Boolean runImageUploadJob(SquareSpaceContext context, String cid, Post post, List<ImageData> images, JSONArray body) {
        Job job = new Job();
        job.collectionId = cid;
        job.post = post;
        job.context = context;
        job.data = images;
        job.n_total = images.size();
        job.body = body;

        if (job.n_total == 0) {
            return null;
        }

        return Boolean.valueOf(job.run());
    }

    public boolean run() {
        boolean success = false;
        ApiCommonDataClient dClient = new ApiCommonDataClient(context.getContext(),
                        context.getActiveUser(), collectionId);

        if (data == null || data.size() != n_total) {
            return success;
        }

        try {
            AppUtils.logD("Uploading " + data.size());
            for (ImageData d : data) {
                // Each upload needs a fresh transient item id first, because SaveImage stores the
                // file under that id.
                String saveId = dClient.SaveTransientItem();

                String fn = d.getImageFileName(context.getContext());
                if (saveId == null || !dClient.SaveImage(fn, saveId, new File(d.findLocalPath(context.getContext())))) {
                    throw new Exception("Failed to save image: " + fn);
                }

                JSONObject temp = new JSONObject();
                temp.put("type", "image");
                // A null caption becomes an empty string, since org.json's put with a null value
                // removes the key instead of storing it.
                if(d.getCaption() != null)
                    temp.put("content", d.getCaption());
                else
                    temp.put("content", "");
                temp.put("id", saveId);

                // body is the caller's array and is changed in place; entries for images uploaded
                // before a failure stay in it.
                body.put(temp);
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

}
