/*
 * A city of the bundled tour data, filled from JSON by field name. As an ITourData it reports type
 * 2 and counts its own voice guides.
 */
package com.alnora.zjzj.data;

import java.util.List;

public class CityObject implements ITourData {

    public int id;
    public String name;
    public String thumb_md5;
    public List<String> voices;

    @Override
    public int getTourId() {
        return id;
    }

    @Override
    public int getTourType() {
        return 2;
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
        // A city with no voices list in the JSON counts 0 rather than failing.
        return voices == null ? 0 : voices.size();
    }
}
