/*
 * Holds one purchasable variant of a merchandise item: a description and a total that stays -1
 * when the server gave none. The JSON constructor reads option_description and option_total
 * separately, so either can be missing without losing the other.
 */
package app.participant.sync;

import io.realm.RealmObject;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchandiseOption extends RealmObject {
    private String description;
    private int total;

    public MerchandiseOption(){
        this.setDescription("");
        this.setTotal(-1);
    }

    public MerchandiseOption(JSONObject obj){

        this.setDescription("");
        this.setTotal(-1);

        try {
            this.setDescription(obj.getString("option_description"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            this.setTotal(obj.getInt("option_total"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getTotal() {
        return total;
    }

    public String getDescription() {
        return description;
    }

    public void setTotal(int value){
        this.total = value;
    }

    public void setDescription(String desc){
        this.description = desc;
    }
}
