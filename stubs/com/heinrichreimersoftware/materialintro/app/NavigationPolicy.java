// Part of the stand-in for the material-intro library, which no registry serves; see IntroActivity.
package com.heinrichreimersoftware.materialintro.app;

/** Asked before the intro moves from the slide at a position. */
public interface NavigationPolicy {
    boolean canGoForward(int position);

    boolean canGoBackward(int position);
}
