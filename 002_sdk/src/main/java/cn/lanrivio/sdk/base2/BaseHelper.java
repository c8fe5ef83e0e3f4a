/*
 * Final subclass of BaseComponent that adds no members of its own.
 */
package cn.lanrivio.sdk.base2;

public final class BaseHelper extends BaseComponent {
}
