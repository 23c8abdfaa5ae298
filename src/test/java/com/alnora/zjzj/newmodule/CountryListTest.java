/*
 * Robolectric test of the list screen given a countryid extra. It lists only that country's cities
 * that hold voice guides, and shows no rows for an unknown id. An empty id loads the server's full
 * list, as no id does. Once the server is gone, thumbnails loaded earlier still show from memory.
 */
package com.alnora.zjzj.newmodule;

import static com.alnora.zjzj.newmodule.StartApp.image;
import static com.alnora.zjzj.newmodule.StartApp.launch;
import static com.alnora.zjzj.newmodule.StartApp.rows;
import static com.alnora.zjzj.newmodule.StartApp.serve;
import static com.alnora.zjzj.newmodule.StartApp.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.alnora.zjzj.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CountryListTest {

    @Test
    public void countryIdListsItsCitiesWithVoiceGuidesOnly() throws Exception {
        HttpServer server = serve(0);
        // France's cities hold 2, 0 and 5 voice guides.
        NewModuleMainActivity france = launch("1", false);
        // Cells follow the data's city order; the city with 0 voice guides gets no cell.
        assertEquals(Arrays.asList("city: Paris", "city: Nice"), rows(france));
        // Thumbnails arrive in the background, so the test waits until Nice's image shows.
        waitFor(() -> image(france, 1).getBitmap().getPixel(0, 0) == 0xFF1E88E5);
        assertEquals(0xFFE53935, image(france, 0).getBitmap().getPixel(0, 0));
        assertEquals(0xFF1E88E5, image(france, 1).getBitmap().getPixel(0, 0));

        // An id matching no country gives an empty list, not the server's list.
        assertEquals(Collections.emptyList(), rows(launch("99", false)));

        NewModuleMainActivity all = launch("", false);
        waitFor(() -> all.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        assertEquals(NewModuleMainActivityTest.ALL_ROWS, rows(all));

        // With the server gone, thumbnails already loaded come from memory.
        server.stop(0);
        // The image cache lives in the application object, which outlives these activities, so
        // Paris's thumbnail still appears without a server.
        NewModuleMainActivity again = launch("1", false);
        rows(again);
        assertEquals(0xFFE53935, image(again, 0).getBitmap().getPixel(0, 0));
    }
}
