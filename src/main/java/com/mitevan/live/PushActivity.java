package com.mitevan.live;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: to be written (issue 7).
public class PushActivity extends AppCompatActivity {
}
