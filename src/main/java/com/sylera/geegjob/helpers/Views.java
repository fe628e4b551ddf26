package com.sylera.geegjob.helpers;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * View tree lookups.
 */
public class Views {

    /**
     * Every view of the given class (or a subclass) below root, depth first in child order. The
     * root itself is not included. Never null; empty when nothing matches.
     */
    public static <T extends View> List<T> find(ViewGroup root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (root != null) {
            collect(root, type, found);
        }
        return found;
    }

    private static <T extends View> void collect(ViewGroup parent, Class<T> type, List<T> found) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof ViewGroup) {
                collect((ViewGroup) child, type, found);
            }
        }
    }
}
