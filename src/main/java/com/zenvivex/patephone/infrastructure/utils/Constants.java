/*
 * Shared constant values: string keys for Bundle arguments, a page size for object requests, and
 * integer ids for loaders. As fields of an interface they are compile-time constants, copied into
 * the code that uses them.
 */
package com.zenvivex.patephone.infrastructure.utils;

/**
 * Constants used in the app
 */

public interface Constants {

    // bundle arguments
    String BUNDLE_ID = "id";
    String BUNDLE_DATA = "data";
    String BUNDLE_ERROR_MESSAGE = "error_message";
    String BUNDLE_DATA_EXTRA_AUTHORS = "data_extra_authors";
    String BUNDLE_DATA_EXTRA_READERS = "data_extra_readers";


    // objects request
    int OBJECTS_PER_PAGE = 20;

    // loaders ids
    int CATALOG_LOADER_ID = 1;
    /**
     * Each loader id differs from the others, because a LoaderManager tells its loaders apart only
     * by id.
     */
    int SUB_GENRE_LIST_LOADER_ID = 2;
    int GENRE_LOADER_ID = 3;
    int BANNERS_LOADER_ID = 4;
    int AUTHOR_LOADER_ID = 5;
    int CATALOG_SEARCH_LOADER_ID = 6;
    int SUBSCRIPTION_LOADER_ID = 7;
}
