/*
 * Serializable holder for one mount, filled through setters; mountPoint starts as an empty string
 * while device starts as null.
 */
package tuba.tools.shell;

import java.io.Serializable;

/**
 * One mount: its device, where it is mounted and whether it is read-write.
 */
public class FileMountInfo implements Serializable {

    private String device;
    private String mountPoint = "";
    private boolean rw;

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public boolean isRw() {
        return rw;
    }

    public void setRw(boolean rw) {
        this.rw = rw;
    }

    public FileMountInfo copy() {
        // Copies field by field. The two strings are shared references, and String is immutable,
        // so calling a setter on the copy leaves the original unchanged.
        FileMountInfo copy = new FileMountInfo();
        copy.device = device;
        copy.mountPoint = mountPoint;
        copy.rw = rw;
        return copy;
    }
}
