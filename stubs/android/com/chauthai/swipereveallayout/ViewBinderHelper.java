// A small replacement for the swipe-reveal row library's binder helper (com.chauthai.swipereveallayout),
// which no package registry serves. It keeps each row's open/closed state by key across view recycling.
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.Map;

/**
 * The library's helper also offers openLayout, closeLayout, lockSwipe and saving states to a
 * Bundle; this stub has only bind and setOpenOnlyOne.
 */
public class ViewBinderHelper {
    private final Map<String, Boolean> openStates = new HashMap<>();
    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private boolean openOnlyOne;

    /** Gives a (possibly recycled) row the state last seen under this key. */
    public void bind(SwipeRevealLayout layout, final String id) {
        layouts.values().remove(layout);
        layouts.put(id, layout);
        layout.setOpen(Boolean.TRUE.equals(openStates.get(id)), false);
        layout.setListener(open -> {
            openStates.put(id, open);
            if (open && openOnlyOne) {
                for (Map.Entry<String, SwipeRevealLayout> entry : layouts.entrySet()) {
                    if (!entry.getKey().equals(id) && Boolean.TRUE.equals(openStates.get(entry.getKey()))) {
                        openStates.put(entry.getKey(), false);
                        entry.getValue().setOpen(false, true);
                    }
                }
            }
        });
    }

    /** When set, opening one row closes any other open row. */
    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }
}
