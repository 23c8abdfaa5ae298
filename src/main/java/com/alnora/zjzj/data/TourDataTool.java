package com.alnora.zjzj.data;

import com.alnora.zjzj.MyApp;
import com.alnora.zjzj.newmodule.objects.CityOrCountryVoiceJSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

/**
 * Reads the tour data that ships with the app, assets/tour_data.json: countries with their cities.
 */
public class TourDataTool {

    /**
     * Parsed once, on first use, and then kept for the life of the process.
     */
    private static List<CountryObject> countries;

    /**
     * Synchronized so that two threads asking at once do not both parse the file.
     */
    private static synchronized List<CountryObject> getCountries() {
        if (countries == null) {
            try (Reader reader = new InputStreamReader(
                    MyApp.getInstance().getAssets().open("tour_data.json"), "UTF-8")) {
                countries = new Gson().fromJson(reader, new TypeToken<List<CountryObject>>() {
                }.getType());
            } catch (IOException e) {
                // A missing or unreadable asset throws, and countries stays null, so the next call
                // tries again.
                throw new IllegalStateException("tour_data.json", e);
            }
        }
        return countries;
    }

    /**
     * The tour data of that type and id with its cities loaded, or null where there is none. Only
     * countries (type 1) are looked up.
     */
    public static ITourData getCompleteTourDataForId(int id, int type) {
        for (CountryObject country : getCountries()) {
            // Countries always report type 1, so a lookup with any other type finds nothing.
            if (type == country.getTourType() && country.id == id) {
                return country;
            }
        }
        // Null both for an unknown id and for every type other than 1.
        return null;
    }

    /**
     * Copies only the entry's own fields; sub is left null.
     */
    public static CityOrCountryVoiceJSONObject getCityOrCountryVoiceJSONObject(ITourData data) {
        CityOrCountryVoiceJSONObject obj = new CityOrCountryVoiceJSONObject();
        obj.name = data.getTourName();
        obj.thumb_md5 = data.getThumbMd5();
        obj.complex_id = data.getTourId();
        obj.object_type_id = data.getTourType();
        return obj;
    }
}
