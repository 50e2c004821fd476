/*
 * A static field shared by every screen, kept for as long as the process lives.
 */
package com.elravan.gallerylock.tool;

/**
 * Holds the first entry of a two-step password setup between keystrokes and across screens.
 */
public class PasswordHolder {
    public static String password;
}
