package com.obvetia.aims.core.entity.embeddable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Queue of the access points of a station that request an auto channel selection; the first one is served.
 */
public class AcsRequestList implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Long> requests;

    public AcsRequestList(List<Long> requests) {
        // The given list is copied, while getRequests returns the live internal list.
        this.requests = new ArrayList<>(requests);
    }

    public List<Long> getRequests() {
        return requests;
    }

    public void registerRequest(long id) {
        // Duplicates are ignored, so a repeated request keeps its place in the queue.
        if (!requests.contains(id))
            requests.add(id);
    }

    public boolean removeRequest(long id) {
        // Boxing selects remove(Object); an int argument would remove by index.
        return requests.remove(Long.valueOf(id));
    }

    public boolean activateRequest(long id) {
        // Only the head of the queue is activated. An empty queue always gives false.
        return !requests.isEmpty() && requests.get(0) == id;
    }
}
