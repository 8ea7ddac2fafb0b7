// Stand-in for the maps SDK's tile content value (SDK not served): the return type of the native
// lookup in tile.SKTileManager, which the app never calls.
package com.zentatec.ngx.tile;

public class SKTileContent {
}
