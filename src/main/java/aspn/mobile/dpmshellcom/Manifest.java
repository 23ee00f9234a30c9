/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package aspn.mobile.dpmshellcom;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="aspn.mobile.dpmshellcom.permission.C2D_MESSAGE";
    }
}
