/*
 * Declares an empty abstract class with no members.
 */
package com.talvimex.app;

public abstract class k {
}
