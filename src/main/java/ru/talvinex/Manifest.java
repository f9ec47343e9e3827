/*
 * Holds one custom permission name string as a compile-time constant.
 */
package ru.talvinex;

public final class Manifest  {
   public static final class permission {
     public static final String C2D_MESSAGE="ru.talvinex.android.permission.C2D_MESSAGE";
   }
}
