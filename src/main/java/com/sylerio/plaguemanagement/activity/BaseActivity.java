/*
 * Calls the loadData hook once, on the first onResume, so subclasses that override loadData start
 * loading when the activity first becomes visible, not again on each later resume.
 */
package com.sylerio.plaguemanagement.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sylerio.plaguemanagement.Application;

public class BaseActivity extends AppCompatActivity {

    public boolean loadStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Application application = (Application) getApplication();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!loadStarted) {
            loadStarted = true;
            loadData();
        }
    }

    public void loadData() {}

}
