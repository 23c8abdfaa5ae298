package com.alnora.zjzj.newmodule.objects;

import java.util.List;

/**
 * One country or city of the voice list. Gson fills the fields by name from the JSON keys.
 */
public class CityOrCountryVoiceJSONObject {

    public String name;
    public String thumb_md5;
    public int complex_id;

    // 1 a country, 2 a city
    public int object_type_id;

    // a country's cities
    public List<CityOrCountryVoiceJSONObject> sub;
}
