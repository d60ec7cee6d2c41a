/*
 * Stores a volunteer's job assignments in Realm and sends check-in changes for one of them back to
 * the server. parseJobs fills the table from a jobs array, keying each row by the volunteer, job
 * and assignment ids. submitCheckIn posts one row's check-in state with the stored user token. On
 * failures other than parse and auth errors it marks the row with status 0. The status column
 * starts at 1 for every newly built job.
 */
package app.participant.sync;

import android.content.Context;
import android.widget.Toast;

import com.re_check_in_app_2.R;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.ParseError;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Job2 extends RealmObject {

    /**
     * Volunteer id, stored under the column volunteerID and sent as id.
     */
    @RealmField("volunteerID")
    private int id;
    private int jobId;
    private int jlsId;
    private String description;
    private int checkedIn;
    /**
     * Composite of id, jobId and jlsId built in parseJobs; id 7, job_id 3 and jls_id 12 give
     * "7-3-12".
     */
    @PrimaryKey
    private String key;
    /* status of a certain job on the screen / view
    1: pending submission
    */
    @RealmField("sendStatus")
    private int status;




    /**
     * Every new instance starts at status 1, pending submission, including rows built by
     * parseJobs.
     */
    public Job2(){
        this.setStatus(1);
    }

    public int getJlsId() { return this.jlsId; }

    public int getJobId(){
        return this.jobId;
    }
    public int getStatus() {return this.status;}
    public int getCheckedIn() {
        return this.checkedIn;
    }
    public String getDescription() { return this.description; }
    public int getId() { return this.id; }
    public String getKey() { return this.key; }

    public void setCheckedIn(int check_in) { this.checkedIn = check_in; }
    public void setDescription(String description) { this.description = description; }
    public void setJlsId(int assignment_id) {
        this.jlsId = assignment_id;
    }
    public void setKey(String string) {
        this.key = string;
    }
    public void setJobId(int jobId) {
        this.jobId = jobId;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public void setId(int id) {
        this.id = id;
    }

    public void submitCheckIn(Context context, String eventYearId){

        // This instance is closed in finally once the token is read, before the request is queued;
        // the request body holds only strings and numbers read before closing.
        Realm realm = Realm.getDefaultInstance();

        String URL = context.getString(R.string.siteURL) + "/volunteer/update-job";
        JSONObject object = new JSONObject();
        try {
            // findFirst returns the first stored user, whose token authenticates the request.
            User user = realm.where(User.class).findFirst();

            object.put("token",user.getToken());
            object.put("event_year_id", eventYearId);
            object.put("id",this.getId());
            object.put("job_id",this.getJobId());
            object.put("jls_id",this.getJlsId());
            object.put("check_in_status",this.getCheckedIn());
        } catch (JSONException e) {
        } finally {
            realm.close();
        }
        // No success listener is given, so a successful post leaves status unchanged.
        Request req = new JsonObjectRequest(Request.Method.POST, URL, object, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A ParseError is ignored, so a response body that is not a JSON object does not
                // mark the job as failed.
                if(error instanceof ParseError){
                    return;
                }
                if (error instanceof AuthFailureError) {
                    try {
                        new User().showTokenExpiredDialog(context);
                    } catch (Exception e) {}
                    Toast.makeText(context, "Wrong credentials", Toast.LENGTH_SHORT).show();
                    return;
                }

                /* Block of code on error */
                try (Realm r = Realm.getDefaultInstance()) {
                    r.executeTransaction(new Realm.Transaction() {
                        @Override public void execute(Realm realm) {
                            setStatus(0);
                        }
                    });
                } catch (Exception e){}

            }
        });
        // Add the request to the RequestQueue.
        RequestQueue queue = RequestQueueSingleton.getInstance(context).getRequestQueue();
        // 30 s timeout and one retry; Volley grows the timeout by 30000 × 1.0, so the retry waits
        // 60 s.
        req.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0F));

        queue.add(req);
    }

    public static void parseJobs(JSONObject object, Realm realm) throws JSONException {
        // Read before the transaction, so a missing jobs array throws to the caller.
        JSONArray jobs = object.getJSONArray("jobs");;

        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override public void execute(Realm realm) {
                for (int i = 0; i < jobs.length(); i++){
                    // A malformed entry is logged and skipped; the other jobs are still stored.
                    try {
                        JSONObject obj = jobs.getJSONObject(i);

                        // The constructor sets status 1 and insertOrUpdate writes every field, so
                        // re-syncing a job whose key already exists resets its status to 1.
                        Job2 job = new Job2();
                        job.setId(obj.getInt("id"));
                        job.setJobId(obj.getInt("job_id"));
                        job.setJlsId(obj.getInt("jls_id"));
                        job.setCheckedIn(obj.getInt("checked_in"));
                        job.setDescription(obj.getString("job_description"));
                        job.setKey(job.getId() + "-" + job.getJobId() + "-"+  job.getJlsId());
                        realm.insertOrUpdate(job);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, null, null);

    }


};
