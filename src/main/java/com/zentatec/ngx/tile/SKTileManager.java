package com.zentatec.ngx.tile;

import java.util.Arrays;
import java.util.List;

/**
 * SKTileManager helps you work with tile management.
 */
public final class SKTileManager {

    /**
     * The field is volatile so that the double-checked read in getInstance never sees a reference
     * to a half-built instance.
     */
    private static volatile SKTileManager instance = null;

    static {
        // The native methods declared below are resolved from this library. It is loaded when the
        // class initialises, so it is in place before any instance exists.
        System.loadLibrary("ngnative");
    }

    public static SKTileManager getInstance()
    {
        // Double-checked locking. The outer check skips the lock once the instance exists. The
        // inner check stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (com.zentatec.ngx.tile.SKTileManager.class) {
                if (instance == null) {
                    instance = new SKTileManager();
                }
            }
        }
        return instance;
    }


    /**
     * Private constructor.
     */
    private SKTileManager() {
    }

    /**
     * Tile types corresponding to various kind of tiles (POIs, roads, shapes etc.).
     */
    public enum SKTileType {
        /**
         * Only POI tiles corresponding to the partitions that are used in the bounding box provided.
         */
        TILE_TYPE_POI(1),
        /**
         * Only road tiles corresponding to the partitions that are used in the bounding box provided.
         */
        TILE_TYPE_ROAD(2),
        /**
         * Only shape tiles corresponding to the partitions that are used in the bounding box provided.
         */
        TILE_TYPE_SHAPE(4),
        /**
         * Only text tiles corresponding to the partitions that are used in the bounding box provided.
         */
        TILE_TYPE_TEXT(8),
        /**
         * Tiles of all types corresponding to the partitions that are used in the bounding box provided.
         */
        TILE_TYPE_ALL(15);

        /**
         * The values are single bits, and TILE_TYPE_ALL is 1|2|4|8 = 15.
         */
        private int value;

        SKTileType(int value) {
            this.value = value;
        }

        /**
         * Returns the id of this instance.
         *
         * @return - returns an int representing the id of this type
         */
        public final int getValue() {
            return value;
        }

        /**
         * Return the tile type used in core according to the id provided.
         *
         * @param id - int id of the tile type
         * @return - returns SKTileType corresponding to the id provided
         */
        public static SKTileType forInt(int id) {
            // Only an exact match is returned. A combined mask such as 3 (POI|ROAD) matches no
            // constant and throws.
            for (SKTileType tt : SKTileType.values()) {
                if (tt.value == id) {
                    return tt;
                }
            }
            // An unknown id throws rather than returning null.
            throw new IllegalArgumentException("Invalid SKTileType id : " + id);
        }

    }

    /**
     * Operation types considered while retrieving the tiles.
     */
    public enum SKOperationType {
        /**
         * Returns tiles that exist in memory.
         */
        ENUMERATE(0),
        /**
         * Returns tiles that exist in memory and also are downloaded using map server.
         */
        ENUMERATE_AND_DOWNLOAD(1),
        /**
         * Returns tiles that exist in memory and do not check if the tile is valid (useful when using flash memory instead of RAM memory).
         */
        EXIST(2),
        /**
         * Returns tiles that are not in memory.
         */
        NOT_EXIST(3);

        private int value;

        SKOperationType(int value) {
            this.value = value;
        }

        /**
         * Returns the id of this instance.
         *
         * @return - returns an int representing the type of this instance
         */
        public final int getValue() {
            return value;
        }

        /**
         * Return the operation type used in core according to the id provided.
         *
         * @param id - int id of the operation type
         * @return - returns SKOperationType corresponding to the id provided
         */
        public static SKOperationType forInt(int id) {
            // This is a linear scan over the four constants, and only exact ids 0 to 3 match.
            for (SKOperationType ot : SKOperationType.values()) {
                if (ot.value == id) {
                    return ot;
                }
            }
            throw new IllegalArgumentException("Invalid SKOperationType id : " + id);
        }

    }

    /**
     * Returns a list containing tiles in the bounding box provided.
     *
     * @param startQuadKey        - starting quadKey of the bounding box where to retrieve tiles (top left corner)
     * @param endQuadKey          - ending quadKey of the bounding box where to retrieve tiles (bottom right corner)
     * @param targetContainingBox - the target partition (can be the world zoomlevel 0 or any other partition downloaded using SKPackageManager)
     * @param noOfTiles           - number of tiles that exist on the same horizontal line (maximum tiles in X direction)
     * @param tileType            - the tile type(SKTileType) enumeration
     * @param operationType       - the operation types to perform using SKOperationType enumeration
     * @param additionalValue     - additional int value passed to the native tile lookup
     * @param dataSource          - byte id specifying the data source. In order to have this create a data source you need to have the same xml used to define it. 0 - ALL, 1 - WORLD_TILE.
     * @return - returns a list of tiles corresponding to the parameters provided
     */
    public final List<String> getTilesInBoundingBox(int startQuadKey, int endQuadKey, int targetContainingBox, int noOfTiles, int tileType, SKTileManager.SKOperationType operationType, int additionalValue, byte dataSource)
    {
        // tileType is a raw int, so it is not checked by SKTileType.forInt. Arrays.asList returns
        // a fixed-size view of the native array, so add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(gettilesinboundingbox(startQuadKey, endQuadKey, targetContainingBox, noOfTiles, tileType, operationType.getValue(), additionalValue, dataSource));
    }

    /**
     * Returns a SKTileContent corresponding to the tile provided.
     *
     * @param tileType            - the tile type (SKTileType) of the tile to retrieve
     * @param targetContainingBox - the type of partition to work with (can be the world zoomlevel 0 or any other partition downloaded using SKPackageManager)
     * @param operationType       - the operation types to perform using SKOperationType enumeration
     * @param tile                - the tile quadKey
     * @param download            - boolean parameter indicating whether to attempt to make a download request to the server if not found locally
     * @return - returns a SKTileContent corresponding to the parameters provided
     */
    public final SKTileContent getSpecificTile(SKTileManager.SKTileType tileType, int targetContainingBox, SKTileManager.SKOperationType operationType, int tile, boolean download) {
        // A null tileType or operationType throws NullPointerException before the native call.
        return getspecifictile(tileType.getValue(), targetContainingBox, operationType.getValue(), tile, download);
    }

    /**
     * Returns the percentage representing the tiles of the specified type that exist in memory that are necessary to represent a box around
     * the coordinates specified.
     *
     * @param latitude  - center latitude value
     * @param longitude - center longitude value
     * @param radius    - radius measured in km, for which the verification is performed
     * @param tileType  - the tile type (SKTileType) integer value
     * @return - floating point value representing the percentage from all tiles that are necessary to be displayed for the box specified
     */
    public final float getExistingTilePercentage(double latitude, double longitude, int radius, int tileType) {
        // The coordinates are narrowed to float. Near longitude 100 a float step is 2^-17, about
        // 7.6e-6 degrees. tileType is cast to short, so values above 32767 wrap.
        return existingtilespercentage((float) latitude, (float) longitude, radius, (short) tileType);
    }

    /**
     * Returns the string tile corresponding to a provided road tile. It is useful in determining what topology data is inside a road tile.
     *
     * @param roadTileIndex - road tile index for which to get the corresponding topology data
     * @param operationType - operation type (available values in SKOperationType)
     * @param dataSource    - data source index specifying whether the data source is global or partition tiles
     * @return - string tile where topology data is stored, corresponding to the provided tile index
     */
    public final String getTextTileForRoadTile(int roadTileIndex, SKTileManager.SKOperationType operationType, int dataSource) {
        // Only the operation type is converted to its id. dataSource is passed through as given.
        return gettexttileforroadtile(roadTileIndex, operationType.getValue(), dataSource);
    }

    private native String[] gettilesinboundingbox(int startQuadKey, int endQuadKey, int targetContainingBox, int noOfTiles, int tileType, int operationType, int additionalValue, byte dataSource);
    /**
     * getSpecificTile passes its targetContainingBox argument in the second slot, named dataSource
     * here.
     */
    private native SKTileContent getspecifictile(int tileType, int dataSource, int operationType, int tileIndex, boolean serverDwnRequest);
    private native float existingtilespercentage(float latitude, float longitude, int rasius, short tileType);
    private native String gettexttileforroadtile(int roadTileIndex, int operationType, int dataSource);



}
