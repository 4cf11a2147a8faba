package com.brarovex.trevolo.db;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds the column names and content URI constants; not meant to be instantiated.
 */
public final class TrevoloDB {

    private TrevoloDB() {
    }

    /**
     * Column names and URIs for the DLNA server table; _ID comes from BaseColumns.
     */
    public static final class DLNAServerDBInfo implements BaseColumns {
        private DLNAServerDBInfo() {
        }

        public static final String NAME = "name";
        public static final String AUTHORITY = "com.brarovex.trevolo.dlnaserverprovider";
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dlnaserver");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of servers.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.trevolo.dlnaserver";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single server.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.trevolo.dlnaserver";;
        /**
         * The default sort order for this table
         */
        public static final String RANK_SORT_ORDER = _ID;
    }
}
