/*
 * Robolectric tests of the list screen started without a countryid. They cover the toolbar's
 * title, colour and back arrow, and the server's full list shown as headers spanning 4 grid spans
 * with one-span city cells. Thumbnails are cropped to centred, rounded squares. A late thumbnail
 * must not overwrite a cell already rebound, and a failed thumbnail keeps the placeholder. When
 * the server is down, retry appears and then loads the list. Each test that uses the network calls
 * serve, which starts the stub server and points the server_url preference at it.
 */
package com.alnora.zjzj.newmodule;

import static com.alnora.zjzj.newmodule.StartApp.image;
import static com.alnora.zjzj.newmodule.StartApp.STUBS;
import static com.alnora.zjzj.newmodule.StartApp.launch;
import static com.alnora.zjzj.newmodule.StartApp.rows;
import static com.alnora.zjzj.newmodule.StartApp.serve;
import static com.alnora.zjzj.newmodule.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnora.zjzj.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class NewModuleMainActivityTest {

    /**
     * Expected cells of the stub server's list in adapter order, with a header before each
     * continent's cities. CountryListTest reuses it.
     */
    static final List<String> ALL_ROWS = Arrays.asList("header: Europe", "city: Paris",
            "city: Nice", "city: Rome", "header: Asia", "city: Tokyo", "city: Kyoto",
            "city: Osaka", "header: Africa", "city: Cairo");

    private HttpServer server;

    @After
    public void stopServer() {
        // The toolbar test starts no server, so the field can still be null.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void toolbarShowsWhiteTitleAndBackArrowClosesScreen() {
        // No server is started, since only the toolbar is checked.
        NewModuleMainActivity activity = launch(null, false);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Cities with voice guides", toolbar.getTitle());
        // The title TextView must be white, and clicking the ImageButton (the back arrow) must
        // finish the activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) {
                assertEquals(Color.WHITE, ((TextView) toolbar.getChildAt(i)).getCurrentTextColor());
            } else if (toolbar.getChildAt(i) instanceof ImageButton) {
                assertTrue(toolbar.getChildAt(i).performClick());
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listsEveryContinentAsHeaderWithItsCountriesCities() throws Exception {
        server = serve(0);
        NewModuleMainActivity activity = launch(null, false);
        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);

        // Spain has no sub list and adds no cell.
        assertEquals(ALL_ROWS, rows(activity));
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        GridLayoutManager.SpanSizeLookup spans
                = ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanSizeLookup();
        // A header takes 4 spans and a city cell takes 1.
        assertEquals(4, spans.getSpanSize(0));
        assertEquals(1, spans.getSpanSize(1));
        // Retry stays hidden after a successful load.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_retry).getVisibility());

        // Paris is 60x40 and Nice 40x60: each shows a centred 40x40 square, rounded.
        waitFor(() -> image(activity, 1).getBitmap().getWidth() == 40
                && image(activity, 2).getBitmap().getWidth() == 40);
        for (int position = 1; position <= 2; position++) {
            assertEquals(40, image(activity, position).getBitmap().getHeight());
            // A radius of at least half the 40 px side rounds the square into a circle.
            assertTrue(image(activity, position).getCornerRadius() >= 20);
        }
        // The centre pixels show that each cell kept its own city's image.
        assertEquals(0xFFE53935, image(activity, 1).getBitmap().getPixel(20, 20));
        assertEquals(0xFF1E88E5, image(activity, 2).getBitmap().getPixel(20, 20));
    }

    @Test
    public void thumbnailLoadedAfterItsCellWasReusedIsDropped() throws Exception {
        server = serve(0);
        CountDownLatch parisHeld = new CountDownLatch(1);
        // This context is more specific than "/", so it takes over Paris's thumbnail path. The
        // response is held until the latch opens, so the download can finish after the cell has
        // moved on.
        server.createContext("/mid/5827bd8fd7b6276ff11ddcf5a9d5af33.png", exchange ->
                new Thread(() -> {
                    try {
                        parisHeld.await();
                        STUBS.handle(exchange);
                    } catch (Exception e) {
                        // Closing the exchange ends the request, so the app's download fails
                        // instead of hanging.
                        exchange.close();
                    }
                }).start());
        NewModuleMainActivity activity = launch(null, false);
        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        rows(activity);
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // A holder kept outside the grid's layout stands for one cell rebound as the list scrolls.
        RecyclerView.ViewHolder cell = adapter.createViewHolder(recyclerView,
                NewModuleMainActivity.NewModuleCityListAdapter.VIEW_HOLDER_TYPE_CITY);
        adapter.bindViewHolder(cell, 2);
        // Waiting until the cell shows Nice's pixel means Nice is in the memory cache before the
        // rebinding.
        waitFor(() -> pixel(cell) == 0xFF1E88E5);

        // The cell shows Paris, then Nice again (from memory) before Paris, held by the server,
        // has loaded; Paris's own row turning red tells that it has.
        adapter.bindViewHolder(cell, 1);
        adapter.bindViewHolder(cell, 2);
        parisHeld.countDown();
        waitFor(() -> image(activity, 1).getBitmap().getPixel(20, 20) == 0xFFE53935);
        // Extra idle rounds let any late Paris callback posted to the main thread run before the
        // check.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The cell still shows Nice, so the Paris result that arrived for it was dropped.
        assertEquals(0xFF1E88E5, pixel(cell));
    }

    /**
     * Centre pixel of a cell's rounded thumbnail, which tells which city the cell shows.
     */
    private static int pixel(RecyclerView.ViewHolder cell) {
        return ((RoundedBitmapDrawable) ((ImageView) cell.itemView.findViewById(R.id.imageView))
                .getDrawable()).getBitmap().getPixel(20, 20);
    }

    @Test
    public void cellKeepsRoundPlaceholderWhenThumbnailFails() throws Exception {
        server = serve(0);
        // With the server stopped at once, every thumbnail request fails, while country 1's rows
        // still appear.
        server.stop(0);
        NewModuleMainActivity activity = launch("1", false);
        rows(activity);

        // 128x128 sampled down to fit a 60x60 cell on a 320 px screen.
        RoundedBitmapDrawable placeholder = image(activity, 0);
        // 32 is 128 divided by a sample size of 4.
        assertEquals(32, placeholder.getBitmap().getWidth());
        assertEquals(0xFFBDBDBD, placeholder.getBitmap().getPixel(0, 0));
        // A radius of half the 32 px side keeps the placeholder round.
        assertEquals(16, placeholder.getCornerRadius(), 0);
    }

    @Test
    public void serverDownShowsRetryWhichLoadsTheListOnce() throws Exception {
        server = serve(0);
        // The port is kept so that the restarted server answers at the same address.
        int port = server.getAddress().getPort();
        server.stop(0);
        // With nothing listening, the list request fails and retry replaces the progress bar.
        NewModuleMainActivity activity = launch(null, false);
        View progressBar = activity.findViewById(R.id.progressBar);
        View retry = activity.findViewById(R.id.btn_retry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertNotEquals(View.VISIBLE, progressBar.getVisibility());

        server = serve(port);
        retry.performClick();
        // A click shows progress and hides retry at once, before the new request is answered.
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(View.GONE, retry.getVisibility());
        waitFor(() -> progressBar.getVisibility() != View.VISIBLE);
        // The rows equal ALL_ROWS exactly, so the retried load added no duplicates.
        assertEquals(ALL_ROWS, rows(activity));
    }
}
