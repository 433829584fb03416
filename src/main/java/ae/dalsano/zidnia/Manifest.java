/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package ae.dalsano.zidnia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ae.dalsano.zidnia.permission.C2D_MESSAGE";
    }
}
