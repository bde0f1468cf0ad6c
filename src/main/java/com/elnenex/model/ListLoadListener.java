package com.elnenex.model;

import java.util.List;

public interface ListLoadListener {

    /**
     * errorCode is 0 on success or the request id on failure. On failure endOfList is false and
     * list is null.
     */
    void onLoaded(int errorCode, int start, boolean endOfList, List list);
}
