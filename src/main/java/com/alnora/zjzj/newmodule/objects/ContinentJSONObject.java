/*
 * A continent of the server's voice list, as Gson parses it.
 */
package com.alnora.zjzj.newmodule.objects;

import java.util.List;

public class ContinentJSONObject {

    public String name;

    // the continent's countries
    public List<CityOrCountryVoiceJSONObject> sub;
}
