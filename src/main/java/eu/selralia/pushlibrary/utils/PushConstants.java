package eu.selralia.pushlibrary.utils;

/**
 * Constants shared by the push classes.
 */
public interface PushConstants {
}
