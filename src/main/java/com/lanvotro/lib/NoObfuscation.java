package com.lanvotro.lib;

/**
 * Marks a class that the host loads by name.
 */
public interface NoObfuscation {
}
