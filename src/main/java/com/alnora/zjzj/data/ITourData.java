package com.alnora.zjzj.data;

/**
 * An entry of the app's tour data: a country or a city.
 */
public interface ITourData {

    /**
     * Copied into complex_id by TourDataTool.
     */
    int getTourId();

    // as object_type_id: 1 a country, 2 a city
    int getTourType();

    String getTourName();

    String getThumbMd5();

    // how many voice guides the entry really holds
    int getTrueVoiceNum();
}
