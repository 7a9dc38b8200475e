/*
 * Inflates the main activity layout without a parent and keeps its root LinearLayout and the
 * bottom navigation view found in it. Callers then reach both without lookups of their own.
 */
package com.CakaYuka.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.CakaYuka.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * The view binding of res/layout/activity_main.xml, written as the Android Gradle plugin would
 * generate it.
 */
public final class ActivityMainBinding {
  private final LinearLayout rootView;

  public final BottomNavigationView bottomNav;

  private ActivityMainBinding(LinearLayout rootView, BottomNavigationView bottomNav) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    // The root comes back unattached, and the cast below holds only if the layout's root element
    // is a LinearLayout.
    View root = inflater.inflate(R.layout.activity_main, null, false);
    return new ActivityMainBinding((LinearLayout) root, root.findViewById(R.id.bottom_nav));
  }
}
