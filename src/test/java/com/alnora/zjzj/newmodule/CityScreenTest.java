/*
 * Robolectric test of the list screen's tap. Tapping a city cell starts the city screen, with that
 * city's id, type 2, name and style 1 in the "object" extra. The download flag is passed on only
 * when the list screen itself was started with it. The test then builds the city screen from that
 * same intent and checks its title.
 */
package com.alnora.zjzj.newmodule;

import static com.alnora.zjzj.newmodule.StartApp.launch;
import static com.alnora.zjzj.newmodule.StartApp.rows;
import static com.alnora.zjzj.newmodule.StartApp.serve;
import static com.alnora.zjzj.newmodule.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alnora.zjzj.R;
import com.alnora.zjzj.total.model.DownloadDataPackageObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CityScreenTest {

    /**
     * Every test here starts a server, so stopServer needs no null check.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Lays the grid out first so the holder at that position exists, then clicks it. Returns the
     * intent Robolectric recorded in place of starting it.
     */
    private static Intent tap(NewModuleMainActivity activity, int position) {
        rows(activity);
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tappingCityOpensCityScreenWithItsDataAndTheFlag() throws Exception {
        server = serve(0);
        // The country list, started with the flag: the second cell is Nice.
        Intent intent = tap(launch("1", true), 1);
        assertEquals(NewModuleCityActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(NewModuleMainActivity.FLAG_NEED_DOWNLOAD_DATA_WHEN_IN, false));
        DownloadDataPackageObject object
                = (DownloadDataPackageObject) intent.getSerializableExtra("object");
        assertEquals(103, object.id);
        assertEquals(2, object.type);
        assertEquals("Nice", object.name);
        assertEquals(1, object.ActivityStyleType);

        NewModuleCityActivity city
                = Robolectric.buildActivity(NewModuleCityActivity.class, intent).setup().get();
        // The city screen's title comes from the object's name.
        assertEquals("Nice", city.getSupportActionBar().getTitle());

        // The server's list, started without the flag: the second cell is Nice too.
        NewModuleMainActivity all = launch(null, false);
        // The full list loads in the background; the progress bar leaving VISIBLE marks that it
        // has arrived.
        waitFor(() -> all.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        // Position 0 is the Europe header and 1 is Paris, so 2 reaches Nice.
        intent = tap(all, 2);
        assertFalse(intent.hasExtra(NewModuleMainActivity.FLAG_NEED_DOWNLOAD_DATA_WHEN_IN));
        assertEquals(103, ((DownloadDataPackageObject) intent.getSerializableExtra("object")).id);
    }
}
