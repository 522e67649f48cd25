package com.mitevan.skylabpro;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: to be written (issue 8).
public class HomeWorkActivity extends AppCompatActivity {
}
