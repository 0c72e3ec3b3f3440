/*
 * Asks whether the user will give basic info: Next moves on to AgeActivity, while Close or Back
 * records a refusal by storing age 0 in the per-user preferences and sending age 0 with gender -1
 * through ApiManager.
 */
package com.zensalia.zensalia.project.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.zensalia.zensalia.R;
import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.data.ObscuredSharedPreferences;

public class AskInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_info);
    }

    /**
     * finish removes this screen, so Back from AgeActivity does not return here.
     */
    public void onClickNext(View view){
        startActivity(new Intent(this, AgeActivity.class));
        finish();
    }

    public void onClickClose(View view){
        ObscuredSharedPreferences prefs;

        String base = "CCUser_";
        String userId = ApiManager.getInstance().getUserId(this);
        String key = base + userId;
        prefs = new ObscuredSharedPreferences(this, this.getSharedPreferences(key , Context.MODE_PRIVATE));
        prefs.edit().putInt("age", 0).apply();
        ApiManager.getInstance().putBasicInfos(0, -1, this);
        finish();
    }

    /**
     * Same refusal as onClickClose, written before super.onBackPressed closes the screen.
     */
    @Override
    public void onBackPressed() {
        ObscuredSharedPreferences prefs;

        String base = "CCUser_";
        String userId = ApiManager.getInstance().getUserId(this);
        String key = base + userId;
        prefs = new ObscuredSharedPreferences(this, this.getSharedPreferences(key , Context.MODE_PRIVATE));
        prefs.edit().putInt("age", 0).apply();

        ApiManager.getInstance().putBasicInfos(0, -1, this);
        super.onBackPressed();
    }
}
