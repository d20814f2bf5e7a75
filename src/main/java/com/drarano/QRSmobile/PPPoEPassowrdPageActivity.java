package com.drarano.QRSmobile;

import android.app.Activity;

public class PPPoEPassowrdPageActivity extends Activity {
}
