// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): a Facebook user.
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getName();

    class Factory {
        public static GraphUser create(final String id, final String name) {
            return new GraphUser() {
                public String getId() {
                    return id;
                }

                public String getName() {
                    return name;
                }

                @Override
                public String toString() {
                    return name + " (" + id + ")";
                }
            };
        }
    }
}
