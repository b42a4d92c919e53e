/*
 * Stand-in for the crash-report service's reporting kit (the crash-report service is not rebuilt
 * here).
 */
package com.a.a;

public class f {

    @Override
    public String toString() {
        return "crash reporting";
    }
}
