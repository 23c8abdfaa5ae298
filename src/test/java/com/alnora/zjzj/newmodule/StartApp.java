package com.alnora.zjzj.newmodule;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.recyclerview.widget.RecyclerView;

import com.alnora.zjzj.R;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app in Robolectric against the server at its address (see README) and prints what
 * the list screen shows; -Dcountryid=N is handed on as the "countryid" extra. Also the tests'
 * helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Without -Dcountryid no extra is sent, and the server list is shown.
        NewModuleMainActivity activity = launch(System.getProperty("countryid"), false);
        // waitFor does not fail on timeout, so this prints whatever state has been reached by
        // then.
        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        System.out.println("title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        for (String row : rows(activity)) {
            System.out.println(row);
        }
        System.out.println("retry shown: "
                + (activity.findViewById(R.id.btn_retry).getVisibility() == View.VISIBLE));
    }

    /** The list screen as the launcher starts it, with a countryid extra unless null. */
    static NewModuleMainActivity launch(String countryId, boolean needDownloadData) {
        // The same action and category the launcher uses.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (countryId != null) {
            intent.putExtra("countryid", countryId);
        }
        if (needDownloadData) {
            // Only added when asked for, so the extra is otherwise absent rather than false.
            intent.putExtra(NewModuleMainActivity.FLAG_NEED_DOWNLOAD_DATA_WHEN_IN, true);
        }
        return Robolectric.buildActivity(NewModuleMainActivity.class, intent).setup().get();
    }

    /** Runs the main looper until done holds, for 10 s at the most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms make 10 s. On timeout it returns quietly, and the caller's next
        // assertion reports the failure.
        for (int i = 0; i < 200; i++) {
            // Runs the tasks posted to the main thread, among them AsyncTask results.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /** Lays the grid out tall enough for every row; "header: name" or "city: name" each. */
    static List<String> rows(NewModuleMainActivity activity) {
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // 100000 px tall, so that every row becomes a child. Otherwise getChildAt would see only
        // the visible ones.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, width, 100000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            // Only header rows hold tv_title.
            TextView title = child.findViewById(R.id.tv_title);
            rows.add(title != null ? "header: " + title.getText()
                    : "city: " + ((TextView) child.findViewById(R.id.textView)).getText());
        }
        return rows;
    }

    /** The image that the city cell at position shows, once rows() has laid it out. */
    static RoundedBitmapDrawable image(NewModuleMainActivity activity, int position) {
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        // Throws if rows() has not laid the position out.
        return (RoundedBitmapDrawable) ((ImageView) recyclerView
                .findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.imageView)).getDrawable();
    }

    /** Answers a request with the file under stubs/www, or 404. */
    static final HttpHandler STUBS = exchange -> {
        // The path is resolved against the working directory. For example, /voice_list.json reads
        // stubs/www/voice_list.json.
        File file = new File("stubs/www" + exchange.getRequestURI().getPath());
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        // A length of -1 means no body at all; 0 would mean chunked. So both a 404 and an empty
        // file send -1.
        exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
        exchange.getResponseBody().write(body);
        exchange.close();
    };

    /** Serves stubs/www on port (0: a free one) and points the app at it. */
    static HttpServer serve(int port) throws IOException {
        // Backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", STUBS);
        server.start();
        // commit writes the preference synchronously, so it is in place before the next activity
        // reads getServerUrl. The trailing "/" keeps that method's contract.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", "http://localhost:" + server.getAddress().getPort() + "/")
                .commit();
        return server;
    }
}
