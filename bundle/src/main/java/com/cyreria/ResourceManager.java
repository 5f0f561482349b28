package com.cyreria;

import java.util.Hashtable;

/**
 * Resources the modules keep loaded; released when a game page takes over.
 */
public class ResourceManager {
    private static ResourceManager instance = null;
    private Hashtable resources = new Hashtable();

    public static ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }

        return instance;
    }

    public void release() {
        this.resources.clear();
        System.gc();
    }
}
