/*
 * POSTs to the achievement unlocks endpoint and passes the parsed achievements array to
 * onAchievementUnlocksSuccess. The constructor accepts only an AchievementManagerListener, so the
 * cast in onSuccess holds.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.AchievementManagerListener;
import com.garbevan.Achievement;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONException;
import org.json.JSONObject;

public class AchievementUnlocksTask extends ApiTask {

    public AchievementUnlocksTask(HTTPService httpService, AchievementManagerListener listener) {
        super(httpService, "/api/achievement/unlocks", listener);
    }

    @Override
    protected void onSuccess(JSONObject json) throws JSONException {
        ((AchievementManagerListener) mListener).onAchievementUnlocksSuccess(Achievement.listFrom(json.getJSONArray("achievements")));
    }
}
