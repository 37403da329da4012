package com.welnebex.digitalpublishingguide.base.basics;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common parent of the app's screens. It adds nothing of its own, so subclasses keep the full
 * AppCompat API (support action bar, support fragment manager).
 */
public abstract class BaseActivity extends AppCompatActivity {
}
