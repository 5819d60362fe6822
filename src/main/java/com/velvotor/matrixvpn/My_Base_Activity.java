package com.velvotor.matrixvpn;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens that read activityContext and context: both point at the activity itself.
 */
public class My_Base_Activity extends AppCompatActivity {
    public Context activityContext;
    public Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        context = this;
    }
}
