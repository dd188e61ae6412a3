/*
 * POSTs to the achievement unlock endpoint and, on an ok answer, hands the parsed achievements
 * array to onAchievementUnlockSuccess. A missing achievements key throws JSONException, which
 * ApiTask reports through onException.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.AchievementManagerListener;
import com.garbevan.Achievement;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONException;
import org.json.JSONObject;

public class AchievementUnlockTask extends ApiTask {

    public AchievementUnlockTask(HTTPService httpService, AchievementManagerListener listener) {
        super(httpService, "/api/achievement/unlock", listener);
    }

    @Override
    protected void onSuccess(JSONObject json) throws JSONException {
        ((AchievementManagerListener) mListener).onAchievementUnlockSuccess(Achievement.listFrom(json.getJSONArray("achievements")));
    }
}
