package com.lorroza.android.v6.api;

import android.content.Context;

import com.lorroza.android.data.WebAccount;
import com.lorroza.android.v6.Constants;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Perform job related API operations on the server.  This client wraps the endpoints
 * under "/api/job". */
public class ApiJobClient extends ApiBaseClient {
    public ApiJobClient(Context context, WebAccount account) {
        super(context);
        this.account = account;
    }

    /** Check the status on a given job ID.  Using iteration to find the correct Enum
     * @param id A string of the job id to check the status on
     * @return Corresponding enum value of the job status, IOERROR if none matches */
    public Constants.JobStatus CheckJob(String id) {
        // Starts as IOERROR so a failed call, empty reply, unreadable status or unmatched status
        // value all report IOERROR.
        Constants.JobStatus output = Constants.JobStatus.IOERROR;
        List<String> temp = new ArrayList<String>();
        temp.add(id);
        JSONArray res = CheckJobs(temp);

        if (res != null && res.length() > 0) {
            try {
                // Only the first entry is read, matching the single ID sent.
                JSONObject job = res.getJSONObject(0);

                for (Constants.JobStatus status : Constants.JobStatus.values()) {
                    // The value is compared with equals against the int from JSON, so this relies
                    // on value() returning an Integer-compatible object.
                    if (status.value().equals(job.getInt("status"))) {
                        output = status;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return output;
    }

    /**
     * Checks on the status of multiple jobs.
     *
     * @param jobIds A list of job IDs to check on
     * @return JSON array of JSON Objects
     * [{
     *      status: //Integer (value) representing the status of this job
     * }]
     */
    public JSONArray CheckJobs(List<String> jobIds) {
        List<NameValuePair> form_data = new ArrayList<NameValuePair>();

        // Each ID becomes a repeated "jobIds" field; the reply array is returned as-is, or null
        // when restCallArray fails.
        for (int i = 0; i < jobIds.size(); i++) {
            form_data.add(new BasicNameValuePair("jobIds", jobIds.get(i)));
        }

        String url = Constants.Endpoint.getURL(context, "/api/job/CheckJobs", account.getWebsiteIdentifier());
        return restCallArray(url, form_data, account.getWebsiteIdentifier());
    }
}
