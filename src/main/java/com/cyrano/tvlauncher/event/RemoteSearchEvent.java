/*
 * Immutable event carrying one search keyword fixed at construction; a null keyword is stored as
 * given.
 */
package com.cyrano.tvlauncher.event;

public class RemoteSearchEvent {
    private final String keyword;

    public RemoteSearchEvent(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }
}
