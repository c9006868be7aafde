// Stand-in for Firebase Instance ID's result type (not served by any registry): holds an instance id.
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String id;

    public InstanceIdResult(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
