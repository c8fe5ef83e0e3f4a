/*
 * Empty interface used purely as a type tag; it declares nothing.
 */
package cn.lanrivio.sdk.path;

public interface PathMarker { 
}
