package app.handlers;

import android.content.DialogInterface;
import android.widget.Toast;

import com.sysatia.refoundation.OrderInfoActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfoPrintClickListener implements DialogInterface.OnClickListener{

    public final OrderInfoActivity activity;

    public final JSONObject orderJson;

    public OrderInfoPrintClickListener(OrderInfoActivity activity, JSONObject orderJson){
        this.activity = activity;
        this.orderJson = orderJson;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // Prints over USB whatever button was pressed; a JSONException prints its stack
            // trace and shows a short message to the user.
            OrderInfoActivity.printTicketsUsb(activity,orderJson);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(activity, "Could not print the order: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
