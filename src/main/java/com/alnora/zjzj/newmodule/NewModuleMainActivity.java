/*
 * Shows a four-column grid of cities that have voice content. With a numeric "countryid" extra it
 * lists one country's cities from local tour data; otherwise it lists every continent fetched by a
 * background task. Both paths fill one list that the inner adapter reads directly. That list mixes
 * continent header objects, which span a full row, with city objects, which fill one cell. City
 * cells show a rounded placeholder until their thumbnail loads by key, and a tap opens the city
 * screen with a serialized package description.
 */
package com.alnora.zjzj.newmodule;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnora.zjzj.MyApp;
import com.alnora.zjzj.R;
import com.alnora.zjzj.data.CountryObject;
import com.alnora.zjzj.data.ITourData;
import com.alnora.zjzj.data.TourDataTool;
import com.alnora.zjzj.newmodule.objects.CityOrCountryVoiceJSONObject;
import com.alnora.zjzj.newmodule.objects.ContinentJSONObject;
import com.alnora.zjzj.newmodule.util.BitmapSizeCalcUtil;
import com.alnora.zjzj.newmodule.util.GetVoiceListAsyncTask;
import com.alnora.zjzj.total.imagedownloader.OnImageDownloadedReturn;
import com.alnora.zjzj.total.model.DownloadDataPackageObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the grid, the progress bar and the retry button. It also owns the placeholder bitmap that
 * every city cell shares.
 */
public class NewModuleMainActivity extends AppCompatActivity {

    /**
     * Read from the incoming intent and reused as the bundle key when launching the city screen,
     * so both screens use one name.
     */
    public final static String FLAG_NEED_DOWNLOAD_DATA_WHEN_IN = "FLAG_NEED_DOWNLOAD_DATA_WHEN_IN";

    /**
     * Set only from the intent extra and read only in onItemPress, where it decides whether the
     * flag is forwarded.
     */
    private boolean NEED_DOWNLOAD_DATA_WHEN_IN;

    //小于0时列出全部
    private int iCountryId = -1;

    private Toolbar toolbar;
    private RecyclerView recyclerView;

    private ProgressBar progressBar;

    private Button btn_retry;

    /**
     * The same list instance is handed to the adapter, so filling it and calling
     * notifyDataSetChanged is all a reload needs. It holds ContinentJSONObject headers and
     * CityOrCountryVoiceJSONObject cells in display order.
     */
    private List<Object> recyclerViewDataSource;

    /**
     * Placeholder decoded once and shared by every city cell; roundedDefaultBitmap wraps it and is
     * the drawable actually handed out.
     */
    private Bitmap defaultBitmap;
    private RoundedBitmapDrawable roundedDefaultBitmap;

    /**
     * Number of grid columns; the city view holder also divides the screen width by it to size
     * each cell.
     */
    private final static int spanCount = 4;

    private NewModuleCityListAdapter adapter;

