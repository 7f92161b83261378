/**
 * Marks every type in this package as non-null unless it is annotated Nullable.
 */
@NullMarked
package net.brataza.mailbox.api.attachment;

import org.jspecify.annotations.NullMarked;
