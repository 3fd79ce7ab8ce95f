/*
 * Holds the package's custom message permission name as a string constant.
 */
package cn.com.ralveren.demo;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="cn.com.ralveren.demo.permission.JPUSH_MESSAGE";
    }
}
