/*
 * Entry screen that shows activity_home_page and opens EB_SettingActivity whenever the settings
 * view is tapped; it keeps no state and never finishes itself.
 */
package com.almelix.borderlightwallpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class EB_HomePage extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);

        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EB_HomePage.this, EB_SettingActivity.class));
            }
        });
    }
}
