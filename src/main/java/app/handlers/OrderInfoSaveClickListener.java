package app.handlers;

import android.content.DialogInterface;
import android.widget.Toast;

import com.sysatia.refoundation.OrderInfoActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfoSaveClickListener implements DialogInterface.OnClickListener{

    public final OrderInfoActivity activity;
    public final JSONObject orderJson;

    public OrderInfoSaveClickListener(OrderInfoActivity activity, JSONObject orderJson){
        this.activity = activity;
        this.orderJson = orderJson;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // Whatever the class name says, this prints over Bluetooth for any button; a
            // JSONException prints its stack trace and tells the user printing failed.
            OrderInfoActivity.printTicketsBluetooth(activity,orderJson);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(activity, "Could not print ticket: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
