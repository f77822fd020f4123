/*
 * Keeps one process-wide list of pending requests, loaded from JSON when first asked for and then
 * changed through add and removeRequest under the instance lock. Each change posts a fresh copy of
 * the list, so observers never hold the list being edited. removeRequest writes the list back
 * through save, which uses the same seven keys the constructor reads; add leaves persisting to a
 * later save call.
 */
package app.request;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The pending authentication requests, kept in the preferences file "auth_requests" and published
 * as LiveData.
 */
public class AuthRequestStore {
    /**
     * Created lazily in getInstance under the class lock.
     */
    private static AuthRequestStore instance;

    private final SharedPreferences preferences;
    private final List<PendingRequest> requests = new ArrayList<>();
    private final MutableLiveData<List<PendingRequest>> requestsLiveData = new MutableLiveData<>();

    private AuthRequestStore(Context context) {
        // The application context lets the singleton outlive any activity that first asked for it.
        preferences = context.getApplicationContext().getSharedPreferences("auth_requests", Context.MODE_PRIVATE);
        try {
            // The "[]" default makes a first run load an empty list.
            JSONArray array = new JSONArray(preferences.getString("requests", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                PendingRequest request = new PendingRequest();
                // opt getters give "" or 0 for a missing key, so partial entries still load with
                // defaults.
                request.setMessage(item.optString("message"));
                request.setAccountId(item.optString("accountId"));
                request.setAccountName(item.optString("accountName"));
                request.setType(item.optInt("type"));
                request.setSessionCode(item.optString("sessionCode"));
                request.setNotificationId(item.optInt("notificationId"));
                request.setTimestamp(item.optLong("timestamp"));
                requests.add(request);
            }
        } catch (JSONException e) {
            // A malformed array also drops the entries parsed before the error, so the store
            // starts empty rather than partial.
            requests.clear();
        }
        // postValue works from any thread, and getInstance may be called off the main thread.
        requestsLiveData.postValue(new ArrayList<>(requests));
    }

    /**
     * The context is only used on the first call.
     */
    public static synchronized AuthRequestStore getInstance(Context context) {
        if (instance == null) {
            instance = new AuthRequestStore(context);
        }
        return instance;
    }

    public LiveData<List<PendingRequest>> getRequests() {
        return requestsLiveData;
    }

    /**
     * Matches by request id, so a caller can skip a request already held before calling add.
     */
    public synchronized boolean contains(PendingRequest request) {
        for (PendingRequest item : requests) {
            if (item.getRequestId().equals(request.getRequestId())) {
                return true;
            }
        }
        return false;
    }

    public synchronized void add(PendingRequest request) {
        requests.add(request);
        requestsLiveData.postValue(new ArrayList<>(requests));
    }

    public synchronized void removeRequest(String requestId) {
        // Walking backwards keeps the indices still to visit stable after a removal, and every
        // entry with the id goes: [a, b, a] minus a leaves [b].
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).getRequestId().equals(requestId)) {
                requests.remove(i);
            }
        }
        requestsLiveData.postValue(new ArrayList<>(requests));
        save();
    }

    public synchronized void save() {
        JSONArray array = new JSONArray();
        try {
            for (PendingRequest request : requests) {
                // The timestamp key is filled from getRequestTime, which the constructor loads
                // back through setTimestamp.
                array.put(new JSONObject()
                        .put("message", request.getMessage())
                        .put("accountId", request.getAccountId())
                        .put("accountName", request.getAccountName())
                        .put("type", request.getType())
                        .put("sessionCode", request.getSessionCode())
                        .put("notificationId", request.getNotificationId())
                        .put("timestamp", request.getRequestTime()));
            }
        } catch (JSONException e) {
            // On failure nothing is written and the previously stored string stays.
            return;
        }
        // apply writes to disk asynchronously.
        preferences.edit().putString("requests", array.toString()).apply();
    }
}
