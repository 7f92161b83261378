/**
 * Makes types in the event package non-null by default under JSpecify.
 */
@NullMarked
package net.brataza.mailbox.api.event;

import org.jspecify.annotations.NullMarked;
