/*
 * Downloads voice_list.json from the server URL that MyApp reads from preferences, on a background
 * thread. Gson parses it into continents, each holding countries and their cities. The listener
 * given at construction then hears back on the main thread: a parsed list goes to success, and any
 * failure goes to failed.
 */
package com.alnora.zjzj.newmodule.util;

import android.os.AsyncTask;

import com.alnora.zjzj.MyApp;
import com.alnora.zjzj.newmodule.objects.ContinentJSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;

/**
 * Fetches the voice list, every continent with its countries and their cities, from the server.
 */
public class GetVoiceListAsyncTask extends AsyncTask<Void, Void, List<ContinentJSONObject>> {

    /**
     * Success gets the continent list typed as Object, so a receiver must cast it back.
     */
    public interface OnGetVoiceListInterface {

        void onGetVoiceListSuccess(Object data);

        void onGetVoiceListFailed();
    }

    private final OnGetVoiceListInterface onGetVoiceListInterface;

    public GetVoiceListAsyncTask(OnGetVoiceListInterface onGetVoiceListInterface) {
        this.onGetVoiceListInterface = onGetVoiceListInterface;
    }

    @Override
    protected List<ContinentJSONObject> doInBackground(Void... params) {
        // No connection, an error status and bad JSON all end here with null.
        try (InputStream in = new URL(MyApp.getInstance().getServerUrl() + "voice_list.json")
                .openStream()) {
            // Gson returns null for an empty body, and that also ends as failure.
            return new Gson().fromJson(new InputStreamReader(in, "UTF-8"),
                    new TypeToken<List<ContinentJSONObject>>() {
                    }.getType());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<ContinentJSONObject> result) {
        // onPostExecute runs on the main thread, so the listener may touch views.
        if (result == null) {
            onGetVoiceListInterface.onGetVoiceListFailed();
        } else {
            onGetVoiceListInterface.onGetVoiceListSuccess(result);
        }
    }
}