    /**
     * Last continent list received from the background task, kept after it is flattened into the
     * data source.
     */
    private List<ContinentJSONObject> dataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra yields false, so the flag stays false unless the caller set it.
        if (getIntent().getBooleanExtra(FLAG_NEED_DOWNLOAD_DATA_WHEN_IN, false)) {
            NEED_DOWNLOAD_DATA_WHEN_IN = true;
        }
        Log.e("initITourData", "NewModuleMainActivity NEED_DOWNLOAD_DATA_WHEN_IN="
                + NEED_DOWNLOAD_DATA_WHEN_IN);

        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // The id arrives as a string. An empty or missing value keeps iCountryId at -1,
                // while non-numeric text makes Integer.parseInt throw NumberFormatException.
                String strCountryId = bundle.getString("countryid", "");
                if (!strCountryId.equals("")) {
                    iCountryId = Integer.parseInt(strCountryId);
                }
            }
        }


        setContentView(R.layout.activity_new_module_main);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.new_module_city_list));
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha));
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);

        progressBar = findViewById(R.id.progressBar);

        btn_retry = findViewById(R.id.btn_retry);
        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData(iCountryId);
            }
        });

        recyclerViewDataSource = new ArrayList<>();

        GridLayoutManager gridLayoutManager = new GridLayoutManager(recyclerView.getContext(),
                spanCount);
        // Headers take all four columns so each continent starts a new row, and cities take one
        // each. For example, [Asia, c1, c2, c3, c4, c5] lays out as a header row, then c1 to c4,
        // then c5 alone. Any other object type gets span 0.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // Reads the adapter assigned a few lines below; the lookup only runs during
                // layout, after adapter is set.
                Object object = adapter.dataSource.get(position);
                if (object instanceof CityOrCountryVoiceJSONObject) {
                    return 1;
                } else if (object instanceof ContinentJSONObject) {
                    return spanCount;
                }

                return 0;
            }
        });

        recyclerView.setLayoutManager(gridLayoutManager);

        adapter = new NewModuleCityListAdapter(recyclerViewDataSource);
        recyclerView.setAdapter(adapter);

        // First load; the retry button calls the same method with the same id.
        getData(iCountryId);
                

    }

    /**
     * Hides both controls before dispatching; only the all-cities path shows the spinner again,
     * because the country path runs synchronously.
     */
    private void getData(int iCountryId) {

        btn_retry.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        if (iCountryId >= 0) {
            getData_countryversion(iCountryId);
        } else {
            getData_all();
        }

    }


    //列出这个国家内部有语音的城市
    private void getData_countryversion(int iCountryId) {
        // Looks the country up in local tour data with type 1; a null result leaves the grid empty
        // and shows no retry button.
        CountryObject country = (CountryObject)
                TourDataTool.getCompleteTourDataForId(iCountryId, 1);

        if (country != null) {

            List<ITourData> allCityList = country.getAllITourData();
            Log.e("loadDataWhenCountryMode", "loadDataWhenCountryMode() allCityList="
                    + allCityList.size());
            for (int i = 0; i < allCityList.size(); i++) {

                ITourData itData = allCityList.get(i);
                Log.e("loadDataWhenCountryMode", "loadDataWhenCountryMode() itData="
                        + itData.getTourName() + " " + itData.getTrueVoiceNum());

                // Only cities with at least one voice are listed; the rest are skipped.
                if (itData.getTrueVoiceNum() > 0) {
                    CityOrCountryVoiceJSONObject obj
                            = TourDataTool.getCityOrCountryVoiceJSONObject(itData);

                    Log.e("loadDataWhenCountryMode", "loadDataWhenCountryMode() before added");
                    // Appends without clearing first. In this mode getData runs only from
                    // onCreate, since the retry button is shown only by the all-cities failure
                    // callback.
                    recyclerViewDataSource.add(obj);
                }

            }

            adapter.notifyDataSetChanged();
        }

    }


    //列出所有有语音的城市
    private void getData_all() {

        progressBar.setVisibility(View.VISIBLE);

        // Runs the fetch off the main thread; the callbacks below update the grid and the two
        // controls afterwards.
        GetVoiceListAsyncTask getVoiceListAsyncTask
                = new GetVoiceListAsyncTask(new GetVoiceListAsyncTask.OnGetVoiceListInterface() {
            @Override
            public void onGetVoiceListSuccess(Object data) {
                // A null or non-list result leaves the previous rows in place but still hides the
                // spinner and the retry button.
                if (data != null && data instanceof List<?>) {
                    dataList = (List<ContinentJSONObject>) data;

                    // Clearing here lets a retry rebuild from scratch instead of appending to
                    // earlier rows.
                    recyclerViewDataSource.clear();

                    for (int i = 0; i < dataList.size(); i++) {
                        ContinentJSONObject continentJSONObject = dataList.get(i);

                        // Each continent becomes a header followed by the entries of every sub
                        // item's own sub list; the sub items themselves are not added. For
                        // example, continent A with subs x (sub = [c1, c2]) and y (sub = null)
                        // yields A, c1, c2.
                        recyclerViewDataSource.add(continentJSONObject);
                        for (int j = 0; j < continentJSONObject.sub.size(); j++) {

                            CityOrCountryVoiceJSONObject cityOrCountryVoiceJSONObject
                                    = continentJSONObject.sub.get(j);

                            if (cityOrCountryVoiceJSONObject.sub != null) {
                                for (int k = 0; k < cityOrCountryVoiceJSONObject.sub.size(); k++) {

                                    recyclerViewDataSource.add(cityOrCountryVoiceJSONObject.sub.get(k));
                                }
                            }

                        }

                    }

                    adapter.notifyDataSetChanged();

                }
                progressBar.setVisibility(View.GONE);
                btn_retry.setVisibility(View.GONE);
            }

            @Override
            public void onGetVoiceListFailed() {
                // INVISIBLE rather than GONE keeps the bar's layout space while the retry button
                // appears to call getData again.
                progressBar.setVisibility(View.INVISIBLE);
                btn_retry.setVisibility(View.VISIBLE);
            }
        });
        getVoiceListAsyncTask.execute();

    }

    @Override
    protected void onDestroy() {
        // Drops the rounded drawable first, since it wraps the same bitmap that is about to be
        // recycled.
        if (defaultBitmap != null && !defaultBitmap.isRecycled()) {
            roundedDefaultBitmap = null;
            defaultBitmap.recycle();
            defaultBitmap = null;
        }
        // Only a hint for the VM to collect the freed memory.
        System.gc();
        super.onDestroy();
    }

    /**
     * Width and height matter only on the first call; later calls return the cached drawable
     * whatever size is asked for.
     */
    private Drawable getDefaultBitmap(int width, int height) {
        if (defaultBitmap == null) {
            // The first decode only reads the resource's dimensions into options, so a sample size
            // can be chosen before any pixels are allocated.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 stores two bytes per pixel instead of four for ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = true;
            BitmapFactory
                    .decodeResource(this.getResources(), R.drawable.default_no_pictrue, options);

            // Keeps the smaller side. For example, 250 by 300 gives 250, so 250 * 250 = 62500 is
            // passed with -1 to computeSampleSize.
            if (width < height) {
                height = width;
            }
            options.inSampleSize = BitmapSizeCalcUtil.computeSampleSize(options, -1,
                    height * height);
            options.inJustDecodeBounds = false;
            Bitmap newBitmap = BitmapFactory.decodeResource(getResources(), R.drawable
                    .default_no_pictrue, options);

            if (defaultBitmap != null && !defaultBitmap.isRecycled()) {
                defaultBitmap.recycle();
                defaultBitmap = null;
            }
            defaultBitmap = newBitmap;
            RoundedBitmapDrawable r = RoundedBitmapDrawableFactory.create(getResources(),
                    defaultBitmap);
            // Half the width as the radius turns a square bitmap into a circle.
            r.setCornerRadius(defaultBitmap.getWidth() / 2);
            r.setAntiAlias(true);
            roundedDefaultBitmap = r;

        }

        return roundedDefaultBitmap;
    }


    /**
     * A non-static inner class, so the holders can reach getWindowManager, getDefaultBitmap and
     * onItemPress on the activity.
     */
    class NewModuleCityListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public static final int VIEW_HOLDER_TYPE_TITLE = 1;
        public static final int VIEW_HOLDER_TYPE_CITY = 2;

        private List<Object> dataSource;

        public NewModuleCityListAdapter(List<Object> dataSource) {
            this.dataSource = dataSource;
        }

        /**
         * Uses the same instanceof tests as the span lookup, so title rows and full-width spans
         * always line up.
         */
        @Override
        public int getItemViewType(int position) {


            Object object = dataSource.get(position);
            if (object instanceof ContinentJSONObject) {
                return VIEW_HOLDER_TYPE_TITLE;
            } else if (object instanceof CityOrCountryVoiceJSONObject) {
                return VIEW_HOLDER_TYPE_CITY;
            }

            return super.getItemViewType(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;

            if (viewType == VIEW_HOLDER_TYPE_CITY) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .view_new_module_main_activity_city_view_holder, parent, false);

                viewHolder = new NewModuleMainActivityCityViewHolder(view);
            } else if (viewType == VIEW_HOLDER_TYPE_TITLE) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .view_new_module_main_activity_title_view_holder, parent, false);
                viewHolder = new NewModuleMainActivityTitleViewHolder(view);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof NewModuleMainActivityCityViewHolder) {
                final CityOrCountryVoiceJSONObject cityOrCountryVoiceJSONObject
                        = (CityOrCountryVoiceJSONObject) dataSource.get(position);

                final NewModuleMainActivityCityViewHolder viewHolder
                        = (NewModuleMainActivityCityViewHolder) holder;

                viewHolder.textView.setText(cityOrCountryVoiceJSONObject.name);

                // The thumbnail key doubles as the ImageView tag, recording which image the
                // recycled view last requested.
                String key = cityOrCountryVoiceJSONObject.thumb_md5;

                boolean needAddPic = false;

                // A matching tag means this view already shows or is loading this city's image.
                // Rebinding then skips the placeholder and a second request, which avoids flicker.
                if (viewHolder.imageView.getTag() == null) {
                    needAddPic = true;
                } else if (!viewHolder.imageView.getTag().equals(key)) {
                    needAddPic = true;
                }

                if (needAddPic) {

                    // The holder constructor set these layout params square, so both sizes are
                    // equal here.
                    viewHolder.imageView.setImageDrawable(getDefaultBitmap(
                            viewHolder.imageView.getLayoutParams().width,
                            viewHolder.imageView.getLayoutParams().height));

                    viewHolder.imageView.setTag(key);

                    MyApp.getInstance().loadMidImageUnlimted(key, viewHolder.imageView, new OnImageDownloadedReturn() {

                        @Override
                        public void onSuccess(Bitmap bmp, Object name, ImageView iv,
                                              boolean isFromMemory) {
                            // The holder may have been recycled for another city while the image
                            // loaded; comparing its tag with the loaded key drops a result that no
                            // longer belongs to this row.
                            if (iv.getTag().equals(name) && bmp != null) {

                                // Loaded thumbnails are centre-cropped to a square before
                                // rounding, so every cell gets the same shape.
                                Bitmap newBmp = cropBitmapToSquare(bmp);
                                final RoundedBitmapDrawable roundedBitmapDrawable
                                        = RoundedBitmapDrawableFactory.create(getResources(), newBmp);

                                roundedBitmapDrawable.setCornerRadius(bmp.getWidth() / 2);

                                // The load callback may arrive off the main thread. runOnUiThread
                                // posts the view update to the main thread, or runs it at once if
                                // already there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        viewHolder.imageView.setImageDrawable(roundedBitmapDrawable);
                                    }
                                });

                            }
                        }

                        @Override
                        public void onFailed() {

                        }
                    });

                }

            } else if (holder instanceof NewModuleMainActivityTitleViewHolder) {
                final ContinentJSONObject continentJSONObject
                        = (ContinentJSONObject) dataSource.get(position);

                NewModuleMainActivityTitleViewHolder viewHolder
                        = (NewModuleMainActivityTitleViewHolder) holder;
                viewHolder.tv_title.setText(continentJSONObject.name);
            }

        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return dataSource == null ? 0 : dataSource.size();
        }

        /**
         * Cell width is the screen width divided by spanCount, minus the row layout's horizontal
         * padding, and the height copies the width. For example, a 1080 px screen with 10 px
         * padding on each side gives 270 - 20 = 250 px square images.
         */
        public class NewModuleMainActivityCityViewHolder extends RecyclerView.ViewHolder {

            public LinearLayout linearLayout;
            public ImageView imageView;
            public TextView textView;

            @SuppressLint("NewApi")
            public NewModuleMainActivityCityViewHolder(View itemView) {
                super(itemView);


                DisplayMetrics metric = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metric);

                int width = metric.widthPixels / spanCount;

                linearLayout = itemView.findViewById(R.id.linearLayout);

                imageView = itemView.findViewById(R.id.imageView);
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();

                layoutParams.width = width - linearLayout.getPaddingLeft()
                        - linearLayout.getPaddingRight();
                layoutParams.height = layoutParams.width;

                textView = itemView.findViewById(R.id.textView);
                // setTextAlignment exists from API 17; older devices keep the layout's own
                // alignment.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                }

                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time rather than captured at bind, so it
                        // names the row shown now. The cast holds because only city holders get
                        // this listener.
                        int position = getLayoutPosition();

                        onItemPress(
                                (CityOrCountryVoiceJSONObject) dataSource.get(position));
                    }
                });

            }
        }

        public class NewModuleMainActivityTitleViewHolder extends RecyclerView.ViewHolder {

            public TextView tv_title;

            public NewModuleMainActivityTitleViewHolder(View itemView) {
                super(itemView);

                tv_title = itemView.findViewById(R.id.tv_title);
            }
        }


    }

    /**
     * Builds the city screen's launch bundle. It adds the download flag when set, plus a
     * DownloadDataPackageObject under "object" carrying complex_id as id, object_type_id as type,
     * the name and ActivityStyleType 1.
     */
    private void onItemPress(CityOrCountryVoiceJSONObject cityOrCountryVoiceJSONObject) {


        Intent intent = new Intent(NewModuleMainActivity.this, NewModuleCityActivity.class);
        Bundle bundle = new Bundle();

        if (NEED_DOWNLOAD_DATA_WHEN_IN) {
            bundle.putBoolean(FLAG_NEED_DOWNLOAD_DATA_WHEN_IN, true);
        }

        DownloadDataPackageObject downloadDataPackageObject = new DownloadDataPackageObject();
        downloadDataPackageObject.id = cityOrCountryVoiceJSONObject.complex_id;
        downloadDataPackageObject.type = cityOrCountryVoiceJSONObject.object_type_id;
        downloadDataPackageObject.name = cityOrCountryVoiceJSONObject.name;

        downloadDataPackageObject.ActivityStyleType = 1;
        bundle.putSerializable("object", downloadDataPackageObject);

        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Centre-crops to a square whose side is the smaller dimension. Landscape 300 by 200: the
     * first call starts at x = 150 - 100 = 50, giving 200 by 200, and the second starts at y = 100
     * - 100 = 0, keeping the whole square. Portrait 200 by 300 skips the first call, and the
     * second starts at y = 150 - 100 = 50, giving 200 by 200.
     */
    private Bitmap cropBitmapToSquare(Bitmap bmp) {

        if (bmp.getWidth() >= bmp.getHeight()) {

            bmp = Bitmap.createBitmap(
                    bmp,
                    bmp.getWidth() / 2 - bmp.getHeight() / 2,
                    0,
                    bmp.getHeight(),
                    bmp.getHeight()
            );

        }

        return Bitmap.createBitmap(
                bmp,
                0,
                bmp.getHeight() / 2 - bmp.getWidth() / 2,
                bmp.getWidth(),
                bmp.getWidth()
        );
    }

}
