package com.dorraren.qpair.dropair.ui;

import android.app.Activity;

public class AboutActivity extends Activity {}
