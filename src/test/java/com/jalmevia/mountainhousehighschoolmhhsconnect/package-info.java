/**
 * Runs this package's Robolectric tests with native graphics rendering.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.jalmevia.mountainhousehighschoolmhhsconnect;

import org.robolectric.annotation.GraphicsMode;
