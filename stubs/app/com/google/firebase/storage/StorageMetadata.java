/*
 * Stand-in for Firebase Storage (com.google.firebase.storage): the custom metadata of a stored
 * file, kept in its "<name>.metadata" file.
 */
package com.google.firebase.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Only custom metadata is kept; Firebase's content type, size and other fields are absent here.
 */
public class StorageMetadata {

    private final Properties mCustom;

    private StorageMetadata(Properties custom) {
        mCustom = custom;
    }

    void store(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            mCustom.store(out, null);
        }
    }

    public static class Builder {

        private final Properties mCustom = new Properties();

        public Builder setCustomMetadata(String key, String value) {
            mCustom.setProperty(key, value);
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(mCustom);
        }
    }
}
