/*
 * Holds the app's custom permission name strings, each built from the package name as a prefix.
 */
package gr.cyravio.pc1;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "gr.cyravio.pc1.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "gr.cyravio.pc1.permission.MAPS_RECEIVE";
  }
}
