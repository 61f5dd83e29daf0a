/*
 * Holds one constant with the app's custom C2D_MESSAGE permission name.
 */
package br.com.tellenia.vtkinstaller;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "br.com.tellenia.vtkinstaller.permission.C2D_MESSAGE";
    }
}
