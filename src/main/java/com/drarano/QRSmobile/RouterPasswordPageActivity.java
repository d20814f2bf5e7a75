package com.drarano.QRSmobile;

import android.app.Activity;

public class RouterPasswordPageActivity extends Activity {
}
