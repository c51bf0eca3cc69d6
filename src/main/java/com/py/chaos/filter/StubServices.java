package com.py.chaos.filter;

/** The host's stub services (ServiceStub$P<n>), in which the clones' services run. */
public class StubServices {

    /** the process slot n of a stub service class, -1 for any other class */
    public static int indexOf(String className) {
        return ActionNames.getServiceStubIndex(className);
    }
}
