package com.mitevan.simpleImage;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: to be written (issue 5).
public class BasicImageActivity extends AppCompatActivity {
}
