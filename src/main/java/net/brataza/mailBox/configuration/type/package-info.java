/**
 * Marks every type in this package as non-null unless annotated nullable.
 */
@NullMarked
package net.brataza.mailBox.configuration.type;

import org.jspecify.annotations.NullMarked;
