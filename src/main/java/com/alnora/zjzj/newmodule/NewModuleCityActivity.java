package com.alnora.zjzj.newmodule;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.alnora.zjzj.total.model.DownloadDataPackageObject;

/**
 * The city screen: shows the city that the list screen hands on in "object".
 */
public class NewModuleCityActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent must carry "object" as a DownloadDataPackageObject. Without it, reading name
        // below throws.
        DownloadDataPackageObject downloadDataPackageObject
                = (DownloadDataPackageObject) getIntent().getSerializableExtra("object");
        // The title is the entry's name, for example "Nice".
        setTitle(downloadDataPackageObject.name);
    }
}
