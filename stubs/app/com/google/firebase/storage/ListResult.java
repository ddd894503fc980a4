/*
 * Stand-in for Firebase Storage (com.google.firebase.storage): the result of StorageReference.listAll.
 */
package com.google.firebase.storage;

import java.util.List;

public class ListResult {

    private final List<StorageReference> mItems;

    ListResult(List<StorageReference> items) {
        mItems = items;
    }

    public List<StorageReference> getItems() {
        return mItems;
    }
}
