package com.mitevan.manager;

/**
 * An open sub page that can be pointed at a new address.
 */
public interface ExpandRemoteListener {

    void OnRefreshWeb(String url);
}
