package app.handlers;

import app.participant.sync.User;

import app.member.m1;
import app.member.y0;

import io.realm.internal.Table;
import io.realm.internal.TableQuery;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Copies order_id from an order response onto the first stored User.
 */
public class OrderUpdateTransaction implements y0.a {
   public final JSONObject orderJson;

   public OrderUpdateTransaction(NativePosResponseHandler parent, JSONObject orderJson) {this.orderJson=orderJson;}
   @Override
   public void a(y0 realm) {
      JSONObject json = this.orderJson;

      try {
         // Looks up the first stored User and stores the new order id on it.
         realm.c();
         boolean notModel = !m1.class.isAssignableFrom(User.class);
         // Throws only when User is not an m1 type.
         if (notModel) {
            throw new UnsupportedOperationException("Queries on primitive lists are not yet supported");
         }
         Table table = realm.p.b(User.class).a;
         long nativeWhere = table.nativeWhere(table.f);
         TableQuery query = new TableQuery(table.g, table, nativeWhere);
         realm.c();
         realm.b();
         m1 user = null;
         if (!notModel) {
            query.a();
            long nativeFind = query.nativeFind(query.g);
            // A negative result means no User matched, and user stays null.
            if (nativeFind >= 0L) {
               user = realm.a(User.class, null, nativeFind);
            }
         }
         ((User) user).setOrderId(json.getInt("order_id"));
      } catch (JSONException e) {
         e.printStackTrace();
      }

   }
}
