/*
 * Empty abstract class: it declares no members and cannot be instantiated directly.
 */
package net.zalsavio.client;

public abstract class HolderBase {
}
