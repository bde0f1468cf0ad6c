package com.elnenex.model;

import java.util.List;

public interface ListLoadListener {

    /**
     * i is 0 on success or the request id on failure, and i2 is start. On failure b is false and
     * list is null.
     */
    void onLoaded(int i, int i2, boolean b, List list);
}
