/*
 * A country of the bundled tour data with its cities. As an ITourData it reports type 1, and its
 * voice count is the sum over its cities.
 */
package com.alnora.zjzj.data;

import java.util.ArrayList;
import java.util.List;

public class CountryObject implements ITourData {

    public int id;
    public String name;
    public String thumb_md5;
    public List<CityObject> cities;

    // the country's cities, in their order
    public List<ITourData> getAllITourData() {
        // Builds a new list on each call, so a caller can change it without touching cities. No
        // cities gives an empty list.
        return cities == null ? new ArrayList<ITourData>() : new ArrayList<ITourData>(cities);
    }

    @Override
    public int getTourId() {
        return id;
    }

    @Override
    public int getTourType() {
        return 1;
    }

    @Override
    public String getTourName() {
        return name;
    }

    @Override
    public String getThumbMd5() {
        return thumb_md5;
    }

    @Override
    public int getTrueVoiceNum() {
        // Example: cities holding 2, 0 and 5 voice guides give 7.
        int num = 0;
        for (ITourData city : getAllITourData()) {
            num += city.getTrueVoiceNum();
        }
        return num;
    }
}
