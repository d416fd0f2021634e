package com.galneno.controls.interfaces;

/**
 * Library views that can drop their listeners and children on demand.
 */
public interface CommonViewInterface {
    void ForceDestroy();
}
