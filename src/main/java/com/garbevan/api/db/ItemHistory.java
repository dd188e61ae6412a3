/*
 * Local mirror of the current user's item holdings. synchronizeWithServer queries the item history
 * endpoint with the session id. On success it swaps that user's rows in LocalDB's item_histories
 * table for the server's list before calling back, and DataSynchronizer starts it after login.
 */
package com.garbevan.api.db;

import android.content.ContentValues;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.api.manager.NullManagerListener;
import com.garbevan.api.tasks.ApiTask;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user's items, as the server keeps them, stored in LocalDB.
 */
public class ItemHistory {

    public interface syncServerListener {
        public void onSuccess();
        public void onFailure(GarbevanError error);
        public void onException(Exception exn);
    }

    /**
     * Asks the server for the current user's items and replaces that user's rows with them.
     */
    public static void synchronizeWithServer(final syncServerListener listener) {
        GarbevanController controller = GarbevanController.getInstance();
        // Captured before the request, so the rows are written under the user who was current at
        // call time, even if the current user changes while the request is pending.
        final String userId = controller.getCurrentUser().getStringUserId();
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", String.valueOf(GarbevanController.getSessionID())));
        new ApiTask(controller.getHttpService(), "/api/item/histories", new NullManagerListener() {
            @Override
            public void onFailure(GarbevanError error) {
                listener.onFailure(error);
            }

            @Override
            public void onException(Exception exn) {
                listener.onException(exn);
            }
        }) {
            @Override
            protected void onSuccess(JSONObject json) throws JSONException {
                // A missing "items" array throws JSONException before the database is touched, so
                // the old rows stay.
                final JSONArray items = json.getJSONArray("items");
                LocalDB.getInstance().post(new LocalDB.Command() {
                    @Override
                    public void execute(SQLiteDatabase db) {
                        // Deleting first makes the result a replacement rather than a merge: an
                        // empty array clears the user's items, and duplicate ids in the reply
                        // become duplicate rows.
                        db.delete("item_histories", "user_id = ?", new String[] {userId});
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            ContentValues cv = new ContentValues();
                            // optInt stores a missing id or quantity as 0.
                            cv.put("item_id", item.optInt("id"));
                            cv.put("quantity", item.optInt("quantity"));
                            cv.put("user_id", userId);
                            db.insert("item_histories", null, cv);
                        }
                    }
                });
                // LocalDB.post runs the command before it returns, so the rows are already written
                // when onSuccess is called.
                listener.onSuccess();
            }
        }.execute(params);
    }
}
