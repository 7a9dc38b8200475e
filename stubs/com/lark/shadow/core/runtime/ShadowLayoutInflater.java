/*
 * Stand-in for the outside plugin runtime's ShadowLayoutInflater, which cannot be had: a
 * LayoutInflater for one plugin page that resolves bare view names as the platform's does.
 */
package com.lark.shadow.core.runtime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

public class ShadowLayoutInflater extends LayoutInflater {
    private static final String[] PREFIXES = {"android.widget.", "android.view.", "android.webkit."};

    public final String page;
    // Handed on to clones; this stand-in does not read it.
    public final Object extra;

    public ShadowLayoutInflater(LayoutInflater original, Context newContext, String page, Object extra) {
        super(original, newContext);
        this.page = page;
        this.extra = extra;
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        return new ShadowLayoutInflater(this, newContext, page, extra);
    }

    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        for (String prefix : PREFIXES) {
            try {
                return createView(name, prefix, attrs);
            } catch (ClassNotFoundException e) {
                // Try the next package.
            }
        }
        throw new ClassNotFoundException(name);
    }
}
