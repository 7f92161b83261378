/**
 * Marks all types in this package as non-null unless they are annotated Nullable.
 */
@NullMarked
package net.brataza.mailBox.commands.arguments;

import org.jspecify.annotations.NullMarked;
