/* Stand-in for RxPermissions (com.tbruyelle.rxpermissions, RxJava 1 flavour, not served): only what this app calls. */
package com.tbruyelle.rxpermissions;

/** One permission and whether the user granted it. */
public class Permission {
    public final String name;
    public final boolean granted;

    public Permission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }

    @Override
    public String toString() {
        return "Permission{name='" + name + "', granted=" + granted + '}';
    }
}
