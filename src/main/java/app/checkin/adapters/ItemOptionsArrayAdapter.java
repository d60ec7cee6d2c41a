/*
 * Feeds a list or spinner of a merchandise item's options, drawing sold-out options in grey
 * italics and stopping them from being picked. Row text comes from the option looked up by id in
 * optionList. The optionNames array given to ArrayAdapter only sets how many rows there are.
 * getView and isEnabled both look up the option the same way, by the id at the row's index.
 */
package app.checkin.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.re_check_in_app_2.R;

import app.participant.sync.Merchandise;

public class ItemOptionsArrayAdapter extends ArrayAdapter {
    public Context context;
    public int resourceId;
    public Merchandise optionList;
    /**
     * Runs parallel to optionNames: index i of both arrays refers to the same option. Each id must
     * be a key present in optionList.getOptions().
     */
    public Object[] itemIds;

    public ItemOptionsArrayAdapter(Context context, int resource, Object[] optionNames, Object[] itemIds, Merchandise optionList) {
        super(context, resource, optionNames);
        this.optionList = optionList;
        this.context = context;
        this.resourceId = resource;
        this.itemIds = itemIds;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when one is given. Both branches below reset typeface and
        // colour, so a reused sold-out row does not stay grey.
        if (convertView == null){
            convertView = LayoutInflater.from(this.context).inflate(resourceId,parent,false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.array_adapter_text);

        // Only a total of exactly 0 counts as sold out. For example, a total of 0 shows "Sold out
        // - Large", while a total of 5 shows "Large".
        if (optionList.getOptions().get(itemIds[position]).getTotal() == 0 ){
            textView.setText("Sold out - " + optionList.getOptions().get(itemIds[position]).getDescription());
            textView.setTypeface(null, Typeface.ITALIC);
            textView.setTextColor(context.getColor(R.color.common_google_signin_btn_text_light_default));
        }else {
            textView.setText(optionList.getOptions().get(itemIds[position]).getDescription());
            textView.setTypeface(null, Typeface.NORMAL);
            textView.setTextColor(context.getColor(R.color.black));
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        Log.d("ItemOptionsArrayAdapter","position: "+position);
        Log.d("ItemOptionsArrayAdapter","object: "+ optionList.getOptions().get(itemIds[position]).getDescription());
        // Returning false keeps the option from being selected. Any other total defers to
        // ArrayAdapter, which enables every row.
        if (optionList.getOptions().get(itemIds[position]).getTotal() == 0){
            Log.d("ItemOptionsArrayAdapter", "isDisabled: option limit "+ optionList.getOptions().get(itemIds[position]).getTotal());
            return false;
        }else {
            Log.d("ItemOptionsArrayAdapter", "isEnabled: option limit "+optionList.getOptions().get(itemIds[position]).getTotal());
            return super.isEnabled(position);
        }
    }
}
