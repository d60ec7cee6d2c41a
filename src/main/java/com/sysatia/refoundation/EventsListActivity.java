/*
 * Shows every stored Event from the local Realm with a name search, and handles signing out from
 * both the logout text and the back key. Both routes check the first stored User: when
 * isPraiseTeamUser is true a dialog offers a local sign-out or a server call to the site's logout
 * endpoint, otherwise local data is cleared at once. Each sign-out path in the code ends in
 * clearLocalDataAndFinish, which wipes the Realm in a background transaction and, once that
 * succeeds, drops Glide caches and deletes matching files from the app's files directory; the
 * activity finishes without waiting for the transaction. The field Realm lives from construction
 * to onDestroy, while the sign-out code opens its own instances.
 */
package com.sysatia.refoundation;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.re_check_in_app_2.R;

import app.participant.sync.RequestQueueSingleton;
import app.checkin.adapters.EventsAdapter;
import app.participant.sync.Event;
import app.participant.sync.User;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class EventsListActivity extends AppCompatActivity {
    public RecyclerView eventsList;
    public RecyclerView.Adapter adapter;
    public RecyclerView.LayoutManager layoutManager;

    public RealmResults<Event> events;

    /**
     * Opened when the activity object is built and shared by the list queries and adapters until
     * onDestroy.
     */
    public Realm realm = Realm.getDefaultInstance();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapters hold results from this instance, so they cannot read them after this point.
        realm.close();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_events_list);

        // Starting list: all events, with no filter.
        RealmQuery<Event> query1 = realm.where(Event.class);
        events = query1.findAll();

        SearchView searchView = (SearchView) findViewById(R.id.event_search);
        TextView titleView = (TextView)findViewById(R.id.title);

        eventsList = (RecyclerView) findViewById(R.id.eventsList);
        eventsList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        eventsList.setLayoutManager(layoutManager);

        // The adapter receives the application Context, not the activity.
        adapter = new EventsAdapter(realm, events, this.getApplicationContext());
        eventsList.setAdapter(adapter);

        TextView logoutButton = (TextView)findViewById(R.id.logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                RealmQuery<User> userQuery = realm.where(User.class);

                // The count check guards findFirst, which returns null on an empty table.
                if(userQuery.count() != 0) {
                    boolean praiseTeamUser = realm.where(User.class).findFirst().isPraiseTeamUser();

                    // Only users flagged this way get the choice dialog; any other user, or none,
                    // goes straight to clearing local data.
                    if (praiseTeamUser) {
                        showLogoutDialog();
                    } else
                        clearLocalDataAndFinish();
                } else
                    clearLocalDataAndFinish();
            }
        });

        // Enabled from the start, so this callback takes every back press in place of the default
        // back behaviour and runs the same check as the logout text.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                RealmQuery<User> userQuery = realm.where(User.class);

                if(userQuery.count() != 0) {
                    boolean praiseTeamUser = realm.where(User.class).findFirst().isPraiseTeamUser();

                    if (praiseTeamUser) {
                        showLogoutDialog();
                    } else
                        clearLocalDataAndFinish();
                } else
                    clearLocalDataAndFinish();
            }
        };
        getOnBackPressedDispatcher().addCallback(callback);

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides logout and title while the search field is open; onClose restores them.
                logoutButton.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                logoutButton.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                // Returning false lets SearchView clear and collapse as it normally does.
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                if(!s.isEmpty())
                {
                    RealmQuery query = realm.where(Event.class);
                    // Only the name is filtered, case-insensitively, so "fest" matches an event
                    // named "Summer Fest"; events are not limited to any other field.
                    query.contains("name",s, Case.INSENSITIVE);
                    events = query.findAll();
                    adapter = new EventsAdapter(realm, events, getApplicationContext());

                }
                else
                {
                    RealmQuery query = realm.where(Event.class);
                    events = query.findAll();
                    adapter = new EventsAdapter(realm, events, getApplicationContext());

                }

                // A fresh adapter over the new results replaces the old one.
                eventsList.setAdapter(adapter);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Runs on every keystroke; empty text brings back all events.
                if(!s.isEmpty())
                {
                    RealmQuery query = realm.where(Event.class);
                    query.contains("name",s, Case.INSENSITIVE);
                    events = query.findAll();
                    adapter = new EventsAdapter(realm, events, getApplicationContext());

                }
                else
                {
                    RealmQuery query = realm.where(Event.class);
                    events = query.findAll();
                    adapter = new EventsAdapter(realm, events, getApplicationContext());

                }
                eventsList.setAdapter(adapter);

                return false;
            }
        });
    }

    /**
     * Reuses the PIN dialog layout with the PIN field hidden and the title set to Logout, offering
     * three buttons: local sign-out, server sign-out and cancel.
     */
    public final void showLogoutDialog() {
        View promptsView = LayoutInflater.from(this).inflate(R.layout.dialog_pin_login, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);

        EditText pin = promptsView.findViewById(R.id.pin);
        pin.setVisibility(View.GONE);
        TextView pinTitle = promptsView.findViewById(R.id.pin_title);
        pinTitle.setText("Logout");
        pinTitle.setTextColor(getColor(R.color.white));
        alertDialogBuilder
                .setPositiveButton("Self Logout", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Clears only this device's data; no server call is made.
                        clearLocalDataAndFinish();
                    }
                })
                .setNegativeButton("Logout Everyone", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // A separate instance, closed in finally straight after the token is read;
                        // the token string is already inside the JSON body by then.
                        Realm realm = Realm.getDefaultInstance();
                        String logout_url = getString(R.string.siteURL) + "/logout/user";

                        JSONObject jsonObject = new JSONObject();
                        try {
                            RealmQuery<User> userQuery = realm.where(User.class);
                            jsonObject.put("token", userQuery.findFirst().getToken());

                        } catch (JSONException e) {
                        } finally {
                            realm.close();
                        }

                        // Both the success and the error callback call logout, so local data is
                        // cleared whether or not the server accepted the request.
                        Request jsObjRequest = new JsonObjectRequest(Request.Method.POST, logout_url, jsonObject, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                logout(EventsListActivity.this);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                logout(EventsListActivity.this);

                                if (error instanceof NetworkError)
                                    clearLocalDataAndFinish();
                            }
                        });

                        RequestQueue queue = RequestQueueSingleton.getInstance(EventsListActivity.this.getApplicationContext()).getRequestQueue();
                        // Same policy as elsewhere: 30000 ms first attempt, one retry that waits
                        // 60000 ms.
                        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                                30000,
                                1,
                                1f));

                        queue.add(jsObjRequest);
                    }
                })
                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    // Empty on purpose of the builder: the dialog closes on any button, leaving
                    // all data as it was.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        alertDialogBuilder.create().show();
    }

    /**
     * Static helper taking the activity explicitly, so the Volley callbacks can call back into it.
     */
    public static void logout(EventsListActivity activity) {
        activity.clearLocalDataAndFinish();
    }

    public void deletePaypalLogs() {
        // Concatenating with an empty string turns the File into its path string.
        File appContextDirectory = new File(getFilesDir() + "");
        // Only files directly in the files directory are listed; subfolders are not searched, and
        // the name filter matches anywhere in the name.
        File[] logLists = appContextDirectory.listFiles((dir, name) -> name.contains("PayPalRetailSDK"));

        if (logLists.length != 0) {
            for (int i = 0; i < logLists.length; i++) {
                Log.d("EventsListActivity", "deletePaypalLogs: " + logLists[i].toString());
                // The boolean result of delete is not checked, so a file that cannot be deleted is
                // silently left.
                logLists[i].delete();
            }
        }
    }

    public void deleteImageFiles() {
        File appContextDirectory = new File(getFilesDir() + "");
        // Matches any name containing IMG_, for example IMG_0001.jpg, but not photo.jpg.
        File[] logLists = appContextDirectory.listFiles((dir, name) -> name.contains("IMG_"));

        if (logLists.length != 0) {
            for (int i = 0; i < logLists.length; i++) {
                Log.d("EventsListActivity", "deletePaypalLogs: " + logLists[i].toString());
                logLists[i].delete();
            }
        }
    }

    /**
     * deleteAll runs in a background Realm transaction. Files and image caches are cleared only
     * after it succeeds. When the transaction fails the files and caches stay.
     */
    public final void clearLocalDataAndFinish() {
        // A local instance owned by this call; each callback and the catch block closes it,
        // whichever way the transaction ends.
        Realm realm = Realm.getDefaultInstance();
        try {
            // The Realm::deleteAll method reference serves as the transaction, run on a background
            // Realm and removing all objects of every class, including the stored User.
            realm.executeTransactionAsync(Realm::deleteAll,
                    new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            realm.close();
                            // Realm delivers these callbacks on the thread that started the
                            // transaction, here the main thread, which is where Glide requires
                            // clearMemory to run.
                            Glide.get(getApplicationContext()).clearMemory();

                            deletePaypalLogs();
                            deleteImageFiles();
                            // The disk cache has to be cleared off the main thread
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    Glide.get(getApplicationContext()).clearDiskCache();
                                }
                            };
                            new Thread(runnable).start();
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            realm.close();
                        }
                    });
        } catch (Exception e) {
            // Reached only when scheduling the transaction throws, in which case no callback will
            // close the instance.
            realm.close();
            e.printStackTrace();
        } finally {
            // Runs as soon as the transaction is scheduled, before deleteAll completes, so the
            // callbacks above fire after this activity has begun finishing.
            finish();
        }
    }
}
