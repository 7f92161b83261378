/**
 * Makes types in the exception package non-null by default under JSpecify.
 */
@NullMarked
package net.brataza.mailbox.api.exception;

import org.jspecify.annotations.NullMarked;
