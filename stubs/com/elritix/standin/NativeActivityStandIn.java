/*
 * Stand-in, not the product: under Robolectric NativeActivity.onCreate would load the native game
 * library and cast the class loader to BaseDexClassLoader, which fails. This shadow sets a plain
 * content view and runs Activity.onCreate instead, and loads no library.
 */
package com.elritix.standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class NativeActivityStandIn extends ShadowActivity {
    @RealObject private NativeActivity activity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        reflector(ActivityReflector.class, activity).onCreate(savedInstanceState);
        activity.setContentView(new View(activity));
        loaded(activity);
    }

    /** Where the native library would start its game thread; a subclass plays the game here. */
    protected void loaded(NativeActivity activity) {
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
