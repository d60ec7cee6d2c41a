/*
 * Stores each sale item in Realm, keyed by item id, with its event, description, photo, price and
 * a dictionary of options keyed by option id. parseMerchandise reads the merchandise array up
 * front. It then builds each item and its MerchandiseOption entries inside one asynchronous
 * transaction. An item whose fields or options fail to parse is logged and skipped, and the rest
 * are still saved.
 */
package app.participant.sync;

import android.util.Log;

import io.realm.Realm;
import io.realm.RealmDictionary;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* This class is a model for the list of items sold at a certain event
* */
public class Merchandise extends RealmObject {

    @PrimaryKey
    private int itemId;
    @RealmField("eventID")
    private int eventYearId;
    private String description;  //ex. "Event shirt"
    private String photo;
    private float price;
    private RealmDictionary<MerchandiseOption> options; //possible choices for a given merchandise item, keyed by option id
    @Ignore
    private boolean synced; // set once a cart item has been built from this item; not stored


    /**
     * Defaults give id 0, empty strings and price 0, so these getters return no null before
     * parsing; options stays null until setOptions.
     */
    public Merchandise(){
        this.setItemId(0);
        this.setEventYearId(0);
        this.setDescription("");
        this.setPhoto("");
        this.setPrice(0);
    }

    public RealmDictionary<MerchandiseOption> getOptions() {
        return options;
    }

    public String getDescription() {
        return description;
    }

    public int getEventYearId() {
        return eventYearId;
    }

    public int getItemId() {
        return itemId;
    }

    public float getPrice() {
        return price;
    }

    public String getPhoto() {
        return photo;
    }

    public void markSynced() { synced = true; }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setEventYearId(int eventYearId) {
        this.eventYearId = eventYearId;
    }

    public void setOptions(RealmDictionary options) {
        this.options = options;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public static void parseMerchandise(JSONObject object, Realm realm, CompletionCallback callback) throws JSONException {

        // Read outside the transaction, so a response without merchandise throws to the caller and
        // the callback never runs.
        JSONArray merchandise = object.getJSONArray("merchandise");

        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override public void execute(Realm realm) {

                for (int i = 0; i < merchandise.length(); i++){
                    // The catch takes any Exception, so a missing key anywhere in the item,
                    // including its options array, drops just that item.
                    try {
                        JSONObject obj = merchandise.getJSONObject(i);
                        Merchandise merch = new Merchandise();
                        merch.setItemId(obj.getInt("item_id"));
                        merch.setEventYearId(obj.getInt("event_year_id"));
                        merch.setDescription(obj.getString("item_description"));
                        merch.setPhoto(obj.getString("item_photo"));
                        // The JSON double is narrowed to float: 12.5 is stored exactly, while
                        // 19.99 keeps only float precision.
                        merch.setPrice((float) obj.getDouble("item_price"));
                        // Each item gets a fresh unmanaged dictionary, filled below and written
                        // together with the item.
                        merch.setOptions(new RealmDictionary());

                        //Perform all actions for each available merchandise option
                        JSONArray options = obj.getJSONArray("options");




                        Log.d("processItemsAsync", "Item Description: " + merch.getDescription());
                        for (int j = 0 ; j < options.length(); j++){
                            JSONObject optionObject = options.getJSONObject(j);

                            MerchandiseOption opt = new MerchandiseOption(optionObject);
                            // Keys are option_id strings; a repeated option_id replaces the
                            // earlier option.
                            merch.getOptions().put(optionObject.getString("option_id"), opt);

                            Log.d("processItemsAsync", "Item Option ID: " + optionObject.getString("option_id"));
                            // getString here throws when option_description is absent, so such an
                            // option skips the whole item even though the MerchandiseOption
                            // constructor had tolerated it.
                            Log.d("processItemsAsync", "Item Option Description: " + optionObject.getString("option_description"));
                        }


                        // save merchandise object to the database
                        realm.insertOrUpdate(merch);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }, new Realm.Transaction.OnSuccess() {
            // Only success is reported; no error handler is passed, so the callback is not called
            // when the transaction fails.
            @Override public void onSuccess() {
                callback.onResult(true);
            }
        });



    }

    public interface CompletionCallback {
        void onResult(boolean result);
    }
}
