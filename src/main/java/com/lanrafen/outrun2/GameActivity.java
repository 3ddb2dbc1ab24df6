/*
 * Exposes the shared game activity under this app's package, adding nothing.
 */
package com.lanrafen.outrun2;

public class GameActivity extends org.cydavia.GameActivity {
}
