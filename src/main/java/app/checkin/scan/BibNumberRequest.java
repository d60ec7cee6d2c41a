/*
 * JSON request for bib-number calls that copies the HTTP status onto the shared controller before
 * normal parsing, so the error listener can branch on it.
 */
package app.checkin.scan;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class BibNumberRequest extends JsonObjectRequest {
    public final BibNumberController owner;

    public BibNumberRequest(BibNumberController owner, int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        super(method, url, jsonRequest, listener, errorListener);
        this.owner = owner;
    }

    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Set before parsing, so the code is available even when parsing ends in a ParseError.
        this.owner.statusCode = response.statusCode;

        return super.parseNetworkResponse(response);
    }
}
