package com.mitevan.simplevideo;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: to be written (issue 5).
public class CarVideoActivity extends AppCompatActivity {
}
